/*
 * Stand-in for SmartGL's view controller interface (SmartGL is not served): the view prepares the
 * controller once, then ticks it on every frame.
 */
package fr.arnaudguyon.smartgl.opengl;

public interface SmartGLViewController {
    void onPrepareView(SmartGLView smartGLView);

    void onTick(SmartGLView smartGLView);
}
