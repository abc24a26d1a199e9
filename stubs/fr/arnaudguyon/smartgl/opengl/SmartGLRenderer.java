/*
 * Stand-in for SmartGL's renderer (SmartGL is not served, and GL does not render under
 * Robolectric): it keeps the scene's settings and objects and draws nothing.
 */
package fr.arnaudguyon.smartgl.opengl;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class SmartGLRenderer {
    private final List<Object3D> objects = new CopyOnWriteArrayList<>();
    private final float[] clearColor = {0f, 0f, 0f, 0f};
    private LightAmbiant lightAmbiant;

    public void setClearColor(float red, float green, float blue, float alpha) {
        clearColor[0] = red;
        clearColor[1] = green;
        clearColor[2] = blue;
        clearColor[3] = alpha;
    }

    public void setLightAmbiant(LightAmbiant lightAmbiant) {
        this.lightAmbiant = lightAmbiant;
    }

    public void addObject(Object3D object) {
        objects.add(object);
    }

    public List<Object3D> getObjects() {
        return objects;
    }
}
