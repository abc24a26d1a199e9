/*
 * Gives the app one shared entry point to the glove: connect, disconnect, reset, status and
 * gesture queries go to the GloveCtrl, DataTransferer and BTPort singletons, and calibration runs
 * on a background thread. A calibration registers MagDataHandler as a data listener and starts
 * calibration for each open port. It then waits fifteen seconds while data is collected, and ends
 * calibration for each open port with the caller's three callbacks. The isRunning flag is shared
 * by the calling thread and the calibration thread, and it turns away overlapping calibrations.
 */
package com.example.android.glovecontrol;

import com.example.android.glove.BTPort;
import com.example.android.glove.DataReceivedListener;
import com.example.android.glove.DataTransferer;
import com.example.android.glove.GloveCtrl;
import com.example.android.glove.MagDataHandler;
import com.example.android.glove.PoseEstimator;
import com.example.android.glove.SensorCalibrator;

import java.util.concurrent.TimeUnit;

public class GloveController {
    /**
     * Created when the class loads, so getInstance never returns null and every caller shares one
     * GloveController.
     */
    private static GloveController instance = new GloveController();

    private GloveCtrl gc = GloveCtrl.GetSingleton();
    private DataTransferer dt = DataTransferer.GetSingleton();
    private SensorCalibrator sensorCalibrator = SensorCalibrator.GetSingleton();

    /**
     * Volatile so that the calling thread sees the calibration thread reset this flag to false.
     */
    private volatile Boolean isRunning = false;

    private GloveController(){

    }

    public static GloveController getInstance(){
        return instance;
    }

    public void connectGlove(){
        dt.OpenPort();
    }

    public int getGloveStatus(){
        return BTPort._state;
    }

    public void disconnectGlove(){
        dt.ClosePort();
    }

    public void resetGlove(){
        gc.Reset();
    }

    public void doCalibrate(final SensorCalibrator.CaliCallBack cal_end_cb,
                             final SensorCalibrator.CaliCallBack send_end_cb,
                             final SensorCalibrator.CaliCallBack fail_end_cb){
        // Ignores a new request while a calibration thread is running. The flag is set here,
        // before the thread starts, so a second quick tap sees it.
        if(!isRunning) {
            isRunning = true;
            Thread caliThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    // Each open port gets its own StartCalibrate call, indexed by the port's hand
                    // type; null and closed entries are skipped.
                    BTPort[] btPorts = dt.getBt_list();
                    for (BTPort btport : btPorts) {
                        if (btport != null && btport.IsOpen) {
                            DataReceivedListener.addListener(MagDataHandler.getSingleton());
                            sensorCalibrator.StartCalibrate(DataTransferer.GetSingleton().getIndexByHandType(btport.handType));
                        }
                    }
                    // Fixed fifteen-second collection window; if the thread is interrupted, the
                    // stack trace is printed and calibration ends early.
                    try {
                        TimeUnit.SECONDS.sleep(15);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    endCalibrate(cal_end_cb, send_end_cb, fail_end_cb);
                    isRunning = false;
                }

                private void endCalibrate(SensorCalibrator.CaliCallBack cal_end_cb,
                                          SensorCalibrator.CaliCallBack send_end_cb,
                                          SensorCalibrator.CaliCallBack fail_end_cb) {
                    // Reads the port list again, so a port that closed during the wait is not
                    // ended.
                    BTPort[] btPorts = dt.getBt_list();
                    for (BTPort btport : btPorts) {
                        if (btport != null && btport.IsOpen) {
                            sensorCalibrator.EndCalibrate(cal_end_cb, send_end_cb, fail_end_cb,
                                    DataTransferer.GetSingleton().getIndexByHandType(btport.handType), false);

                        }
                    }
                }
            });
            caliThread.start();
        }
   }

    public PoseEstimator.Gesture[] latestGestures(){
        return gc.latestGestures();
    }
}
