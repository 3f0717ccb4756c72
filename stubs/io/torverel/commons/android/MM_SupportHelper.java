// Stands in for the publisher's commons support helper: composes and starts the support e-mail.
package io.torverel.commons.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.util.List;

/**
 * Composes a support e-mail as an ACTION_SENDTO mailto intent carrying app, purchases, user id and
 * extra info, then starts it.
 */
public class MM_SupportHelper {

    public static class MM_SupportMetadata {
        final String appName;
        final List<String> purchasedIds;
        final String extraInfo;
        final String userId;

        public MM_SupportMetadata(String appName, List<String> purchasedIds, String extraInfo, String userId) {
            this.appName = appName;
            this.purchasedIds = purchasedIds;
            this.extraInfo = extraInfo;
            this.userId = userId;
        }
    }

    public static void contactSupport(Context context, String email, MM_SupportMetadata metadata) {
        String body = "\n\n---\nApp: " + metadata.appName
                + "\nPurchases: " + (metadata.purchasedIds == null || metadata.purchasedIds.isEmpty()
                        ? "none" : String.join(", ", metadata.purchasedIds))
                + "\nUser id: " + metadata.userId
                + (metadata.extraInfo == null ? "" : "\n" + metadata.extraInfo);
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + email))
                .putExtra(Intent.EXTRA_SUBJECT, metadata.appName + " support")
                .putExtra(Intent.EXTRA_TEXT, body);
        if (!(context instanceof Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
