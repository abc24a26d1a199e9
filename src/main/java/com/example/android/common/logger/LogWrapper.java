package com.example.android.common.logger;

/**
 * Writes each line to android.util.Log, then passes it on to the next node.
 */
public class LogWrapper implements LogNode {
    private LogNode mNext;

    public void setNext(LogNode node) {
        mNext = node;
    }

    @Override
    public void println(int priority, String tag, String msg, Throwable tr) {
        String useMsg = msg == null ? "" : msg;
        if (tr != null) {
            useMsg += "\n" + android.util.Log.getStackTraceString(tr);
        }
        android.util.Log.println(priority, tag == null ? "" : tag, useMsg);
        if (mNext != null) {
            mNext.println(priority, tag, msg, tr);
        }
    }
}
