package cn.net.zalvotia.pabulumlibrary.utils;

import android.util.Log;

/**
 * 日志工具: e, i and d go to android.util.Log with the given tag.
 */
public class L {

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }
}
