package com.example.android.common.logger;

/**
 * One link of the logging chain: it takes a log line and does something with it, usually passing
 * it on to the next node.
 */
public interface LogNode {

    /**
     * @param priority one of android.util.Log's levels, such as Log.INFO
     * @param tag      the source of the line, may be null
     * @param msg      the message
     * @param tr       an exception to append, may be null
     */
    void println(int priority, String tag, String msg, Throwable tr);
}
