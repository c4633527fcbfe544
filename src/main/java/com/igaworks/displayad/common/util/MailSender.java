/*
 * Hands a mailto link to whatever app handles ACTION_SENDTO.
 */
package com.igaworks.displayad.common.util;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

public class MailSender {

    /**
     * Opens the mail app with a message to address.
     */
    public static void sendMail(Activity activity, String address) {
        try {
            // With no app to take the intent, or a null activity, the call throws and the
            // exception is only logged.
            Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + address));
            activity.startActivity(intent);
        } catch (Exception e) {
            Logger.logException(Thread.currentThread(), e);
        }
    }
}
