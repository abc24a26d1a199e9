/*
 * Screen that shows the state of each glove sensor and, in the background, drives a robot from
 * recognised gestures. onCreate starts a thread that keeps forwarding GloveController gestures to
 * BelnozaControl until onDestroy clears the volatile polling flag. The startInspect click handler
 * registers this activity with CommandDataHandler and sends a handshake on each open port. When
 * data arrives, dataHasComing builds a per-hand list of sensor states and posts it through the
 * Handler, which sets the TextView on the main thread.
 */
package com.example.android.activity;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.example.android.bluetoothchat.R;
import com.example.android.belnoza.BelnozaControl;
import com.example.android.glove.BTPort;
import com.example.android.glove.CommandDataHandler;
import com.example.android.glove.DataTransferer;
import com.example.android.glove.DataWarehouse;
import com.example.android.glove.Definition;
import com.example.android.glove.GloveCtrl;
import com.example.android.glove.HandType;
import com.example.android.glove.HostCommander;
import com.example.android.glove.PoseEstimator;
import com.example.android.glove.UIRresh;
import com.example.android.glovecontrol.GloveController;

import java.util.concurrent.TimeUnit;

//查看该手套是否已连接
public class DeviceInspect extends Activity implements UIRresh {

    private TextView tv;
    private DataTransferer dt;
    private GloveCtrl gc;
    /**
     * Volatile so the polling thread sees the false written by onDestroy on the main thread.
     */
    private volatile boolean polling = true;
    /**
     * Created without a Looper argument, so it binds to the looper of the main thread, where the
     * activity is built; msg.obj must be a String.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            tv.setText((String) msg.obj);
        }

    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        dt = DataTransferer.GetSingleton();
        gc = GloveCtrl.GetSingleton();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_inspect);
        tv = (TextView) findViewById(R.id.sensorInfo);
        // Polls the latest gestures every 10 ms and passes each one to robotCastSkill, until
        // onDestroy. An interrupt is only logged before polling continues.
        new Thread(new Runnable() {

            @Override

            public void run() {

                while (polling) {

                    PoseEstimator.Gesture[] gestures= GloveController.getInstance().latestGestures();
                    //根据得到的姿态控制机器人
                    for(PoseEstimator.Gesture g:gestures) {
                        Log.i("robotCastSkill", g.name());
                        BelnozaControl.robotCastSkill(g);
                    }

                    try {
                        // The 10 ms pause limits the loop to about 100 polls a second and lets it
                        // see the cleared flag within one cycle.
                        TimeUnit.MILLISECONDS.sleep(10);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                }

            }

        }).start();
    }

    @Override
    protected void onDestroy() {
        polling = false;
        super.onDestroy();
    }

    public void startInspect(View v) {
        DataTransferer dt = DataTransferer.GetSingleton();
        BTPort[] btPorts = dt.getBt_list();
        // Stays as the result when no port is open; each open port replaces it with the waiting
        // text after its handshake.
        tv.setText("手套未接入");
        for (BTPort btport : btPorts) {
            if (btport != null && btport.IsOpen) {
                CommandDataHandler cdh = CommandDataHandler.getSingleton();
                // Registered once per open port, each time with this same activity as the
                // listener.
                cdh.setCommandDataComing(this);
                // An index of 2 is sent as 0; every other index is passed to handShake unchanged.
                int index = DataTransferer.GetSingleton().getIndexByHandType(btport.handType);
                if(index==2)
                    index=0;
                HostCommander.handShake(index);
                tv.setText("请稍等，正在检测");
            }
        }
    }

    @Override
    public void dataHasComing() {
        DataTransferer dt = DataTransferer.GetSingleton();
        BTPort[] btPorts = dt.getBt_list();
        // A port with neither hand type adds nothing, so with no matching port an empty string is
        // posted and the text is cleared.
        StringBuffer sb = new StringBuffer();
        for (BTPort btport : btPorts) {
            if (btport != null && btport.getHandType() == HandType.Right) {
                sb.append("右手信息：\n");
                for (int i = 0; i < Definition.SENSOR_COUNT; i++) {
                    sb.append(DataWarehouse.GetSingleton().SensorNodesRight[i].getType() + " is " + DataWarehouse.GetSingleton().SensorNodesRight[i].getNodeState() + "\n");
                }
            } else if (btport != null && btport.handType == HandType.Left) {
                sb.append("左手信息：\n");
                for (int i = 0; i < Definition.SENSOR_COUNT; i++) {
                    sb.append(DataWarehouse.GetSingleton().SensorNodesLeft[i].getType() + " is " + DataWarehouse.GetSingleton().SensorNodesLeft[i].getNodeState() + "\n");
                }
            }
        }
        String s = new String(sb);

        Message m = new Message();
        m.obj = s;
        // Posting rather than calling setText directly keeps the view update on the Handler's
        // thread, whatever thread calls dataHasComing.
        handler.sendMessage(m);
    }
}
