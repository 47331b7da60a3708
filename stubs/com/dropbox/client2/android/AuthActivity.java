/*
 * Stand-in for the Dropbox SDK (com.dropbox.client2, shipped obfuscated with the app; no registry
 * serves it): its sign-in screen, com.dropbox.client2.android.AuthActivity. No sign-in
 * service is rebuilt: opening it completes sign-in with a fresh token pair for the app key it
 * was started with, and it closes. The manifest declares it with the "db-" + app key scheme that
 * the app checks for.
 */
package com.dropbox.client2.android;

import android.app.Activity;
import android.os.Bundle;

import java.util.UUID;

public class AuthActivity extends Activity {
    static final String EXTRA_APP_KEY = "APP_KEY";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String appKey = getIntent().getStringExtra(EXTRA_APP_KEY);
        a_2.signedIn(new com.dropbox.client2.b.e(appKey + "-" + UUID.randomUUID(), UUID.randomUUID().toString()));
        finish();
    }
}
