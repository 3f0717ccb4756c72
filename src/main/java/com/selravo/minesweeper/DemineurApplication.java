/*
 * Application subclass that installs MultiDex once its base context is attached. onCreate logs,
 * runs the DexBridge before-hook, then hands off to a static method that calls
 * Application.onCreate through a private bridge and then starts Ivory and remote config.
 */
package com.selravo.minesweeper;

import android.content.Context;
import android.support.multidex.MultiDex;

import androidx.multidex.MultiDexApplication;

import com.safedk.android.internal.DexBridge;
import com.safedk.android.utils.Logger;
import com.selravo.minesweeper.config.RemoteConfig;
import com.selravo.minesweeper.util.IvoryHelper;

public class DemineurApplication extends MultiDexApplication {

    public static void safedk_DemineurApplication_onCreate_7a95ee5329abaab5dba917a88b0aa76c(DemineurApplication application) {
        // The framework onCreate runs first, before the Ivory and remote config setup.
        application.super$onCreate();

        IvoryHelper.initializeIvory(application);

        RemoteConfig.initialize();
    }

    @Override
    protected void attachBaseContext(Context context) {
        super.attachBaseContext(context);
        // MultiDex.install needs the base context, so it follows super.attachBaseContext.
        MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        Logger.d("SafeDK|SafeDK: App> Lcom/selravo/minesweeper/DemineurApplication;->onCreate()V");
        DexBridge.appClassOnCreateBefore(this);
        safedk_DemineurApplication_onCreate_7a95ee5329abaab5dba917a88b0aa76c(this);
    }

    // Lets the static hook above reach Application.onCreate()
    private void super$onCreate() {
        super.onCreate();
    }
}
