/*
 * Sends each message to Android's log under the matching level. Once enableFileLogging has run, it
 * also appends a timestamped line to logging.txt in AppState's external directory.
 */
package com.galvitra.fadeinmobile;

import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

class Logger {
    /**
     * Once switched on, file logging stays on for the rest of the process, because nothing here
     * sets this back to false.
     */
    private static boolean enabled = false;

    static void debug(String tag, String msg) {
        Log.d(tag, msg);
        writeToFile("D", tag, msg);
    }

    static void error(String tag, String msg) {
        Log.e(tag, msg);
        writeToFile("E", tag, msg);
    }

    static void errorWithThrowable(String tag, String msg, Throwable t) {
        Log.e(tag, msg, t);
        writeToFile("E", tag, msg);
    }

    static void info(String tag, String msg) {
        Log.i(tag, msg);
        writeToFile("I", tag, msg);
    }

    static void warn(String tag, String msg) {
        Log.w(tag, msg);
        writeToFile("W", tag, msg);
    }

    static void enableFileLogging() {
        enabled = true;
        // The flag is set before this message is built, so it always reports "enabled".
        Log.d("Logging", "File logging: " + (enabled ? "enabled" : "disabled"));
        // Deleting any existing file means each call to enableFileLogging starts a fresh log.
        File file = new File(AppState.getInstance().externalDir, "logging.txt");
        if (file.exists()) {
            file.delete();
        }
    }

    private static void writeToFile(String level, String tag, String msg) {
        if (enabled) {
            File file = new File(AppState.getInstance().externalDir, "logging.txt");
            try (FileOutputStream fileStream = new FileOutputStream(file, true)) {
                // Each line reads "<time> <level>/<tag>: <msg>"; for example, an error with tag
                // "Net" gives "... E/Net: timeout". errorWithThrowable does not write the
                // throwable to the file.
                String l = String.format("%s %s/%s: %s\n", new SimpleDateFormat().format(new Date()), level, tag, msg);
                fileStream.write(l.getBytes());
            } catch (IOException e) {
                Log.e("Logging", "Unable to write to: logging.txt");
            }
        }
    }
}
