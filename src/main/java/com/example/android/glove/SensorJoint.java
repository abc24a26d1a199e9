/*
 * Holds one joint's initial and current orientation quaternions and derives inverses, Euler angles
 * and directions from them. The setters that take a Quaternion copy it into the existing field
 * objects. setIniQU() with no arguments instead replaces iniQU with whatever the rotator returns.
 * The getters whose names end in T return inverses.
 */
package com.example.android.glove;

import Jama.Quaternion;
import Jama.Vector3;

public class SensorJoint {
    private SensorJointType sensorJointType;

    private int styleNo;
    /**
     * Set only by setIniQ(Quaternion); the float overload leaves it unchanged.
     */
    private boolean isInit = false;
    /**
     * Starts as the identity rotation (w = 1, vector part zero).
     */
    private Quaternion iniQ = new Quaternion(0, 0, 0, 1);
    private Quaternion iniQ2 = new Quaternion(0, 0, 0, 1);
    private Quaternion iniQU = new Quaternion(0, 0, 0, 1);

    private Quaternion thisQ = new Quaternion(0, 0, 0, 1);
    private Quaternion thisQU = new Quaternion(0, 0, 0, 1);

    public ModelJoint rotator;

    public SensorJointType getJointType() {
        return sensorJointType;
    }

    public void setJointType(SensorJointType value) {
        sensorJointType = value;
    }

    public int getStyleNo() {
        return styleNo;
    }

    public void setStyleNo(int value) {
        styleNo = value;
    }

    public Quaternion getIniQ() {
        return iniQ;
    }

    public void setIniQ(Quaternion value) {
        isInit = true;
        iniQ.set(value);
    }

    public Quaternion getIniQT() {
        return iniQ.Inv();
    }

    public Quaternion getIniQU() {
        return iniQU;
    }

    public void setIniQU(Quaternion value) {
        iniQU.set(value);
    }

    public Quaternion getIniQUT() {
        return iniQU.Inv();
    }

    public Quaternion getThisQ() {
        return thisQ;
    }

    public void setThisQ(Quaternion value) {
        thisQ.set(value);
    }

    public Quaternion getThisQT() {
        return thisQ.Inv();
    }

    public Quaternion getThisQU() {
        return thisQU;
    }

    public void setThisQU(Quaternion value) {
        thisQU.set(value);
    }

    public void setInitWQU() {
    }

    public Quaternion getThisQUT() {
        return thisQU.Inv();
    }

    /**
     * This constructor leaves the joint type unset, while the other leaves rotator null, and
     * setIniQU() needs a rotator.
     */
    public SensorJoint(int type, ModelJoint rotator) {
        styleNo = type;
        this.rotator = rotator;
    }

    public SensorJoint(SensorJointType _type) {
        sensorJointType = _type;
    }

    public Vector3 thisQEulerAngleOrig() {
        // Negating all four components describes the same rotation, so only the sign convention of
        // the input changes.
        return Helper.Quat2Euler(new Quaternion(-thisQ.x, -thisQ.y, -thisQ.z, -thisQ.w), false);
    }

    public Vector3 EulerAngle() {
        return Helper.Quat2Euler(getThisQU(), true);
    }

    public Vector3 getThisQNormalUp(Vector3 dir) {
        return Helper.ToDirection(thisQ, dir);
    }

    /**
     * Writes the components in place, unlike setIniQ(Quaternion), and does not mark the joint as
     * initialised.
     */
    public void setIniQ(float w, float x, float y, float z) {
        iniQ.w = w;
        iniQ.x = x;
        iniQ.y = y;
        iniQ.z = z;
    }

    public void setIniQ2(float w, float x, float y, float z) {
        iniQ2.w = w;
        iniQ2.x = x;
        iniQ2.y = y;
        iniQ2.z = z;
    }

    public void setIniQU() {
        iniQU = rotator.getRotation();
    }

    public void setThisQ(float w, float x, float y, float z) {
        this.thisQ.w = w;
        this.thisQ.x = x;
        this.thisQ.y = y;
        this.thisQ.z = z;
    }
}
