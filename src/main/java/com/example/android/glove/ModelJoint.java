/*
 * Holds one joint's rotation quaternion behind a plain getter and setter; it starts null.
 */
package com.example.android.glove;

import Jama.Quaternion;

public class ModelJoint {
    private Quaternion rotation;

    public Quaternion getRotation() {
        return rotation;
    }

    public void setRotation(Quaternion rotation) {
        this.rotation = rotation;
    }
}
