/*
 * Turns the glove's current orientations into nine joint angles measured against a captured
 * reference pose. Reset must run first. It reads the back node (0) and nodes 8 to 11, forms each
 * segment's rotation relative to its parent (forearm to upper arm, upper arm to back), and stores
 * the inverses. GetCurrentAngle rebuilds the same relative rotations and premultiplies them by
 * those inverses, so the reference pose is the one held at Reset. It then projects rotated axis
 * directions onto planes to read signed angles.
 */
package com.example.android.glove;

import Jama.Quaternion;
import Jama.Vector3;

public class SkeletonCalculator
{
    private static SkeletonCalculator Instance = null;

    private SkeletonCalculator()
    {

    }

    /**
     * Creates the one instance on first call; that instance's dw field is fetched at that moment.
     */
    public static SkeletonCalculator GetSingleton()
    {
        if (Instance == null)
        {
            Instance = new SkeletonCalculator();
        }
        return Instance;
    }


    /**
     * Looked up once when the singleton is built and shared by Reset and GetCurrentAngle; only its
     * SensorNodesRight array is read.
     */
    private DataWarehouse dw = DataWarehouse.GetSingleton();

    /**
     * False until Reset runs; GetCurrentAngle returns null while it is false.
     */
    private boolean IsReady = false;
    private Quaternion initRFT;
    private Quaternion initRUT;
    private Quaternion initLFT;
    private Quaternion initLUT;
    private Quaternion initWT;

    public void Reset()
    {
        Quaternion lf = dw.SensorNodesRight[11].getCurrent_Quat();
        Quaternion lu = dw.SensorNodesRight[10].getCurrent_Quat();
        Quaternion rf = dw.SensorNodesRight[9].getCurrent_Quat();
        Quaternion ru = dw.SensorNodesRight[8].getCurrent_Quat();
        // The back reading is post-multiplied by a fixed quaternion, and GetCurrentAngle does the
        // same, so both sides of the comparison share that offset.
        Quaternion back = dw.SensorNodesRight[0].getCurrent_Quat().mul(new Quaternion(0f, 1f, 0f, 0f));

        Quaternion rut = ru.Inv();
        Quaternion lut = lu.Inv();
        Quaternion backt = back.Inv();

        Quaternion rfu = rut.mul(rf);
        Quaternion ruu = backt.mul(ru);
        Quaternion lfu = lut.mul(lf);
        Quaternion luu = backt.mul(lu);

        // Stored as inverses so that init times the current relative rotation gives the change
        // since this reset; right after Reset each product is a rotation times its own inverse.
        initRFT = rfu.Inv();
        initRUT = ruu.Inv();
        initLFT = lfu.Inv();
        initLUT = luu.Inv();

        initWT = backt;

        IsReady = true;
    }

    public double[] GetCurrentAngle()
    {
        if(!IsReady)
        {
            return null;
        }

        Quaternion lf = dw.SensorNodesRight[11].getCurrent_Quat();
        Quaternion lu = dw.SensorNodesRight[10].getCurrent_Quat();
        Quaternion rf = dw.SensorNodesRight[9].getCurrent_Quat();
        Quaternion ru = dw.SensorNodesRight[8].getCurrent_Quat();
        Quaternion back = dw.SensorNodesRight[0].getCurrent_Quat().mul(new Quaternion(0f, 1f, 0f, 0f));

        Quaternion rut = ru.Inv();
        Quaternion lut = lu.Inv();
        Quaternion backt = back.Inv();

        Quaternion rfu = rut.mul(rf);
        Quaternion ruu = backt.mul(ru);
        Quaternion lfu = lut.mul(lf);
        Quaternion luu = backt.mul(lu);

        // backC compares the current back directly with the reset back, while the limb terms
        // compare relative rotations.
        Quaternion backC = initWT.mul(back);
        rfu = initRFT.mul( rfu);
        ruu = initRUT.mul( ruu);
        lfu = initLFT.mul( lfu);
        luu = initLUT.mul( luu);


        Vector3 vecX = Vector3.X;
        Vector3 vecY = Vector3.Y;
        Vector3 vecZ = Vector3.Z;

        Vector3 vecRotate;
        Vector3 vecxz;
        Vector3 vecxy;
        Vector3 vecyz;
        Vector3 vecXR;
        double angleW,angleL4,angleL1,angleL2,angleL3,angleR4,angleR1,angleR2,angleR3;
        //right hand
        vecRotate = Helper.ToDirection(rfu, vecZ);
        // The forearm's rotated Z is projected onto the yz plane. Its angle from Z stays positive
        // only when the projection's y is negative, so y of zero or above gives a negative angle.
        vecyz = new Vector3(0, vecRotate.y, vecRotate.z);
        angleL1 = vecZ.angleBetween(vecyz);
        if (!(vecyz.y < 0))
        {
            angleL1 = -angleL1;
        }

        vecRotate = Helper.ToDirection(ruu, vecY);
        vecxy = new Vector3(vecRotate.x, vecRotate.y, 0);
        // The upper arm's rotated Y is projected onto the xy plane. The result is treated as
        // degrees by the next block and negated unless x is positive.
        angleL3 = vecY.angleBetween(vecxy);
        if (!(vecxy.x > 0))
        {
            angleL3 = -angleL3;
        }

        // degrees to radians, factor at float precision
        vecRotate = Helper.ToDirection(ruu, vecX);
        // vecXR is X turned about z by the elevation angle: for angleL3 = 90 it is about (0, -1,
        // 0). The twist angleL2 is measured from it and signed by the rotated X's z.
        vecXR = new Vector3((float) Math.cos(angleL3*0.01745329238474369), (float) -Math.sin(angleL3*0.01745329238474369), 0);
        angleL2 = vecXR.angleBetween(vecRotate);
        if (!(vecRotate.z > 0))
        {
            angleL2 = -angleL2;
        }
        // The right-hand results are copied out before the L variables are reused for the left
        // hand; the fourth angle of each hand is fixed at 0.
        angleR1 = angleL1;
        angleR2 = angleL2;
        angleR3 = angleL3;
        angleR4 = 0;

                //left hand
        vecRotate = Helper.ToDirection(lfu, vecZ);
        vecyz = new Vector3(0, vecRotate.y, vecRotate.z);
        angleL1 = vecZ.angleBetween(vecyz);
        if (!(vecyz.y < 0))
        {
            angleL1 = -angleL1;
        }

        vecRotate = Helper.ToDirection(luu, vecY);
        vecxy = new Vector3(vecRotate.x, vecRotate.y, 0);
        angleL3 = vecY.angleBetween(vecxy);
        // Mirrors the right hand: angleL3 keeps its sign only when x is negative, and angleL2
        // below only when z is negative.
        if (!(vecxy.x < 0))
        {
            angleL3 = -angleL3;
        }

        // the left arm swings the other way round z, so its reference turns with +sin
        vecRotate = Helper.ToDirection(luu, vecX);
        vecXR = new Vector3((float) Math.cos(angleL3*0.01745329238474369), (float) Math.sin(angleL3*0.01745329238474369), 0);
        angleL2 = vecXR.angleBetween(vecRotate);
        if (!(vecRotate.z < 0))
        {
            angleL2 = -angleL2;
        }

        angleL4 = 0 ;
        // waist
        vecRotate = Helper.ToDirection(backC, vecZ);
        // Waist turn: the back's rotated Z is projected onto the xz plane and signed positive only
        // when x is positive.
        vecxz = new Vector3(vecRotate.x, 0, vecRotate.z);
        angleW = vecZ.angleBetween(vecxz);
        if (!(vecRotate.x > 0))
        {
            angleW = -angleW;
        }

        // Nine values: right hand angles 1 to 4, then left hand 1 to 4, then the waist.
        return new double[] { angleR1, angleR2, angleR3, angleR4,
                angleL1, angleL2, angleL3, angleL4,
                 angleW
        };
    }

    int counter = 0;
}
