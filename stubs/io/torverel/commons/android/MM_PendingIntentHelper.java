// Stands in for the publisher's commons PendingIntent helper: adds the mutability flag.
package io.torverel.commons.android;

import android.app.PendingIntent;
import android.os.Build;

public class MM_PendingIntentHelper {
    public static int appendMutabilityFlag(int flags) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? flags | PendingIntent.FLAG_IMMUTABLE : flags;
    }
}
