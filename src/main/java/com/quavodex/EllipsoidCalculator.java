/*
 * Static entry points that take a Jama Matrix and return an Ellipsoid, the second also taking an
 * iteration count.
 */
package com.quavodex;

import Jama.Matrix;

public class EllipsoidCalculator {

    public static Ellipsoid ComputeEllipsoid(Matrix M) {
        Ellipsoid ellip = new Ellipsoid();


        return ellip;
    }

    public static Ellipsoid ComputeEllipsoidIterate(int iter, Matrix M) {
        return null;
    }
}
