package com.quavodex;

import Jama.Matrix;

/**
 * Holds only static methods and keeps no state of its own.
 */
public class EllipsoidCalculator1 {

    public static Ellipsoid1 ComputeEllipsoid(Matrix M) {
        Ellipsoid1 ellip = new Ellipsoid1();


        return ellip;
    }

    public static Ellipsoid1 ComputeEllipsoidIterate(int iter, Matrix M) {
        return null;
    }
}
