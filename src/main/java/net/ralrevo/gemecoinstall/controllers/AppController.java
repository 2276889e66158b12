package net.ralrevo.gemecoinstall.controllers;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;

import java.util.Locale;

/**
 * App-wide helpers for the content screen: orientation, locale and e-mail intents. context must be
 * an Activity.
 */
public class AppController {
    private Context context;

    public AppController(Context context) {
        this.context = context;
    }

    /**
     * Holds the activity in landscape when true; releases it to follow the device when false.
     */
    public void requireLandscape(boolean landscape) {
        ((Activity) context).setRequestedOrientation(landscape
                ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                : ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    }

    public String getDefaultLocale() {
        return Locale.getDefault().toString();
    }

    public Intent newEmailIntent(Context context, String address, String subject, String body, String cc) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{address});
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, body);
        intent.putExtra(Intent.EXTRA_CC, new String[]{cc});
        intent.setType("message/rfc822");
        return intent;
    }
}
