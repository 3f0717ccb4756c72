// Stands in for the SafeDK start-up hook: logs the application start.
package com.safedk.android.internal;

import android.app.Application;
import android.util.Log;

public class DexBridge {
    public static void appClassOnCreateBefore(Application application) {
        Log.d("SafeDK", "onCreate of " + application.getClass().getName());
    }
}
