package com.quavodex;

import Jama.Matrix;
import Jama.Vector3;

public class Ellipsoid {

    /**
     * Center of ellipsoid
     */
    public Vector3 Center;


    /**
     * Eigenvector of the ellipsoid
     */
    public Matrix EigenVector;

    /**
     * the Radii of ellipsoid
     */
    public Vector3 Radii;


    /**
     * Calculate error
     */
    public double Error;


    /**
     * Calculate Errors
     */
    public double[] Errors;

    /**
     * the Max value of Ellipsoid
     */
    public Vector3 Max() {
        // Built from Center and Radii alone; EigenVector is not applied. A null Center or Radii
        // throws NullPointerException.
        return Center.cpy().add(Radii);
    }


    /**
     * the Min value of Ellipsoid
     */
    public Vector3 Min() {
        return Center.cpy().sub(Radii);
    }

    @Override
    public String toString() {
        // Calls Max and Min, so both Center and Radii must be set.
        return "Max: " + Max().toString() + "Min: " + Min().toString();
    }
}
