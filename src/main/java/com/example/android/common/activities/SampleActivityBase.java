package com.example.android.common.activities;

import android.support.v4.app.FragmentActivity;

import com.example.android.common.logger.Log;
import com.example.android.common.logger.LogWrapper;

/**
 * Base activity that sets up logging when it starts. Subclasses override initializeLogging to
 * build a longer chain.
 */
public class SampleActivityBase extends FragmentActivity {

    public static final String TAG = "SampleActivityBase";

    @Override
    protected void onStart() {
        super.onStart();
        initializeLogging();
    }

    /**
     * Sends the log to android.util.Log.
     */
    public void initializeLogging() {
        LogWrapper logWrapper = new LogWrapper();
        Log.setLogNode(logWrapper);
        Log.i(TAG, "Ready");
    }
}
