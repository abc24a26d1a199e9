/*
 * Holds the latest readings of one glove sensor and buffers a history of each axis. Callers push
 * accelerometer, gyroscope, magnetometer and orientation samples through the AddNew methods. Each
 * method updates the current value, except the magnetometer one, which keeps none. When the node
 * was built with queues, each method also appends the components to per-axis bounded queues, which
 * drop their oldest entry once 1000 are held. Getters expose the current values, and consumers
 * read the public queues directly.
 */
package com.example.android.glove;

import Jama.Quaternion;

import java.util.Collection;
import java.util.concurrent.ArrayBlockingQueue;

public class SensorNode
{
    private AlgorithmType algorithmType;
    private int SensorID;

    private AcceleratorData current_Acc;
    private GyroscopeData current_gyro;

    /**
     * Updated in place by AddNewQuat, but replaced by another object through setCurrent_Quat;
     * toString prints it as w|x|y|z.
     */
    private Quaternion Current_Quat;

    private NodeType type;
    /**
     * Per-component histories, each capped at 1000 entries. They stay null when the two-argument
     * constructor gets false, which is why each AddNew method checks for null before offering.
     */
    public SafeArrayBlockingQueue<Float> acc_x_q,acc_y_q,acc_z_q;
    public SafeArrayBlockingQueue<Float> gyro_x_q,gyro_y_q,gyro_z_q;
    public SafeArrayBlockingQueue<Float> mag_x_q,mag_y_q,mag_z_q;
    public SafeArrayBlockingQueue<Float> quat_x,quat_y,quat_z,quat_w;

    public SensorNode(int sensorID)
    {
        SensorID = sensorID;
        // sensorID doubles as the index into NodeType's constants, so a value below 0 or at least
        // the constant count throws ArrayIndexOutOfBoundsException.
        this.type = NodeType.values()[sensorID];

        Current_Quat = new Quaternion();
        current_Acc = new AcceleratorData();
        current_gyro = new GyroscopeData();

        acc_x_q = new SafeArrayBlockingQueue<Float>(1000);
        acc_y_q = new SafeArrayBlockingQueue<Float>(1000);
        acc_z_q = new SafeArrayBlockingQueue<Float>(1000);

        gyro_x_q = new SafeArrayBlockingQueue<Float>(1000);
        gyro_y_q = new SafeArrayBlockingQueue<Float>(1000);
        gyro_z_q = new SafeArrayBlockingQueue<Float>(1000);

        mag_x_q = new SafeArrayBlockingQueue<Float>(1000);
        mag_y_q = new SafeArrayBlockingQueue<Float>(1000);
        mag_z_q = new SafeArrayBlockingQueue<Float>(1000);

        quat_w = new SafeArrayBlockingQueue<Float>(1000);
        quat_x = new SafeArrayBlockingQueue<Float>(1000);
        quat_y = new SafeArrayBlockingQueue<Float>(1000);
        quat_z = new SafeArrayBlockingQueue<Float>(1000);
    }
    /**
     * With hasQueue false only the ID, type and quaternion are set. The queues stay null, and
     * current_Acc and current_gyro stay null until the first AddNewAcc or AddNewGyro, so their
     * getters return null before then.
     */
    public SensorNode(int sensorID, boolean hasQueue)
    {
        if(hasQueue)
        {
            SensorID = sensorID;
            this.type = NodeType.values()[sensorID];

            Current_Quat = new Quaternion();

            acc_x_q = new SafeArrayBlockingQueue<Float>(1000);
            acc_y_q = new SafeArrayBlockingQueue<Float>(1000);
            acc_z_q = new SafeArrayBlockingQueue<Float>(1000);

            gyro_x_q = new SafeArrayBlockingQueue<Float>(1000);
            gyro_y_q = new SafeArrayBlockingQueue<Float>(1000);
            gyro_z_q = new SafeArrayBlockingQueue<Float>(1000);

            mag_x_q = new SafeArrayBlockingQueue<Float>(1000);
            mag_y_q = new SafeArrayBlockingQueue<Float>(1000);
            mag_z_q = new SafeArrayBlockingQueue<Float>(1000);

            quat_w = new SafeArrayBlockingQueue<Float>(1000);
            quat_x = new SafeArrayBlockingQueue<Float>(1000);
            quat_y = new SafeArrayBlockingQueue<Float>(1000);
            quat_z = new SafeArrayBlockingQueue<Float>(1000);
        }
        else
        {
            Current_Quat = new Quaternion();
            SensorID = sensorID;
            this.type = NodeType.values()[sensorID];
        }
    }

    /**
     * Expects w, x, y, z in that order. An array of fewer than four values changes nothing, and
     * values past index 3 are ignored.
     */
    public void AddNewQuat(float[] data)
    {
        if(data.length>3)
        {
            this.Current_Quat.w = data[0];
            this.Current_Quat.x = data[1];
            this.Current_Quat.y = data[2];
            this.Current_Quat.z = data[3];
        }
        if(quat_x!=null && data.length>3)
        {
            quat_w.offer(data[0]);
            quat_x.offer(data[1]);
            quat_y.offer(data[2]);
            quat_z.offer(data[3]);
        }
    }


    // value.length == 3
    public void AddNewAcc(float[] value)
    {
        // A new object is made per sample rather than changing the old one, so a reference taken
        // earlier from getCurrent_Acc keeps the earlier reading.
        current_Acc = new AcceleratorData(value[0], value[1], value[2]);

        if(acc_x_q!=null)
        {
            acc_x_q.offer(value[0]);
            acc_y_q.offer(value[1]);
            acc_z_q.offer(value[2]);
        }
    }
    // value.length == 3
    public void AddNewGyro(float[] value)
    {
        // GyroscopeData takes (x, z, y), so value[1] is passed last to land in y, as in the queues.
        current_gyro = new GyroscopeData(value[0], value[2], value[1]);

        if(gyro_x_q!=null)
        {
            gyro_x_q.offer(value[0]);
            gyro_y_q.offer(value[1]);
            gyro_z_q.offer(value[2]);
        }
    }
    // value.length == 3
    public void AddNewMag(float[] value)
    {
        // Only buffered: no current magnetometer value is kept, so without queues the sample is
        // discarded.
        if(mag_x_q!=null)
        {
            mag_x_q.offer(value[0]);
            mag_y_q.offer(value[1]);
            mag_z_q.offer(value[2]);
        }
    }

    /**
     * Writes data into the existing Current_Quat through set rather than replacing the reference,
     * then queues w, x, y, z.
     */
    public void AddNewQuat(Quaternion data)
    {
        this.Current_Quat.set(data);
        if(quat_x!=null)
        {
            quat_w.offer(data.w);
            quat_x.offer(data.x);
            quat_y.offer(data.y);
            quat_z.offer(data.z);
        }
    }

    public GyroscopeData getCurrent_gyro() {
        return current_gyro;
    }

    public AcceleratorData getCurrent_Acc() {
        return current_Acc;
    }


    /**
     * Clears only the queue passed in; nothing else on the node changes.
     */
    public void removeAll(SafeArrayBlockingQueue arrayBlockingQueue)
    {
        arrayBlockingQueue.clear();
    }

    public int getSensorID() {
        return SensorID;
    }

    public NodeType getType() {
        return type;
    }


    public class GyroscopeData
    {
        public float x, z, y;

        // second argument goes to z, third to y
        public GyroscopeData(float x, float z, float y)
        {
            this.x = x;
            this.z = z;
            this.y = y;
        }

        public GyroscopeData()
        {}
    }
    public class AcceleratorData
    {
        public float x, y, z;

        public AcceleratorData(float x, float y, float z)
        {
            this.x = x;
            this.y = y;
            this.z = z;

        }

        public AcceleratorData()
        {

        }
    }

    public NodeState getNodeState() {
        return state;
    }

    public void setNodeState(NodeState state) {
        this.state = state;
    }

    public AlgorithmType getAlgorithmType() {
        return algorithmType;
    }

    public void setAlgorithmType(AlgorithmType algorithmType) {
        this.algorithmType = algorithmType;
    }

    private NodeState state;

    // Bounded queue that drops its oldest element instead of rejecting new ones when full
    public class SafeArrayBlockingQueue<T> extends ArrayBlockingQueue<T>
    {


        public SafeArrayBlockingQueue(int capacity) {
            super(capacity);
        }

        public SafeArrayBlockingQueue(int capacity, boolean fair, Collection<? extends T> c) {
            super(capacity, fair, c);
        }

        public SafeArrayBlockingQueue(int capacity, boolean fair) {
            super(capacity, fair);
        }

        /**
         * When full, the head (oldest) element is polled first so the new value fits. For example,
         * the 1001st offer to a 1000-capacity queue drops the first value, then returns the result
         * of the super call.
         */
        @Override
        public boolean offer(T t)
        {
            if (this.remainingCapacity() == 0)
                this.poll();
            return super.offer(t);
        }

        @Override
        public T peek()
        {
            return super.peek();
        }

    }


    /**
     * Read and written only through its accessors here; defaults to false.
     */
    private boolean isCaliValid;

    public boolean isCaliValid() {
        return isCaliValid;
    }

    public void setCaliValid(boolean caliValid) {
        isCaliValid = caliValid;
    }


    /**
     * Returns cpy() of the stored quaternion rather than the field, whereas setCurrent_Quat stores
     * the passed reference as is.
     */
    public Quaternion getCurrent_Quat() {
        return Current_Quat.cpy();
    }

    public void setCurrent_Quat(Quaternion Current_Quat){
        this.Current_Quat = Current_Quat;
    }

    @Override
    public String toString() {
        // Prints w|x|y|z in brackets, e.g. [1.0|0.0|0.0|0.0].
        return "["+Current_Quat.w + "|" + Current_Quat.x + "|" + Current_Quat.y + "|" + Current_Quat.z+"]";
    }
}
