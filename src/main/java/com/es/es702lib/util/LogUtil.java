/*
 * Static logging helpers over android.util.Log, each gated by a level constant. Varargs messages
 * are joined by getMsg. Warnings and errors are also written, while SAVE is true, through
 * FileUtil.saveData2File to a per-day text file under DIRECTORY, each line carrying a timestamp.
 */
package com.es.es702lib.util;

import android.content.Context;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class LogUtil {
    private static final int VERBOSE = 1;
    private static final int DEBUG = 2;
    private static final int INFO = 3;
    private static final int WARN = 4;
    private static final int ERROR = 5;
    /**
     * A call logs only when its level constant is >= LOGLEVEL; with VERBOSE every level passes,
     * and setting WARN would silence v, d and i.
     */
    private static int LOGLEVEL = VERBOSE;

    public static String DIRECTORY = Environment.getExternalStorageDirectory()
            + File.separator + "UM" + File.separator + "Log";

    private static SimpleDateFormat simpleDateFormatDay = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
    private static SimpleDateFormat simpleDateFormatSecond = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());

    public static boolean SAVE = true;

    /**
     * Each argument is followed by ", ", so the result keeps a trailing separator: i(tag, "open",
     * 3) logs "open, 3, ", and no arguments give an empty message.
     */
    private static String getMsg(Object... args) {
        StringBuilder stringBuilder = new StringBuilder();
        for (Object arg : args) {
            stringBuilder.append(arg);
            stringBuilder.append(", ");
        }
        return stringBuilder.toString();
    }

    public static void v(String tag, String msg) {
        if (VERBOSE >= LOGLEVEL) {
            Log.v(tag, msg);
        }
    }

    public static void d(String tag, Object... args) {
        if (DEBUG >= LOGLEVEL) {
            String msg = getMsg(args);
            Log.d(tag, msg);
        }
    }

    public static void i(String tag, Object... args) {
        if (INFO >= LOGLEVEL) {
            String msg = getMsg(args);
            Log.i(tag, msg);
        }
    }

    public static void w(String tag, Object... args) {
        if (WARN >= LOGLEVEL) {
            String msg = getMsg(args);
            Log.w(tag, msg);
            // Only w and e reach the file, with a "W/" or "E/" plus tag prefix.
            if (SAVE) {
                msg = "W/" + tag + ": " + msg;
                saveMessage(msg);
            }
        }
    }

    public static void e(String tag, Object... args) {
        if (ERROR >= LOGLEVEL) {
            String msg = getMsg(args);
            Log.e(tag, msg);
            if (SAVE) {
                msg = "E/" + tag + ": " + msg;
                saveMessage(msg);
            }
        }
    }

    public static void t(Context context, String toastMsg) {
        Toast.makeText(context, toastMsg, Toast.LENGTH_SHORT).show();
    }

    /**
     * Synchronized because the two SimpleDateFormat instances are shared and SimpleDateFormat is
     * not thread-safe; the file is named yyyy-MM-dd.txt and each line is "yyyy-MM-dd HH:mm:ss", a
     * space, the content and a newline.
     */
    private static synchronized void saveMessage(String content) {
        String msgDay = simpleDateFormatDay.format(Calendar.getInstance().getTime()) + ".txt";
        File file = new File(DIRECTORY, msgDay);
        String msgTime = simpleDateFormatSecond.format(Calendar.getInstance().getTime()) + " " + content + "\n";
        FileUtil.saveData2File(file.getAbsolutePath(), msgTime);
    }


}
