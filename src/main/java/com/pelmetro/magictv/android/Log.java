/*
 * Mirrors android.util.Log calls into an optional text file on external storage and installs a
 * crash handler that writes a report. While _bw is non-null, each level method appends a
 * timestamped line to the file and flushes it, and it always forwards to logcat; enableLogging
 * opens the file and disableLogging closes it. The crash handler builds a report with the stack
 * trace and package, device and firmware details. It writes the report to the open log file,
 * copies it to the clipboard and shows a toast, then hands the exception to the handler that was
 * installed before.
 */
package com.pelmetro.magictv.android;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;
import android.text.ClipboardManager;
import android.widget.Toast;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * Wraps android.util.Log and can also write every message to a file on external storage.
 * Also provides an uncaught exception handler that records a crash report.
 */
public class Log {
    private static final String LOGTAG = "SK-Log";
    /**
     * Path of the current log file, kept after disableLogging so the crash toast can still name
     * it; null until logging is first enabled.
     */
    private static String logfile;
    /**
     * Open file writer; null means file logging is off, and each level method checks it before
     * writing.
     */
    private static BufferedWriter _bw = null;
    /**
     * Default handler that was in place before enableExceptionHandler, called after the crash
     * report is made.
     */
    private static Thread.UncaughtExceptionHandler _ueh = null;

    /**
     * Opens a new file named from the prefix and the local time, adding one to the month because
     * Calendar months start at 0, and overwrites any file of the same name. A second call while a
     * file is open only warns; on failure _bw stays null and only logcat is used.
     */
    public static void enableLogging(String prefix) {
        try {
            if (_bw == null) {
                Calendar cal = GregorianCalendar.getInstance();
                logfile = Environment.getExternalStorageDirectory() + "/" + prefix + "_"
                        + String.format("%04d%02d%02d_%02d%02d%02d", cal.get(GregorianCalendar.YEAR), cal.get(GregorianCalendar.MONTH) + 1,
                                cal.get(GregorianCalendar.DATE), cal.get(GregorianCalendar.HOUR_OF_DAY), cal.get(GregorianCalendar.MINUTE),
                                cal.get(GregorianCalendar.SECOND)) + ".log";
                _bw = new BufferedWriter(new FileWriter(logfile, false));
                android.util.Log.w(LOGTAG, "External logging enabled to " + logfile);
            } else
                android.util.Log.w(LOGTAG, "External logging already enabled!");
        } catch (Exception ex) {
            android.util.Log.e(LOGTAG, "Failed to enable external logging", ex);
        }
    }

    public final static String getLogFile() {
        return logfile;
    }

    public static void disableLogging() {
        if (_bw != null) {
            BufferedWriter bw = _bw;
            // The closing message is written to the file before _bw is cleared, and clearing it
            // before close keeps later level calls from writing to the closed writer.
            i(LOGTAG, "External Logging disabled normally");
            _bw = null;
            try {
                bw.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            android.util.Log.w(LOGTAG, "External logging disabled");
        }
    }

    /**
     * Writes one line of the form [dateTtime:LEVEL]tag: msg and flushes it at once, so the file
     * holds every line written so far if the process dies. If writing fails, the message goes to
     * logcat with the level folded into the tag.
     */
    private static void _logToFile(String level, String tag, String msg) {
        try {
            Calendar cal = GregorianCalendar.getInstance();

            _bw.write(String.format("[%04d%02d%02dT%02d%02d%02d:%s]%s: %s\n", cal.get(GregorianCalendar.YEAR),
                    cal.get(GregorianCalendar.MONTH) + 1, cal.get(GregorianCalendar.DATE), cal.get(GregorianCalendar.HOUR_OF_DAY),
                    cal.get(GregorianCalendar.MINUTE), cal.get(GregorianCalendar.SECOND), level, tag, msg));
            _bw.flush();
        } catch (Exception e) {
            android.util.Log.i("[" + level + "]" + tag, msg);
        }
    }

    /**
     * Returns logcat's result whether or not the file write happened.
     */
    public static int i(String tag, String msg) {
        if (_bw != null)
            _logToFile("INFO", tag, msg);
        return android.util.Log.i(tag, msg);
    }

    public static int d(String tag, String msg) {
        if (_bw != null)
            _logToFile("DEBUG", tag, msg);
        return android.util.Log.d(tag, msg);
    }

    static int w(String tag, String msg) {
        if (_bw != null)
            _logToFile("WARN", tag, msg);
        return android.util.Log.w(tag, msg);
    }

    /**
     * The file gets the message plus the exception's toString without its stack, while logcat gets
     * the full throwable; logcat also receives the combined message from the inner call, so two
     * entries appear.
     */
    static int w(String tag, String msg, Exception ex) {
        w(tag, msg + "\n" + ex.toString());
        return android.util.Log.w(tag, msg, ex);
    }

    static int e(String tag, String msg) {
        if (_bw != null)
            _logToFile("ERR", tag, msg);
        return android.util.Log.e(tag, msg);
    }

    static int e(String tag, String msg, Exception ex) {
        e(tag, msg + "\n" + ex.toString());
        return android.util.Log.e(tag, msg, ex);
    }

    /**
     * Installs the handler once and keeps the previous one. If the package info can't be read, the
     * handler prints the trace and returns without a report or passing the exception on.
     */
    public static void enableExceptionHandler(final Context context) {
        if (_ueh == null) {
            _ueh = Thread.getDefaultUncaughtExceptionHandler();
            Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
                @Override
                public void uncaughtException(Thread thread, Throwable ex) {
                    StringWriter sw = new StringWriter();
                    PrintWriter pr = new PrintWriter(sw);

                    PackageManager manager = context.getPackageManager();
                    PackageInfo info = null;
                    try {
                        info = manager.getPackageInfo(context.getPackageName(), 0);
                    } catch (Exception e) {
                        ex.printStackTrace();
                        return;
                    }

                    ex.printStackTrace(pr);
                    pr.println("-------------------------------");
                    pr.println("--- Application Information ---");
                    pr.println("Package Name: " + info.packageName);
                    pr.println("Version Name: " + info.versionName);
                    pr.println("Version Code: " + info.versionCode);
                    pr.println("-------------------------------");
                    pr.println("------ Device Information -----");
                    pr.println("Brand: " + android.os.Build.BRAND);
                    pr.println("Device: " + android.os.Build.DEVICE);
                    pr.println("Model: " + android.os.Build.MODEL);
                    pr.println("Id: " + android.os.Build.ID);
                    pr.println("Product: " + android.os.Build.PRODUCT);
                    pr.println("-------------------------------");
                    pr.println("----- Firmware Information ----");
                    pr.println("SDK: " + android.os.Build.VERSION.SDK);
                    pr.println("Release: " + android.os.Build.VERSION.RELEASE);
                    pr.println("Incremental: " + android.os.Build.VERSION.INCREMENTAL);
                    pr.println("-------------------------------");
                    pr.println("End of report.");

                    // The report is appended to the log file, which is then closed and switched
                    // off, so nothing logged after the crash reaches the file.
                    final String stacktrace = sw.toString();
                    if (_bw != null) {
                        try {
                            _bw.write(stacktrace);
                            _bw.close();
                            _bw = null;
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    System.out.println(stacktrace);
                    ClipboardManager cm = (ClipboardManager)context.getSystemService(Context.CLIPBOARD_SERVICE);
                    cm.setText(stacktrace);
                    // Show the toast from a separate looper thread
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            Looper.prepare();
                            Toast.makeText(context,
                                    "Application cause unhandled exception. More information can be found in " + logfile, Toast.LENGTH_LONG)
                                    .show();
                            Looper.loop();
                            Looper.myLooper().quit();
                            System.out.println("Thread end");
                        }
                    }).start();
                    // The previous handler usually ends the process, so the toast is given its
                    // long duration (3.5 s) to show first.
                    try {
                        Thread.sleep(3500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    System.out.println("Before default exception");
                    if (_ueh != null)
                        _ueh.uncaughtException(thread, ex);
                }
            });
            w(LOGTAG, "Exception handler installed");
        } else
            w(LOGTAG, "Exception handler already installed!");

    }
}
