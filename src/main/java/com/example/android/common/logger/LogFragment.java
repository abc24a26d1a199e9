package com.example.android.common.logger;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

/**
 * A fragment showing a LogView in a scroll view, so the log can be put in a layout.
 */
public class LogFragment extends Fragment {
    private LogView mLogView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ScrollView scrollView = new ScrollView(getActivity());
        mLogView = new LogView(getActivity());
        scrollView.addView(mLogView, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return scrollView;
    }

    public LogView getLogView() {
        return mLogView;
    }
}
