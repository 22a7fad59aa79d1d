/*
 * Reads a recipient, subject and body from string resources and hands them to DeviceCapabilities
 * to compose an email. It then logs an Email event carrying the recipient and subject, and ends
 * the Email tracking.
 */
package com.mivorio.dev295341.app341407;

import android.content.Context;
import android.content.res.Resources;

public class Email12166 {
    public void runIntent(Context context) {
        Resources r= context.getApplicationContext().getResources();
        String recipient = r.getString(R.string.Email12166_address);
        String subject =r.getString(R.string.Email12166_subject);
        String message = r.getString(R.string.Email12166_text);

        DeviceCapabilities.composeEmail(context, recipient, subject, message);
        Analytics.logEvent("Email", recipient, subject);
        Analytics.trackEnd("Email");

    }
}
