/*
 * Stand-in for a SmartGL scene object (SmartGL is not served): it holds the rotation the scene
 * would draw it with, in degrees about x, y and z.
 */
package fr.arnaudguyon.smartgl.opengl;

public class Object3D {
    private volatile float rotX, rotY, rotZ;

    public void setRotation(float x, float y, float z) {
        rotX = x;
        rotY = y;
        rotZ = z;
    }

    public float getRotX() {
        return rotX;
    }

    public float getRotY() {
        return rotY;
    }

    public float getRotZ() {
        return rotZ;
    }
}
