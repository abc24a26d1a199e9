/*
 * Wires the glove singletons together and exposes calls to connect, reset and read results.
 * Creating it initialises robot control, enables pose estimation and already runs InitBT once, so
 * Init only matters if that first attempt found no paired glove. Connect always returns true,
 * whether or not a port was opened.
 */
package com.example.android.glove;

import android.util.Log;

import com.example.android.belnoza.BelnozaControl;

public class GloveCtrl {

    private static GloveCtrl Singleton = null;
    private DataTransferer dt;
    private DataWarehouse dh;
    private SkeletonCalculator sc;
    private PoseEstimator pe;
    private SensorJointCalculator sjc;

    private GloveCtrl() {
        BelnozaControl.initRobot();
        dt = DataTransferer.GetSingleton();
        dh = DataWarehouse.GetSingleton();
        sc = SkeletonCalculator.GetSingleton();
        pe = PoseEstimator.GetSingleton();
        sjc = SensorJointCalculator.getSingleton();
        pe.setEnable(true);
        dt.InitBT();
    }

    public static GloveCtrl GetSingleton() {
        if (Singleton == null)
            Singleton = new GloveCtrl();
        return Singleton;
    }

    public boolean Init() {
        return dt.InitBT();
    }

    public boolean Connect() {
        dt.OpenPort();
        return true;
    }

    public boolean Connect(HandType handType){
        dt.OpenPort(handType);
        return true;
    }

    /**
     * Resets the skeleton calculator, then rebases the sensor joints on the current quaternions of
     * the hand in slot 0, but only after a packet has moved that port away from Undetermined.
     */
    public void Reset() {
        sc.Reset();
        if(dt.getBt_list()[0]!=null){
            HandType t = dt.getBt_list()[0].getHandType();
            if(t != HandType.Undetermined) {
                SensorNodeUnion snu = dh.GetCurrentNodes(t);
                sjc.resetJoints(t, snu);
                Log.i("gesture", "sensor joints reset");
            }
        }
    }

    public double[] GetCurrentAngle() {
        return sc.GetCurrentAngle();
    }

    public PoseEstimator.Gesture[] latestGestures(){
        return pe.getLatestGesture2fire();
    }
}
