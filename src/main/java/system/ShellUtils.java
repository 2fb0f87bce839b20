/*
 * Runs a command line through sh -c and blocks until it ends; the exit status that waitFor returns
 * is not used, and only a failure to start or an interrupted wait is logged.
 */
package system;

import android.util.Log;

import java.io.IOException;

public class ShellUtils {
    private static final String TAG = ShellUtils.class.getSimpleName();

    /**
     * Runs the command line through a shell, so that redirections work, and waits for it to end.
     */
    public static void execute(String command) {
        try {
            Runtime.getRuntime().exec(new String[]{"sh", "-c", command}).waitFor();
        } catch (IOException | InterruptedException e) {
            Log.e(TAG, "execute failed: " + e.getMessage());
        }
    }
}
