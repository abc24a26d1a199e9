/*
 * Stand-in for SmartGL's view (SmartGL is not served). GL does not render under Robolectric, so
 * instead of a GL thread this view ticks its controller on a timer while it is resumed; the
 * controller is prepared before the first tick.
 */
package fr.arnaudguyon.smartgl.opengl;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;

import java.util.Timer;
import java.util.TimerTask;

public class SmartGLView extends GLSurfaceView {
    private static final int FRAME_MS = 33;

    private SmartGLRenderer renderer;
    private SmartGLViewController controller;
    private boolean prepared;
    private Timer ticker;

    public SmartGLView(Context context) {
        super(context);
    }

    public SmartGLView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDefaultRenderer(Context context) {
        renderer = new SmartGLRenderer();
    }

    public SmartGLRenderer getSmartGLRenderer() {
        return renderer;
    }

    public void setController(SmartGLViewController controller) {
        this.controller = controller;
    }

    @Override
    public synchronized void onResume() {
        if (ticker != null || controller == null)
            return;
        ticker = new Timer("SmartGLView");
        ticker.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                if (!prepared) {
                    controller.onPrepareView(SmartGLView.this);
                    prepared = true;
                }
                controller.onTick(SmartGLView.this);
            }
        }, 0, FRAME_MS);
    }

    @Override
    public synchronized void onPause() {
        if (ticker != null) {
            ticker.cancel();
            ticker = null;
        }
    }
}
