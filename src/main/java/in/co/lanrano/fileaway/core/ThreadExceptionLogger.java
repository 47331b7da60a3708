/*
 * Handles uncaught thread exceptions by logging only the exception's toString between two marker
 * lines under the FILEAWAY tag. No stack trace is logged and nothing is rethrown.
 */
package in.co.lanrano.fileaway.core;

import android.util.Log;

final class ThreadExceptionLogger implements Thread.UncaughtExceptionHandler {

    final FaAppShadow shadow;

    ThreadExceptionLogger(FaAppShadow faAppShadow) {


        this.shadow = faAppShadow;
    }

    @Override
    public final void uncaughtException(Thread thread, Throwable exception) {
        Log.v("FILEAWAY", "*******FABCThreadExceptionHandler***********");
        Log.v("FILEAWAY", exception.toString());
        Log.v("FILEAWAY", "*******FABCThreadExceptionHandler***********");
    }
}
