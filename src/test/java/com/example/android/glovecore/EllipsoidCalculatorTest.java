/*
 * Checks the ellipsoid fit on made-up points: samples spreads n points over a unit sphere,
 * stretches each axis by its radius, shifts them to the centre and adds Gaussian noise, and
 * assertFits checks the fitted centre and radii to within 0.1. One test fits once and then three
 * times over; the other expects null for data of the wrong shape or size.
 */
package com.example.android.glovecore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import Jama.Matrix;

/**
 * The native ellipsoid fit, through EllipsoidCalculator (no Android classes are involved).
 */
public class EllipsoidCalculatorTest {

    /** n points over the ellipsoid of centre c and radii r, with a little noise. */
    private static Matrix samples(int n, double[] c, double[] r) {
        java.util.Random noise = new java.util.Random(3);
        double[][] p = new double[3][n];
        for (int k = 0; k < n; k++) {
            // z falls in even steps from 1 - 1/n to -(1 - 1/n) (for n = 300 it starts at 0.9967),
            // s is the circle radius at that height, and phi turns a fixed 2.39996 rad per point.
            double z = 1 - 2 * (k + 0.5) / n, s = Math.sqrt(1 - z * z), phi = k * 2.39996;
            double[] u = {s * Math.cos(phi), s * Math.sin(phi), z};
            for (int a = 0; a < 3; a++)
                p[a][k] = c[a] + r[a] * u[a] + noise.nextGaussian() * 0.05;
        }
        return Matrix.ColumnBuild(p[0], p[1], p[2]);
    }

    private static void assertFits(Ellipsoid e, double[] c, double[] r) {
        assertEquals(c[0], e.Center.x, 0.1);
        assertEquals(c[1], e.Center.y, 0.1);
        assertEquals(c[2], e.Center.z, 0.1);
        assertEquals(r[0], e.Radii.x, 0.1);
        assertEquals(r[1], e.Radii.y, 0.1);
        assertEquals(r[2], e.Radii.z, 0.1);
        assertEquals(1, e.EigenVector.get(0, 0), 1e-2);
    }

    @Test
    public void aFitGivesBackTheEllipsoidsCentreAndRadii() {
        double[] c = {10, -5, 3}, r = {30, 20, 15};
        Ellipsoid once = EllipsoidCalculator.ComputeEllipsoid(samples(300, c, r));
        assertFits(once, c, r);
        assertEquals(1, once.Errors.length);

        Ellipsoid refitted = EllipsoidCalculator.ComputeEllipsoidIterate(3, samples(300, c, r));
        assertFits(refitted, c, r);
        assertEquals(3, refitted.Errors.length);
        assertEquals(refitted.Errors[2], refitted.Error, 1e-6);
        // Min x is the centre minus the radius, 10 - 30 = -20, and Max z is 3 + 15 = 18.
        assertEquals(-20, refitted.Min().x, 0.2);
        assertEquals(18, refitted.Max().z, 0.2);
    }

    @Test
    public void dataThatIsNotNBy3OrHasFewerThan20RowsIsRefused() {
        assertNull(EllipsoidCalculator.ComputeEllipsoid(new Matrix(40, 2)));
        assertNull(EllipsoidCalculator.ComputeEllipsoid(samples(19, new double[]{0, 0, 0}, new double[]{1, 1, 1})));
    }
}
