package com.example.android.common.logger;

/**
 * Front end of the logging chain, with android.util.Log's method signatures. Every call goes to
 * the node set by setLogNode; with none set, lines are dropped.
 */
public class Log {
    public static final int DEBUG = android.util.Log.DEBUG;
    public static final int INFO = android.util.Log.INFO;
    public static final int ERROR = android.util.Log.ERROR;
    public static final int ASSERT = android.util.Log.ASSERT;

    private static LogNode mLogNode;

    public static void setLogNode(LogNode node) {
        mLogNode = node;
    }

    public static void println(int priority, String tag, String msg, Throwable tr) {
        LogNode node = mLogNode;
        if (node != null) {
            node.println(priority, tag, msg, tr);
        }
    }

    public static void d(String tag, String msg) {
        println(DEBUG, tag, msg, null);
    }

    public static void i(String tag, String msg) {
        println(INFO, tag, msg, null);
    }

    public static void e(String tag, String msg) {
        println(ERROR, tag, msg, null);
    }

    /**
     * "What a terrible failure": a condition that should never happen.
     */
    public static void wtf(String tag, String msg) {
        println(ASSERT, tag, msg, null);
    }
}
