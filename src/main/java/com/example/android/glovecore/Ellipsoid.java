/*
 * Holds an ellipsoid fit result unpacked from a flat float array: radii, center, per-row errors, a
 * 3x3 eigenvector matrix and a total error. Max and Min give the per-axis bounds, Center plus and
 * minus Radii.
 */
package com.example.android.glovecore;

import Jama.Matrix;
import Jama.Vector3;

import com.example.android.common.logger.Log;

public class Ellipsoid {
    public Vector3 Radii;
    public Vector3 Center;
    public double[] Errors;
    public Matrix EigenVector;
    public double Error;
    public Vector3 Max(){return Center.cpy().add(Radii);}
    public Vector3 Min(){return Center.cpy().sub(Radii);}

    public void fromFloatArray(float[] arr,int errRows){
        Radii = new Vector3(arr[0],arr[1],arr[2]);
        Center = (new Vector3(arr[3],arr[4],arr[5]));
        // Layout is 6 values, errRows errors, 9 matrix values and 1 error; for example errRows 4
        // needs length 20, with errors at 6..9, the matrix row by row at 10..18 and Error at 19.
        Errors = new double[arr.length-3-3-9-1];
        int ii,jj;
        for(ii=0;ii<Errors.length;++ii)    Errors[ii] = arr[ii+6];
        int offset = 6+errRows;
        EigenVector = new Matrix(3,3);
        for(ii=0;ii<3;++ii)
            for( jj=0;jj<3;++jj){
                EigenVector.set(ii,jj,arr[ii*3+offset+jj]);
            }
        Error = arr[offset+9];
        Log.i("Ellipsoid","Center="+Center.x+Center.y+Center.z);
    }


    @Override
    public String toString(){
        return "Max: "+Max().toString()+"Min: "+Min().toString();
    }
}
