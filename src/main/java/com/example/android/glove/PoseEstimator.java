/*
 * Turns live glove sensor data into gesture events through a native library that is loaded when
 * the class initializes. Calling setEnable(false), which the private constructor does, starts a
 * background thread. That thread waits for the first Bluetooth port to report a hand type, then
 * about every 10 ms fetches the current nodes from DataWarehouse, converts them to joints with
 * SensorJointCalculator and hands them to UpdateData. UpdateData packs each joint's four
 * quaternions into floats for cppUpdateData and passes the returned gesture ordinal to FireResult,
 * which queues it under a fair lock until getLatestGesture2fire drains it.
 */
package com.example.android.glove;

import Jama.Quaternion;
import Jama.Vector3;

import android.util.Log;

import java.util.LinkedList;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Pose estimator and gesture classification
 */
public class PoseEstimator {
    private static int DYNAMIC_DURATION = 10;
    private static double STATIC_THRESH = 0.006;
    private static int STATIC_COUNT_THRESH = 10;
    private static int MOVING_COUNT_THRESH = 10;
    private static double BEND_FIST_THRESH = -60;
    private static double BEND_AIM_THRESH = -30;
    private static double BEND_STRAIGHT_THRESH = -30;
    private static double DYNAMIC_HOR_GESTURE_THRESH = 0.9;
    private static double DYNAMIC_VER_GESTURE_THRESH = 0.8;
    private static double STATIC_GESTURE_THRESH = 0.5;
    private static double AMR_UP_THRESH = -0.5;

    static {
        // Must succeed before cppUpdateData can be called; a load failure surfaces as
        // UnsatisfiedLinkError during class initialization.
        System.loadLibrary("native-lib");
    }

    /**
     * Holds nine actions, in ActionState order up to shotDual, each made of two rows of nine servo
     * values; the constructor rewrites every row from offsets into absolute positions.
     */
    class ServoAction{
        int SERVO_WAIST_MIN_POS = 10;
        int SERVO_WAIST_MID_POS = 24;
        int SERVO_WAIST_MAX_POS = 38;
        int LEFT_HAND_SERVO_MIN_POS = 8;
        int LEFT_HAND_SERVO_MID_POS = 17;
        int LEFT_HAND_SERVO_MAX_POS = 26;
        int RIGHT_HAND_SERVO_MIN_POS = 22;
        int RIGHT_HAND_SERVO_MID_POS = 31;
        int RIGHT_HAND_SERVO_MAX_POS = 40;

        int MIN_SERVO_POS = 8;
        int MID_SERVO_POS = 24;
        int MAX_SERVO_POS = 40;

        private int[][] straightPunch = {{-16,-12,2,-9,-5,-7,14,-4,0},{6,-16,-16,9,-5,16,14,-4,0}};
        private int[][] guard = {{40,8,23,8,15,24,26,23,23},{40,8,23,23,40,24,26,8,23}};
        private int[][] sliceL ={{27,32,37,24,20,38,35,26,18},{18,32,18,24,20,18,35,18,18}};
        private int[][] sliceR = {{40,8,23,8,15,24,26,23,23},{40,8,23,23,40,24,26,8,23}};
        private int[][] sweepL = {{27,32,37,24,20,38,35,26,18},{18,32,18,24,20,18,35,18,18}};
        private int[][] sweepR = {{40,8,23,8,15,24,26,23,23},{40,8,23,23,40,24,26,8,23}};
        private int[][] shotL ={{27,32,37,24,20,38,35,26,18},{18,32,18,24,20,18,35,18,18}};
        private int[][] shotR = {{40,8,23,8,15,24,26,23,23},{40,8,23,23,40,24,26,8,23}};
        private int[][] shotDual = {{40,8,23,8,15,24,26,23,23},{40,8,23,23,40,24,26,8,23}};
        /**
         * Each element is the same array object held by the named field, so the constructor's row
         * replacements show through both.
         */
        public int[][][] actions = {straightPunch, guard, sliceL, sliceR, sweepL, sweepR, shotL, shotR, shotDual};

        public ServoAction(){
            // shift every action's offsets to servo positions
            for(int ii =0; ii<9; ii++)
                for(int jj =0; jj<2; jj++)
                actions[ii][jj] = mapMinMax(actions[ii][jj]);
        }

        /**
         * Channels 3 and 7 are scaled by 9/16 onto the right and left hand mid points, channel 8
         * is scaled by 14/16 onto the waist mid point, and the rest are shifted by 24. Integer
         * division truncates toward zero: in straightPunch row 0, -16 becomes 8, -9 becomes
         * 31-5=26, -4 becomes 17-2=15 and 0 becomes 24.
         */
        public int[] mapMinMax(int[] in) {
            int ret[] = {in[0]+MID_SERVO_POS,
                    in[1]+MID_SERVO_POS,
                    in[2]+MID_SERVO_POS,
                    in[3]*9/16+RIGHT_HAND_SERVO_MID_POS,
                    in[4]+MID_SERVO_POS,
                    in[5]+MID_SERVO_POS,
                    in[6]+MID_SERVO_POS,
                    in[7]*9/16+LEFT_HAND_SERVO_MID_POS,
                    in[8]*14/16+SERVO_WAIST_MID_POS};
            return ret;
        }
    }
    private ServoAction servoAction = new ServoAction();
    private static PoseEstimator singleton;
    private boolean IsEnable;
    private int static_count = 0, moving_count = 0, gap_count = 0, count = 0;
    private ActionState lastAction = ActionState.noAction;
    /**
     * Fair lock guarding gesture2fire between the polling thread that fills it and the callers
     * that drain it.
     */
    private final Lock _mutex = new ReentrantLock(true);

    private DataTransferer dt = DataTransferer.GetSingleton();
    private DataWarehouse dh = DataWarehouse.GetSingleton();
    private SensorJointCalculator sjc = SensorJointCalculator.getSingleton();
    private ArrayBlockingQueue<Vector3> q_m = new ArrayBlockingQueue<Vector3>(DYNAMIC_DURATION);
    private LinkedList<SensorJointUnion> slideWin = new LinkedList<>();
    private LinkedList<HandMove> moveSlidWin = new LinkedList<>();
    private GestureState s_state = GestureState.Static, d_state = GestureState.Moving;

    private Gesture last_static_gesture = Gesture.NotGesture;
    private HandMove last_static_move = HandMove.noMove;
    private HandPose last_hand_pose = HandPose.noPose;
    private Gesture last_fired_gesture = Gesture.NotGesture;

    private enum ActionState{
        straightPunch, guard, sliceL,sliceR, sweepL, sweepR, shotL, shotR, shotDual, noAction
    }
    public enum Gesture {
        Aim, AimGuard, Guard, Palm, AimDownUp, AimRotate,
        SliceR,SliceL,SweepR,SweepL,
        NotGesture,
        AimVerticle, AimHorizen, FistVerticle,FistHorizen,PalmVerticle,PalmHorizen
    }
    public enum GestureState{
        Static, Moving, Cooling
    }
    public enum HandMove{l2r, r2l, up, down, n2f,f2n, noMove}
    public enum HandPose{verticle, horizen, handThumbUp, noPose}

    private LinkedList<Gesture> gesture2fire;

    private Vector3 sum_m = new Vector3(),
                    center_m = new Vector3(),
                    last_pos = new Vector3();

    private  PoseEstimator(){
        setEnable(false);
        gesture2fire = new LinkedList<Gesture>();
    }
    /**
     * Created lazily on the first call; constructing it also starts the polling thread through
     * setEnable(false).
     */
    public static PoseEstimator GetSingleton(){
        if (singleton == null) {
            singleton = new PoseEstimator();
        }
        return singleton;
    }
    public void FireResult(Gesture g){
        // NotGesture means nothing was detected, so it is neither queued nor recorded as the last
        // fired gesture.
        if(g == Gesture.NotGesture)
            return;
        Log.i("gesture",""+g.name());

        _mutex.lock();
        gesture2fire.addLast(g);
        // Keeps only the five newest gestures, so a slow consumer loses the oldest ones.
        while (gesture2fire.size() > 5)
            gesture2fire.removeFirst();
        _mutex.unlock();
        last_fired_gesture = g;
    }
    /**
     * Returns the queued gestures oldest first and empties the queue, so each gesture reaches only
     * one caller.
     */
    public Gesture[] getLatestGesture2fire() {
        _mutex.lock();
        Gesture[] latestGestures = gesture2fire.toArray(new Gesture[gesture2fire.size()]);
        gesture2fire.clear();
        _mutex.unlock();
        return latestGestures;
    }

    /**
     * copy a quaternion as w, x, y, z into a float array, starting at offset
     */
    private void quat2floatArray(Quaternion q, float[] dest, int offset){
        dest[offset + 0] = q.w;
        dest[offset + 1] = q.x;
        dest[offset + 2] = q.y;
        dest[offset + 3] = q.z;
    }
    public void UpdateData(SensorJointUnion s){
        // copy quaternions from sensor joint union to an array of float
        float[][] values = new float[Definition.JOINT_COUNT][16];
        // For each joint, slots 0-3 hold getIniQ, 4-7 getIniQU, 8-11 getThisQ and 12-15 getThisQU,
        // each as w, x, y, z.
        for(int ii = 0; ii<Definition.JOINT_COUNT; ii++){
            quat2floatArray(s.sensorJoints[ii].getIniQ(), values[ii], 0);
            quat2floatArray(s.sensorJoints[ii].getIniQU(), values[ii], 4);

            quat2floatArray(s.sensorJoints[ii].getThisQ(), values[ii], 8);
            quat2floatArray(s.sensorJoints[ii].getThisQU(), values[ii], 12);
        }
        // send  to  cpp: update data
        int[] result  = cppUpdateData(s.getHandType().ordinal(),values, Definition.JOINT_COUNT, 16);
        // result[0] is used as a Gesture ordinal; a value outside the enum's range throws.
        FireResult(Gesture.values()[result[0]]);

    }

    /**
     * Subtracts 360 once from angles above 180, so 270 becomes -90 and 540 becomes 180; values of
     * 180 and below pass unchanged.
     */
    private double Normailize(double angle){
        return angle > 180? angle - 360.0 : angle;
    }

    public boolean isEnable() {
        return IsEnable;
    }
    /**
     * Only false starts the polling thread, and each such call starts another one; the thread
     * never reads IsEnable and loops forever.
     */
    public void setEnable(boolean enable) {
        IsEnable = enable;
        if(!IsEnable){

            new Thread(new Runnable() {
                @Override
                public void run() {
                    while(true)
                        try {
                            // Waits in 100 ms steps until the first port slot is filled, and waits
                            // again while its hand type is still undetermined.
                            while (PoseEstimator.this.dt.getBt_list()[0] == null) {
                                TimeUnit.MILLISECONDS.sleep(100);
                            }
                            HandType t = PoseEstimator.this.dt.getBt_list()[0].getHandType();
                            if(t == HandType.Undetermined){
                                TimeUnit.MILLISECONDS.sleep(100);
                                continue;
                            }
                            // This 10 ms pause caps updates at roughly 100 per second.
                            TimeUnit.MILLISECONDS.sleep(10);
                            SensorNodeUnion snu = PoseEstimator.this.dh.GetCurrentNodes(t);
                            PoseEstimator.this.sjc.setCurrentJoints(t, snu);
                            SensorJointUnion sju = PoseEstimator.this.sjc.getSensorJointsUnion(t);
                            PoseEstimator.this.UpdateData(sju);
                        } catch (InterruptedException e) {
                            // An interrupt is only printed; the surrounding loop keeps running.
                            e.printStackTrace();
                        }
                }
            }).start();
        }
    }

    /**
     * Native gesture step: takes the hand type ordinal, the joint-by-16 float table and its two
     * dimensions, and returns an array whose first element is a Gesture ordinal.
     */
    public static native int[] cppUpdateData(int handType, float[][] values, int d1, int d2);
}
