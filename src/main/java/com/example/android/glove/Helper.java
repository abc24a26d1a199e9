package com.example.android.glove;

import Jama.Quaternion;
import Jama.Vector3;

/**
 * Conversions shared by the glove classes.
 */
public class Helper {
    /**
     * Mounting offsets of the sensors, multiplied onto each reading (SensorNodeUnion.rotateNode).
     * The sensors of this glove sit aligned with the bones they are fixed to, so each is the
     * identity rotation.
     */
    public static final Quaternion deltaArm = new Quaternion();
    public static final Quaternion deltaFingerOdd = new Quaternion();
    public static final Quaternion deltaFingerEven = new Quaternion();
    public static final Quaternion deltaWrist = new Quaternion();

    /**
     * The left glove reports its palm as sensor 12 and its forearm as 13, the right glove the
     * other way round (12 tells a left glove, 13 a right one). This maps a left-glove id to the
     * right-hand order of NodeType; the other ids are the same on both gloves.
     */
    public static int leftMappedToRight(int sid) {
        if (sid == 12)
            return 13;
        if (sid == 13)
            return 12;
        return sid;
    }

    private static final byte[] CRC8_TABLE = new byte[256];

    static {
        // CRC-8, polynomial x^8 + x^2 + x + 1 (0x07), most significant bit first
        for (int i = 0; i < 256; i++) {
            int crc = i;
            for (int bit = 0; bit < 8; bit++)
                crc = (crc & 0x80) != 0 ? (crc << 1) ^ 0x07 : crc << 1;
            CRC8_TABLE[i] = (byte) crc;
        }
    }

    /**
     * CRC-8 (polynomial 0x07, initial value 0) of the first len bytes of data.
     */
    public static byte CRC8_Table(byte[] data, int len) {
        int crc = 0;
        for (int i = 0; i < len; i++)
            crc = CRC8_TABLE[(crc ^ data[i]) & 0xff] & 0xff;
        return (byte) crc;
    }

    /**
     * Euler angles of q: x the roll about x, y the pitch about y, z the yaw about z, applied z
     * first. In degrees when inDegrees is true, else in radians.
     */
    public static Vector3 Quat2Euler(Quaternion q, boolean inDegrees) {
        double roll = Math.atan2(2 * (q.w * q.x + q.y * q.z), 1 - 2 * (q.x * q.x + q.y * q.y));
        double sinPitch = Math.max(-1, Math.min(1, 2 * (q.w * q.y - q.z * q.x)));
        double pitch = Math.asin(sinPitch);
        double yaw = Math.atan2(2 * (q.w * q.z + q.x * q.y), 1 - 2 * (q.y * q.y + q.z * q.z));
        if (inDegrees) {
            roll = Math.toDegrees(roll);
            pitch = Math.toDegrees(pitch);
            yaw = Math.toDegrees(yaw);
        }
        return new Vector3((float) roll, (float) pitch, (float) yaw);
    }

    /**
     * The vector v turned by the rotation q: q * v * q^-1.
     */
    public static Vector3 ToDirection(Quaternion q, Vector3 v) {
        Quaternion r = q.mul(new Quaternion(v.x, v.y, v.z, 0)).mul(q.Inv());
        return new Vector3(r.x, r.y, r.z);
    }

    public static double[] toPrimitive(Double[] array) {
        double[] result = new double[array.length];
        for (int i = 0; i < array.length; i++)
            result[i] = array[i];
        return result;
    }

    /**
     * The four bytes of f, least significant first, as the glove's flash expects them.
     */
    public static byte[] float2ByteArray(float f) {
        int bits = Float.floatToIntBits(f);
        return new byte[]{(byte) bits, (byte) (bits >> 8), (byte) (bits >> 16), (byte) (bits >> 24)};
    }
}
