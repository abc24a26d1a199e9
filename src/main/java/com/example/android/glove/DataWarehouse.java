package com.example.android.glove;

import Jama.Quaternion;

public class DataWarehouse {
    private static DataWarehouse Instance;

    public SensorNode singleSensorNode = new SensorNode(0);

    public SensorNode[] SensorNodesRight = new SensorNode[Definition.SENSOR_COUNT];
    public SensorNode[] SensorNodesLeft = new SensorNode[Definition.SENSOR_COUNT];

    public static DataWarehouse GetSingleton() {
        if (Instance == null)
            Instance = new DataWarehouse();
        return Instance;
    }

    private DataWarehouse() {
        for (int i = 0; i < Definition.SENSOR_COUNT; i++) {
            SensorNodesRight[i] = new SensorNode(i);
            SensorNodesLeft[i] = new SensorNode(i);
        }
    }

    public boolean AddNewQuat(int index, int id, float[] quat) {
        SensorNode[] SensorNodes = null;
        if (index == 0) {
            SensorNodes = SensorNodesRight;
        } else if (index == 1) {
            SensorNodes = SensorNodesLeft;
        } else {
            SensorNodes = null;
        }

        if (SensorNodes == null) { // only have one single sensor node
            singleSensorNode.AddNewQuat(quat);
        } else if (id < SensorNodes.length) { // the sensornode id is within
            // range
            SensorNodes[id].AddNewQuat(quat);
        } else {
            // the sensornode id is outside range
            return false;
        }

        return true;
    }

    public boolean AddNewQuat(int index, int id, Quaternion quat) {
        SensorNode[] SensorNodes = null;
        if (index == 0) {
            SensorNodes = SensorNodesRight;
        } else if (index == 1) {
            SensorNodes = SensorNodesLeft;
        } else {
            SensorNodes = null;
        }

        if (SensorNodes == null) { // only have one single sensor node
            singleSensorNode.AddNewQuat(quat);
        } else if (id < SensorNodes.length) { // the sensornode id is within
            // range
            SensorNodes[id].AddNewQuat(quat);
        } else {
            // the sensornode id is outside range
            return false;
        }

        return true;
    }

    public boolean AddNewAcc(int index, int id, float[] value) {
        SensorNode[] SensorNodes = null;
        if (index == 0) {
            SensorNodes = SensorNodesRight;
        } else if (index == 1) {
            SensorNodes = SensorNodesLeft;
        } else {
            SensorNodes = null;
        }

        if (SensorNodes == null) { // only have one single sensor node
            singleSensorNode.AddNewAcc(value);
        } else if (id < SensorNodes.length) { // the sensornode id is within
            // range
            SensorNodes[id].AddNewAcc(value);
        } else {
            // the sensornode id is outside range
            return false;
        }

        return true;
    }

    public boolean AddNewGyro(int index, int id, float[] value) {
        SensorNode[] SensorNodes = null;
        if (index == 0) {
            SensorNodes = SensorNodesRight;
        } else if (index == 1) {
            SensorNodes = SensorNodesLeft;
        } else {
            SensorNodes = null;
        }

        if (SensorNodes == null) { // only have one single sensor node
            singleSensorNode.AddNewGyro(value);
        } else if (id < SensorNodes.length) { // the sensornode id is within
            // range
            SensorNodes[id].AddNewGyro(value);
        } else {
            // the sensornode id is outside range
            return false;
        }

        return true;
    }

    public boolean addNewMag(int index, int id, float[] value) {
        SensorNode[] SensorNodes = null;
        if (index == 0) {
            SensorNodes = SensorNodesRight;
        } else if (index == 1) {
            SensorNodes = SensorNodesLeft;
        } else {
            SensorNodes = null;
        }

        if (SensorNodes == null) { // only have one single sensor node
            singleSensorNode.AddNewMag(value);
        } else if (id < SensorNodes.length) { // the sensornode id is within
            // range
            SensorNodes[id].AddNewMag(value);
        } else {
            // the sensornode id is outside range
            return false;
        }

        return true;
    }

    public Quaternion GetCurrentQ(HandType hand, NodeType node) {
        int index = hand.ordinal();
        SensorNode[] SensorNodes = null;
        if (index == 0) {
            SensorNodes = SensorNodesRight;
        } else if (index == 1) {
            SensorNodes = SensorNodesLeft;
        } else {
            SensorNodes = null;
        }

        if (SensorNodes == null) { // only have one single sensor node
            return singleSensorNode.getCurrent_Quat();
        } else {
            return SensorNodes[node.ordinal()].getCurrent_Quat();
        }
    }

    public SensorNodeUnion GetCurrentNodes(HandType t) {
        SensorNode[] sn;
        if (t == HandType.Right) {
            sn = SensorNodesRight;
        } else {
            sn = SensorNodesLeft;
        }
        //TODO check any calibrated data exists or not to avoid null point
        Quaternion[] qs = new Quaternion[Definition.SENSOR_COUNT];
        for (int i = 0; i < qs.length; i++) {
            qs[i] = sn[i].getCurrent_Quat();
        }

        return new SensorNodeUnion(t, Definition.MODEL, qs);

    }

    /**
     * Drops the accelerometer, gyroscope and magnetometer samples of every node.
     */
    public void ClearRaw() {
        for (int i = 0; i < Definition.SENSOR_COUNT; i++) {
            ClearRaw(SensorNodesRight[i]);
            ClearRaw(SensorNodesLeft[i]);
        }
        ClearRaw(singleSensorNode);
    }

    private static void ClearRaw(SensorNode node) {
        node.acc_x_q.clear();
        node.acc_y_q.clear();
        node.acc_z_q.clear();
        node.gyro_x_q.clear();
        node.gyro_y_q.clear();
        node.gyro_z_q.clear();
        node.mag_x_q.clear();
        node.mag_y_q.clear();
        node.mag_z_q.clear();
    }

}
