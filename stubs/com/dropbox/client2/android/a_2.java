/*
 * Stand-in for the Dropbox SDK (com.dropbox.client2, shipped obfuscated with the app; no registry
 * serves it): the Android session, AndroidAuthSession. Signing in opens the stand-in
 * AuthActivity, which completes at once; no sign-in service is rebuilt. A session built with a
 * token, or one whose sign-in was finished with b(), is linked.
 */
package com.dropbox.client2.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

public class a_2 {
    /** The token pair of a sign-in that AuthActivity completed and b() has not taken yet. */
    private static com.dropbox.client2.b.e pendingToken;

    private final com.dropbox.client2.b.f appKeys;
    private final com.dropbox.client2.b.h accessType;
    private com.dropbox.client2.b.j token;

    public a_2(com.dropbox.client2.b.f appKeys, com.dropbox.client2.b.h accessType) {
        this.appKeys = appKeys;
        this.accessType = accessType;
    }

    public a_2(com.dropbox.client2.b.f appKeys, com.dropbox.client2.b.h accessType, com.dropbox.client2.b.e token) {
        this(appKeys, accessType);
        this.token = token;
    }

    /** Whether the session is linked to an account. */
    public boolean g() {
        return token != null;
    }

    /** Starts sign-in. */
    public void a(Context context) {
        Intent intent = new Intent(context, AuthActivity.class);
        intent.putExtra(AuthActivity.EXTRA_APP_KEY, appKeys.a);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /** Whether a sign-in has completed and waits for b(). */
    public static boolean a() {
        return pendingToken != null;
    }

    /** Finishes the completed sign-in and links this session. */
    public void b() {
        if (pendingToken == null) {
            throw new IllegalStateException("No sign-in to finish");
        }
        token = pendingToken;
        pendingToken = null;
    }

    /** The access token pair of a linked session. */
    public com.dropbox.client2.b.j d() {
        return token;
    }

    static void signedIn(com.dropbox.client2.b.e newToken) {
        pendingToken = newToken;
    }
}
