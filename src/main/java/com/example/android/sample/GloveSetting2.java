/*
 * Glove settings screen: it lays out the view, sends log output to an on-screen LogView, lets a
 * spinner choose device listing, glove connection or glove reset, and starts a calibration from a
 * button. The button's three callbacks report progress through the log. Bluetooth checks and the
 * first glove connection come from GloveActivity.onCreate, which runs before the layout is set.
 */
package com.example.android.sample;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.Spinner;

import com.example.android.bluetoothchat.R;
import com.example.android.common.logger.Log;
import com.example.android.common.logger.LogView;
import com.example.android.glove.SensorCalibrator;
import com.example.android.glovecontrol.GloveActivity;
import com.example.android.glovecontrol.GloveController;

public class GloveSetting2 extends GloveActivity{

    private Spinner spinner;

    private Button startCalibrateBtn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_glove_setting2);
        LogView logView = (LogView) findViewById(R.id.logview);
        // Sends later Log output, including the calibration callbacks' messages, to the on-screen
        // view.
        Log.setLogNode(logView);

        startCalibrateBtn = (Button)findViewById(R.id.startCalibrate);

        spinner = (Spinner)findViewById(R.id.gloveOperator);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Position 0 opens the device picker, 1 opens the glove port and 3 resets the
                // glove; position 2 and any others do nothing.
                switch (position){
                    case 0:
                        listDevice();
                        break;
                    case 1:
                        GloveController.getInstance().connectGlove();
                        break;
                    case 3:
                        GloveController.getInstance().resetGlove();
                        break;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        startCalibrateBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // These callbacks go through doCalibrate to SensorCalibrator.EndCalibrate after
                // the fifteen-second collection; their messages say that collection is done and
                // data is being sent, that calibration succeeded, and that calibration failed.
                SensorCalibrator.CaliCallBack cal_end_cb = new SensorCalibrator.CaliCallBack() {
                    @Override
                    public void caliCallBack() {
                        Log.d("calibrate", "数据采集完毕，准备发送数据，请稍等一会");
                    }
                };
                SensorCalibrator.CaliCallBack send_end_cb = new SensorCalibrator.CaliCallBack() {
                    @Override
                    public void caliCallBack() {
                        Log.d("calibrate", "校准成功！");
                    }
                };
                SensorCalibrator.CaliCallBack fail_end_cb = new SensorCalibrator.CaliCallBack() {
                    @Override
                    public void caliCallBack() {
                        Log.d("calibrate", "校准失败");
                    }
                };
                Log.e("cal","开始校准，请各个方向旋转手套");
                // doCalibrate ignores a press while a calibration is still running, though the
                // start message above is logged anyway.
                GloveController.getInstance().doCalibrate(cal_end_cb,send_end_cb,fail_end_cb);
            }
        });
    }

}
