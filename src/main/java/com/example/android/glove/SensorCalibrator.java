/*
 * Fits an ellipsoid to each glove sensor node's magnetometer samples and writes the fitted ranges
 * and axes to the device's flash over a port. StartCalibrate clears the raw data, allocates
 * caliData and sends the start-calibration and erase-flash commands. EndCalibrate then starts a
 * worker thread that downsamples each node's queues, fits the ellipsoids and sends the results.
 * The results go out either with a fixed delay between nodes or by waiting for per-node
 * acknowledgements delivered through SetCaliResult. StartCalibrate must run before EndCalibrate,
 * because the worker writes into the array that StartCalibrate allocates.
 */
package com.example.android.glove;

import Jama.Matrix;

import com.example.android.common.logger.Log;
import com.example.android.glovecore.Ellipsoid;
import com.example.android.glovecore.EllipsoidCalculator;

public class SensorCalibrator {
    /**
     * Undetermined is the state every node is reset to at the start of a run, and only Success
     * ends the wait for a node in SendCaliDataWithResponse.
     */
    public static enum CaliResult { Fail, Success, Wrong, Undetermined };

    private DataWarehouse dwh;

    private Ellipsoid[] caliData;
    private CalibrateThread cthread;
    public interface CaliCallBack { void caliCallBack(); }
    /**
     * Caps how many times one node's packet is sent in response mode.
     */
    private final int MAX_TRY = 5;
    /**
     * Milliseconds: the pause between nodes in plain mode, and the resend interval in response
     * mode.
     */
    private final int TIMEOUT = 300;
    /**
     * One entry per node, sized SENSOR_COUNT in the constructor and written from outside through
     * SetCaliResult.
     */
    private CaliResult[] caliResult;

    /**
     * Clears acknowledgements left from an earlier run so they cannot count as confirmations for
     * the new one.
     */
    private void ResetCaliResult() {
        if (caliResult != null) {
            for (int i = 0; i < caliResult.length; ++i) {
                caliResult[i] = CaliResult.Undetermined;
            }
        }
    }

    public synchronized void StartCalibrate(int portIdx) {
        dwh.ClearRaw();
        caliData = new Ellipsoid[Definition.SENSOR_COUNT];
        HostCommander.sendStartCali(portIdx);
        HostCommander.eraseFlash(portIdx);
    }

    /**
     * All three callbacks run on the worker thread: cal_end_cb after fitting, then either
     * send_end_cb or, in response mode on failure, fail_cb.
     */
    public void EndCalibrate(CaliCallBack cal_end_cb, CaliCallBack send_end_cb, CaliCallBack fail_cb,
                                int portIdx, boolean useResponseMode) {
        if (cthread != null) {
            cthread.cancel();
            cthread = null;
        }
        cthread = new CalibrateThread(cal_end_cb, send_end_cb, fail_cb, portIdx, useResponseMode);
        cthread.start();
    }

    public void SetCaliResult(int nodeIdx, CaliResult res) {
        // Indices outside the node range are ignored rather than throwing.
        if (nodeIdx >= 0 && nodeIdx < caliResult.length) {
            caliResult[nodeIdx] = res;
        }
    }

    private class CalibrateThread extends Thread {
        private CaliCallBack cal_end_cb;
        private CaliCallBack send_end_cb;
        private CaliCallBack fail_cb;
        private boolean useFeedback;
        private int port_index;

        public CalibrateThread(CaliCallBack calCallBack, CaliCallBack sendCallBack, CaliCallBack fail_cb,
                               int portIdx, boolean useFeedback) {
            cal_end_cb = calCallBack;
            send_end_cb = sendCallBack;
            port_index = portIdx;
            this.useFeedback = useFeedback;
            this.fail_cb = fail_cb;
        }

        @Override
        public void run() {
            ResetCaliResult();
            HostCommander.sendStopData(port_index);
            HandType ht = DataTransferer.GetSingleton().getPort(port_index).handType;
            SensorNode[] snodes;

            // Any hand type other than Left uses the right-hand node set.
            if (ht == HandType.Left) snodes = dwh.SensorNodesLeft;
            else                     snodes = dwh.SensorNodesRight;

            for (int i = 0; i < Definition.SENSOR_COUNT; i++) {
                caliData[i] = null;
                // A NotFound node is only logged; its queues are still read and fitted if they
                // hold enough samples.
                if (snodes[i].getNodeState() == NodeState.NotFound)
                    Log.i("Cali", " node" + i + " NotFound");
                // Any exception while processing this node is swallowed, which leaves caliData[i]
                // null, so the node is skipped when sending.
                try {
                    if (snodes != null) {
                        Float[] x = snodes[i].mag_x_q.toArray(new Float[snodes[i].mag_x_q.size()]);
                        Float[] y = snodes[i].mag_y_q.toArray(new Float[snodes[i].mag_y_q.size()]);
                        Float[] z = snodes[i].mag_z_q.toArray(new Float[snodes[i].mag_z_q.size()]);
                        // keep every fifth sample
                        Float[] x_filter = new Float[x.length / 5];
                        Float[] y_filter = new Float[y.length / 5];
                        Float[] z_filter = new Float[z.length / 5];
                        // With 260 samples, 52 are kept at indices 0, 5, …, 255; j*5 always stays
                        // below the length because x_filter.length is length/5.
                        for (int j = 0; j < x_filter.length; j++) {
                            x_filter[j] = x[j * 5];
                            y_filter[j] = y[j * 5];
                            z_filter[j] = z[j * 5];
                        }
                        Matrix m = Matrix.ColumnBuild(Helper.toPrimitive(floatArrayToDouble(x_filter)),
                                Helper.toPrimitive(floatArrayToDouble(y_filter)),
                                Helper.toPrimitive(floatArrayToDouble(z_filter)));
                        // At least 50 kept rows, that is at least 250 raw samples, are needed for
                        // a fit; with fewer, the node keeps a null entry.
                        if (m.getRowDimension() >= 50) {
                            caliData[i] = EllipsoidCalculator.ComputeEllipsoidIterate(3, m);
                            Log.i("cali", "ellipsoid fit done for #" + i);
                        }
                    }
                } catch (Exception ex) { }
            }
            // Fires once fitting has finished for every node, before anything is sent.
            cal_end_cb.caliCallBack();

            for (int i = 0; i < caliData.length; ++i) {
                if (caliData[i] != null) {
                    android.util.Log.i("cali", caliData[i].toString());
                }
            }

            // The stop-calibration command is sent on every path, whether sending succeeded or
            // failed.
            if (!useFeedback) {
                SendCaliData(port_index);
                HostCommander.sendStopCali(port_index);
                send_end_cb.caliCallBack();
            }
            else {
                if (SendCaliDataWithResponse(port_index)) {
                    HostCommander.sendStopCali(port_index);
                    send_end_cb.caliCallBack();
                } else {
                    HostCommander.sendStopCali(port_index);
                    fail_cb.caliCallBack();
                }
            }
        }

        public Double[] floatArrayToDouble(Float[] floats)
        {
            Double[] doubles = new Double[floats.length];
            for (int i = 0; i < floats.length; i++)
            {
                doubles[i] = new Double(floats[i]);
            }
            return doubles;
        }

        public void cancel() {

        }
    }

    /**
     * Builds a 63-byte packet: byte 0 is the node index, byte 1 is 0 and byte 2 is 60, the number
     * of payload bytes after it (15 floats × 4). Min/max pairs for x, y and z fill offsets 3–26.
     */
    private void SendDataNode(int idx, int ch) {
        byte[] data = new byte[63];
        data[0] = (byte) idx;
        data[1] = 0;
        data[2] = 60;
        System.arraycopy(Helper.float2ByteArray(caliData[idx].Min().x), 0, data, 3, 4);
        System.arraycopy(Helper.float2ByteArray(caliData[idx].Max().x), 0, data, 7, 4);
        System.arraycopy(Helper.float2ByteArray(caliData[idx].Min().y), 0, data, 11, 4);
        System.arraycopy(Helper.float2ByteArray(caliData[idx].Max().y), 0, data, 15, 4);
        System.arraycopy(Helper.float2ByteArray(caliData[idx].Min().z), 0, data, 19, 4);
        System.arraycopy(Helper.float2ByteArray(caliData[idx].Max().z), 0, data, 23, 4);
        // The 3×3 eigenvector matrix follows column by column, with rows 0–2 of column 0 first,
        // filling offsets 27–62.
        System.arraycopy(Helper.float2ByteArray((float) caliData[idx].EigenVector.get(0, 0)), 0, data, 27, 4);
        System.arraycopy(Helper.float2ByteArray((float) caliData[idx].EigenVector.get(1, 0)), 0, data, 31, 4);
        System.arraycopy(Helper.float2ByteArray((float) caliData[idx].EigenVector.get(2, 0)), 0, data, 35, 4);
        System.arraycopy(Helper.float2ByteArray((float) caliData[idx].EigenVector.get(0, 1)), 0, data, 39, 4);
        System.arraycopy(Helper.float2ByteArray((float) caliData[idx].EigenVector.get(1, 1)), 0, data, 43, 4);
        System.arraycopy(Helper.float2ByteArray((float) caliData[idx].EigenVector.get(2, 1)), 0, data, 47, 4);
        System.arraycopy(Helper.float2ByteArray((float) caliData[idx].EigenVector.get(0, 2)), 0, data, 51, 4);
        System.arraycopy(Helper.float2ByteArray((float) caliData[idx].EigenVector.get(1, 2)), 0, data, 55, 4);
        System.arraycopy(Helper.float2ByteArray((float) caliData[idx].EigenVector.get(2, 2)), 0, data, 59, 4);
        HostCommander.writeFlash(data, ch);
        Log.i("host cmd", "send cali result for #" + idx);
    }

    private void SendCaliData(int ch) {
        // An exception stops the sending of the remaining nodes and is only logged.
        try {
            for (int i = 0; i < Definition.SENSOR_COUNT; i++) {
                if (caliData[i] == null) continue;
                SendDataNode(i, ch);
                Thread.sleep(TIMEOUT);

            }
        } catch (Exception ex) {
            Log.e("calibration", ex.toString());
        }
    }

    //false if a node does not confirm its data within MAX_TRY sends, true otherwise
    private boolean SendCaliDataWithResponse(int ch) {
        try {
            for (int i = 0; i < Definition.SENSOR_COUNT; i++) {
                if (caliData[i] == null) {
                    Log.e("calibrate", "Node " + i + " has no calibration data");
                    continue;
                }
                // cnt counts the packets sent for this node, including this first one.
                int cnt = 1;
                SendDataNode(i, ch);
                long time = System.currentTimeMillis();
                Thread.sleep(TIMEOUT / 3);
                // Only Success ends the wait. A Fail or Wrong result keeps resending until MAX_TRY
                // sends have been made and the last one has waited its timeout.
                while (caliResult[i] != CaliResult.Success) {
                    // The poll runs every 60 ms and resends once 300 ms have passed since the last
                    // send. After the fifth send, waiting past 300 ms fails the run, so a silent
                    // node takes roughly 1.5 s before false is returned.
                    if (cnt >= MAX_TRY && System.currentTimeMillis() - time > TIMEOUT) {
                        Log.e("calibrate", "wait #" + i + " resp timeout");
                        return false;
                    }
                    if (System.currentTimeMillis() - time > TIMEOUT) {
                        SendDataNode(i, ch);
                        cnt++;
                        time = System.currentTimeMillis();
                    }
                    Thread.sleep(TIMEOUT / 5);
                }
                Log.i("calibrate", "Node " + i + caliResult[i].name());
            }
        } catch (Exception ex) {
            Log.e("calibrate ", ex.toString());
        }
        // An exception during sending is logged, and the method still returns true.
        return true;
    }

    private static SensorCalibrator Instance = null;

    /**
     * The instance is created lazily on the first call and reused afterwards.
     */
    public static SensorCalibrator GetSingleton() {
        if (Instance == null)
            Instance = new SensorCalibrator();
        return Instance;
    }

    private int _count = 0;

    private SensorCalibrator() {
        dwh = DataWarehouse.GetSingleton();
        caliResult = new CaliResult[Definition.SENSOR_COUNT];
    }

    public int GetDataCount() {
        return _count;
    }

    /**
     * Returns the live array, in which nodes without a fit hold null.
     */
    public Ellipsoid[] GetResult() {
        return caliData;
    }
}
