/*
 * Call init before any crash can happen, because uncaughtException depends on the context and
 * folder it stores. init swaps the current default handler for this single instance and keeps the
 * old one, so each crash is written to disk first and then still reaches whatever handler ran
 * before.
 */
package com.bratetix.taobaobei.application.base;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Writes every uncaught exception to a file in the crash log folder (one file per crash, named
 * by its time), then hands it on to the handler that was in place before.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {

    /**
     * Tag for the one log line written when the crash file itself can't be written.
     */
    private static final String TAG = "CrashHandler";
    private static final CrashHandler INSTANCE = new CrashHandler();

    /**
     * The handler that was the default before init, or null if there was none.
     */
    private Thread.UncaughtExceptionHandler mDefault;
    private Context mContext;
    private String mDir;

    private CrashHandler() {
    }

    public static CrashHandler getInstance() {
        return INSTANCE;
    }

    public void init(Context context, String dir) {
        // Keeping the application context means the singleton never holds on to a screen.
        mContext = context.getApplicationContext();
        mDir = dir;
        Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
        // This check stops a second init from storing this instance as mDefault, which would make
        // uncaughtException call itself endlessly.
        if (current != this) {
            mDefault = current;
            Thread.setDefaultUncaughtExceptionHandler(this);
        }
    }

    @Override
    public void uncaughtException(Thread t, Throwable e) {
        try {
            File dir = new File(mDir);
            dir.mkdirs();
            // The time is in seconds, so the file name is, for example, crash_ plus that time plus
            // .log.
            String time = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss", Locale.US).format(new Date());
            PrintWriter out = new PrintWriter(new FileWriter(new File(dir, "crash_" + time + ".log")));
            try {
                out.println("time: " + time);
                out.println("package: " + mContext.getPackageName());
                out.println("device: " + Build.MANUFACTURER + " " + Build.MODEL + ", SDK " + Build.VERSION.SDK_INT);
                out.println("thread: " + t.getName());
                e.printStackTrace(out);
            } finally {
                // The file is closed in finally, so its handle is released even if a print throws.
                out.close();
            }
        } catch (Exception ex) {
            // A failure while writing the file is only logged, so the exception still goes on to
            // the previous handler below.
            Log.e(TAG, "uncaughtException: ", ex);
        }
        // If no handler existed before init, the exception stops here once the file has been
        // written.
        if (mDefault != null) {
            mDefault.uncaughtException(t, e);
        }
    }
}
