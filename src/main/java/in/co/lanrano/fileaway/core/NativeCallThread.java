/*
 * Runs shadow.myBackSubtractFaAppShadow on its own thread and records success when it returns 0.
 * Read isSuccessful only after the thread ends, for instance after join, because it stays false
 * until then. If the thread is seen as interrupted when asked, the result is cleared to false.
 */
package in.co.lanrano.fileaway.core;

import android.util.Log;

final class NativeCallThread extends Thread {

    private String inputPath, outputPath;
    final FaAppShadow shadow;

    public NativeCallThread(FaAppShadow shadow, String inputPath, String outputPath)
    {
        this.shadow = shadow;
        this.inputPath = inputPath;
        this.outputPath = outputPath;
        succeeded = false;
    }

    public final boolean isSuccessful() {
        if (this.isInterrupted()) {
            succeeded = false;
        }
        return succeeded;
    }

    public final void run() {

        try {
            int returnCode = shadow.myBackSubtractFaAppShadow(inputPath, outputPath);
            if (returnCode == 0) {
                succeeded = true;
            }
        
        } catch (Exception e) {
            Log.v("FILEAWAY", "FABC native call timed interrupted. Exception detail follows.");
            e.printStackTrace();
        }
    }

    private boolean succeeded = false;
}
