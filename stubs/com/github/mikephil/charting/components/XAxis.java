/*
 * Stand-in for MPAndroidChart's XAxis (the library is not served on Maven Central): it only keeps
 * the side the axis is drawn on.
 */
package com.github.mikephil.charting.components;

public class XAxis {
    public enum XAxisPosition { TOP, BOTTOM }

    private XAxisPosition position = XAxisPosition.TOP;

    public void setPosition(XAxisPosition position) {
        this.position = position;
    }
}
