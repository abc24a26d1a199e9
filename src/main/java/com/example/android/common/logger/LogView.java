package com.example.android.common.logger;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A TextView that is the last node of the logging chain: it appends each line it gets, on the UI
 * thread whatever thread logged it.
 */
public class LogView extends TextView implements LogNode {

    public LogView(Context context) {
        super(context);
    }

    public LogView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void println(int priority, String tag, String msg, Throwable tr) {
        StringBuilder line = new StringBuilder();
        if (tag != null) {
            line.append(tag).append(' ');
        }
        if (msg != null) {
            line.append(msg);
        }
        if (tr != null) {
            line.append(' ').append(android.util.Log.getStackTraceString(tr));
        }
        final String text = line.append('\n').toString();
        Runnable append = new Runnable() {
            @Override
            public void run() {
                append(text);
            }
        };
        Context context = getContext();
        if (context instanceof Activity) {
            ((Activity) context).runOnUiThread(append);
        } else {
            post(append);
        }
    }
}
