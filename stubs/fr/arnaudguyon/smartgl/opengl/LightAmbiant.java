/*
 * Stand-in for SmartGL's ambient light (SmartGL is not served): its colour only.
 */
package fr.arnaudguyon.smartgl.opengl;

public class LightAmbiant {
    private final float red, green, blue;

    public LightAmbiant(float red, float green, float blue) {
        this.red = red;
        this.green = green;
        this.blue = blue;
    }
}
