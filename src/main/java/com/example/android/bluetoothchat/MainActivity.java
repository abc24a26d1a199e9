package com.example.android.bluetoothchat;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ViewAnimator;

import com.example.android.common.activities.SampleActivityBase;
import com.example.android.common.logger.Log;
import com.example.android.common.logger.LogFragment;
import com.example.android.common.logger.LogWrapper;
import com.example.android.common.logger.MessageOnlyLogFilter;
import com.example.android.glove.GloveCtrl;

public class MainActivity extends SampleActivityBase {

    public static final String TAG = "MainActivity";

    private static final int EXTERNAL_STORAGE = 1;

    // Whether the Log Fragment is currently shown
    private boolean mLogShown;

    private GloveCtrl gc;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        gc = GloveCtrl.GetSingleton();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem logToggle = menu.findItem(R.id.menu_toggle_log);
        // The log toggle is shown only when the layout's sample_output view is a ViewAnimator.
        logToggle.setVisible(findViewById(R.id.sample_output) instanceof ViewAnimator);
        // The title offers the opposite of the current state, so it reads "hide" while mLogShown
        // is true.
        logToggle.setTitle(mLogShown ?
                R.string.sample_hide_log : R.string.sample_show_log);

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    /** Create a chain of targets that will receive log data */
    @Override
    public void initializeLogging() {
        // Using Log, front-end to the logging chain, emulates android.util.log method signatures.
        // Wraps Android's native log framework
        LogWrapper logWrapper = new LogWrapper();
        // Chain order is Log, then the wrapper, then the filter, then the on-screen view. Each
        // node forwards to the next one set below.
        Log.setLogNode(logWrapper);

        // Filter strips out everything except the message text.
        MessageOnlyLogFilter msgFilter = new MessageOnlyLogFilter();
        logWrapper.setNext(msgFilter);

        // On screen logging via a fragment with a TextView.
        LogFragment logFragment = (LogFragment) getSupportFragmentManager()
                .findFragmentById(R.id.log_fragment);
        // This requires activity_main to contain log_fragment; otherwise the cast result is null
        // and getLogView throws.
        msgFilter.setNext(logFragment.getLogView());

        // This is logged after the chain is complete, so it reaches the wrapper and the on-screen
        // view.
        Log.i(TAG, "Ready");
    }
}
