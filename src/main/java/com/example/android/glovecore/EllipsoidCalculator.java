/*
 * Fits an ellipsoid to 3-column sample data through native code in native-lib and unpacks the
 * returned float array into an Ellipsoid.
 */
package com.example.android.glovecore;

import Jama.Matrix;

import com.example.android.common.logger.Log;

import java.util.Arrays;

public class EllipsoidCalculator {


    // Used to load the 'native-lib' library on application startup.
    static {
        // Runs once, when the class is first used; without it the native methods here cannot be
        // called.
        System.loadLibrary("native-lib");
    }

    /**
     * A native method that is implemented by the 'native-lib' native library,
     * which is packaged with this application.
     */
    public native String stringFromJNI();

    /**
     * Returns null, with an error log, unless data has exactly 3 columns and at least 20 rows.
     */
    public static Ellipsoid ComputeEllipsoid(Matrix data){
        Ellipsoid ellipsoid = null;
        if(data.getColumnDimension()!=3) {
            Log.e("elliposid fit", " data format wrong");
        }
        else if(data.getRowDimension()<20){
            Log.e("elliposid fit", " data too few");
        }
        else{
            float[] ret = cppComputeEllipsoid(data.getArray(),data.getRowDimension(),data.getColumnDimension());
            // The first element of the native result is the error-row count, and the rest is the
            // layout that Ellipsoid.fromFloatArray expects.
            float [] retEllipsoid = Arrays.copyOfRange(ret,1,ret.length);
            ellipsoid = new Ellipsoid();
            ellipsoid.fromFloatArray(retEllipsoid,(int) ret[0]);
        }
        return ellipsoid;
    }

    public static Ellipsoid ComputeEllipsoidIterate(int iterNum,Matrix data){
        // Unlike ComputeEllipsoid, this checks no data shape before calling native code.
        float[] ret = cppComputeEllipsoidIterate(iterNum,data.getArray(),data.getRowDimension(),data.getColumnDimension());
        float [] retEllipsoid = Arrays.copyOfRange(ret,1,ret.length);
        Ellipsoid ellipsoid = new Ellipsoid();
        ellipsoid.fromFloatArray(retEllipsoid,(int) ret[0]);

        return ellipsoid;
    }

    public static native float[] cppComputeEllipsoid(double[][] A,int row,int col);

    public static native float[] cppComputeEllipsoidIterate(int iter,double[][] A,int row,int col);

}
