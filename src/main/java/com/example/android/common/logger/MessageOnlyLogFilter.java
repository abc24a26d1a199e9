package com.example.android.common.logger;

/**
 * Passes only the message text on: the next node gets no tag and no exception.
 */
public class MessageOnlyLogFilter implements LogNode {
    private LogNode mNext;

    public void setNext(LogNode node) {
        mNext = node;
    }

    @Override
    public void println(int priority, String tag, String msg, Throwable tr) {
        if (mNext != null) {
            mNext.println(priority, null, msg, null);
        }
    }
}
