/*
 * Shows an OpenGL scene in a SmartGLView driven by GLViewController. onCreate attaches the default
 * renderer and the controller, then sets a dark blue clear colour and a dim grey ambient light.
 * onPause and onResume pass the activity's lifecycle on to the GL view, so rendering stops and
 * restarts with the activity.
 */
package com.example.android.activity;

import android.app.Activity;
import android.os.Bundle;

import com.example.android.Utils.GLViewController;
import com.example.android.bluetoothchat.R;

import fr.arnaudguyon.smartgl.opengl.LightAmbiant;
import fr.arnaudguyon.smartgl.opengl.SmartGLView;

public class ShowCube extends Activity {
    private SmartGLView mFragmentGLView;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_show_cube);
        mFragmentGLView = (SmartGLView) findViewById(R.id.fragmentGLView);
        mFragmentGLView.setDefaultRenderer(this);

        // Important : you need to call setController, with a proper controller
        GLViewController controller = new GLViewController();
        mFragmentGLView.setController(controller);
        // optional background color (if not, will be black transparent)
        mFragmentGLView.getSmartGLRenderer().setClearColor(0.01f, 0.01f, 0.1f, 1f);
        LightAmbiant lightAmbiant = new LightAmbiant(0.2f, 0.2f, 0.2f);
        mFragmentGLView.getSmartGLRenderer().setLightAmbiant(lightAmbiant);
    }
    @Override
    public void onPause() {
        // findViewById can return null, so each lifecycle call to the view is guarded.
        if (mFragmentGLView != null) {
            mFragmentGLView.onPause();
        }
        super.onPause();
    }

    @Override
    public void onResume() {      // Always call the superclass method first
        super.onResume();
        if (mFragmentGLView != null) {
            mFragmentGLView.onResume();
        }
    }
}
