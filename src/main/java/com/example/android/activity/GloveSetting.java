/*
 * Glove settings screen. A spinner connects, resets or disconnects the glove; buttons start and
 * end calibration, record quaternions to a file and open the chart, cube and inspection screens;
 * and game-controller keys are forwarded to BelnozaControl. onCreate wires every listener and
 * fills the static GloveController and application Context, which the static calibrateGlove and
 * getContext rely on, so those methods need an onCreate to have run first. onResume initialises
 * the robot each time the screen comes back, and onDestroy disconnects it, stops a recording still
 * in progress and detaches the on-screen log.
 */
package com.example.android.activity;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.ActivityCompat;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.Toast;

import com.example.android.Utils.RecordData;
import com.example.android.bluetoothchat.BluetoothChatService;
import com.example.android.bluetoothchat.DeviceListActivity;
import com.example.android.bluetoothchat.R;
import com.example.android.common.logger.Log;
import com.example.android.common.logger.LogView;
import com.example.android.belnoza.BelnozaControl;
import com.example.android.glove.BTPort;
import com.example.android.glove.DataTransferer;
import com.example.android.glove.SensorCalibrator;
import com.example.android.glovecontrol.GloveController;

import in.belnoza.util.Constants;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

//手套相关设置，包括连接，校准，记录数据等
public class GloveSetting extends Activity{

    private Button startCalibrateBtn;
    private Button endCalibrateBtn;
    private Button quaternionRecorder;
    private Button showCharts;
    private Button showCube;
    /**
     * Last recorder started; the button label, not this field, decides whether a click starts or
     * stops recording.
     */
    private RecordData recordData;
    // Local Bluetooth adapter
    private BluetoothAdapter mBluetoothAdapter = null;
    // Member object for the chat services
    private BluetoothChatService mChatService = null;
    /**
     * Static and set in onCreate; the static calibrateGlove dereferences it, so calling that
     * method before any onCreate throws NullPointerException.
     */
    private static GloveController gloveController =  null;
    // Intent request codes
    private static final int REQUEST_CONNECT_DEVICE_SECURE = 1;
    /**
     * Issued by spinner position 0; onActivityResult answers it with an insecure connectDevice.
     */
    private static final int REQUEST_CONNECT_DEVICE_INSECURE = 2;
    private static final int REQUEST_ENABLE_BT = 3;
    private static BTPort.ConnectState Bt_connect_cb = new BTPort.ConnectState() {
        @Override
        public boolean callback() {
            Log.d("AAA","Bt_connect_cb-----");
            return true;
        }

    };
    /**
     * Holds the application context rather than the activity, so keeping it in a static field does
     * not keep a destroyed activity alive; null until the first onCreate.
     */
    private static Context CONTEXT = null;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_glove_setting);

        // Get local Bluetooth adapter
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // If the adapter is null, then Bluetooth is not supported
        if (mBluetoothAdapter == null) {
            // finish() does not leave onCreate, so the rest of setup still runs; Android then
            // destroys the activity without calling onStart, which would dereference the adapter.
            finish();
        }
        gloveController = GloveController.getInstance();
        //获取context
        CONTEXT = getApplicationContext();


        //链接相关
        Spinner spinner = (Spinner) findViewById(R.id.gloveOperator);
        //校准按钮

        startCalibrateBtn =  (Button)findViewById(R.id.startCalibrate);
        endCalibrateBtn =  (Button)findViewById(R.id.endCalibrate);

        //记录四元数数据
        quaternionRecorder = (Button)findViewById(R.id.quaternionRecorder);

        //显示图表
        showCharts= (Button)findViewById(R.id.showCharts);

        //方块
        showCube= (Button)findViewById(R.id.showCube);


        LogView logView= (LogView) findViewById(R.id.logview);
        // Routes the custom Log to the on-screen LogView; onDestroy resets the node to null.
        Log.setLogNode(logView);

        // Final so the end-calibration listener below can capture it.
        final SensorCalibrator sensorCalibrator = SensorCalibrator.GetSingleton();

        startCalibrateBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Start goes through the static calibrateGlove and its static callbacks, while the
                // end button below builds fresh callbacks instead.
                calibrateGlove();
            }
        });
        endCalibrateBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DataTransferer dt = DataTransferer.GetSingleton();
                BTPort[] btPorts = dt.getBt_list();
                // EndCalibrate is called once per open port, with that port's index and three new
                // callbacks that log, through the custom Log, the end of data collection, success
                // and failure.
                for (BTPort btport : btPorts) {
                    if (btport != null && btport.IsOpen) {
                        SensorCalibrator.CaliCallBack cal_end_cb = new SensorCalibrator.CaliCallBack() {
                            @Override
                            public void caliCallBack() {
                                Log.d("calibrate","数据采集完毕，准备发送数据，请稍等一会");
                            }
                        };
                        SensorCalibrator.CaliCallBack send_end_cb = new SensorCalibrator.CaliCallBack() {
                            @Override
                            public void caliCallBack() {
                                Log.d("calibrate","校准成功！");
                            }
                        };
                        SensorCalibrator.CaliCallBack fail_end_cb = new SensorCalibrator.CaliCallBack() {
                            @Override
                            public void caliCallBack() {
                                Log.d("calibrate","校准失败");
                            }
                        };
                        sensorCalibrator.EndCalibrate(cal_end_cb, send_end_cb, fail_end_cb, DataTransferer.GetSingleton().getIndexByHandType(btport.handType),true);
                    }
                }
            }
        });
        quaternionRecorder.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // The button label is the state: exactly "record data" starts a recording, and any
                // other label stops one if a recorder exists, so these strings must match the
                // setText calls below.
                if ("record data".equals(quaternionRecorder.getText().toString()))
                {
                    try
                    {
                        final int REQUEST_EXTERNAL_STORAGE = 1;
                        String[] PERMISSIONS_STORAGE = {
                                "android.permission.READ_EXTERNAL_STORAGE",
                                "android.permission.WRITE_EXTERNAL_STORAGE" };
                        int permission = ActivityCompat.checkSelfPermission(GloveSetting.this,
                                "android.permission.WRITE_EXTERNAL_STORAGE");

                        // requestPermissions returns at once without the user's answer, so the
                        // check below still uses the value read before the request. The first
                        // click without permission therefore shows the toast, and a click after
                        // granting starts recording.
                        if (permission != PackageManager.PERMISSION_GRANTED) {
                            // We don't have permission so prompt the user
                            ActivityCompat.requestPermissions(
                                    GloveSetting.this,
                                    PERMISSIONS_STORAGE,
                                    REQUEST_EXTERNAL_STORAGE
                            );
                        }
                        // Recording starts only if permission was not denied and external storage
                        // is mounted.
                        if (permission != PackageManager.PERMISSION_DENIED && Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
                        {
                            // FileOutputStream without append truncates the file, so each
                            // recording replaces the previous quaternion.txt.
                            File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS),"quaternion.txt");
                            FileOutputStream os = new FileOutputStream(file);
                            // Frequency 1 gives one block every 1000 ms, and the recorder stops
                            // itself after 600000 ms, that is 10 minutes.
                            recordData = new RecordData(os, 1, 600000);
                            // start runs RecordData.run on a new thread, which only schedules the
                            // Timer and returns; the writing happens on the Timer's thread.
                            recordData.start();
                            quaternionRecorder.setText("Stop Record");
                            Log.i("start record", "");
                        }else
                        {
                            Toast.makeText(GloveSetting.this, "SD不存在或权限不足", Toast.LENGTH_LONG).show();
                        }
                    } catch (FileNotFoundException e)
                    {
                        e.printStackTrace();
                        Toast.makeText(GloveSetting.this, "SD不存在或权限不足", Toast.LENGTH_LONG).show();
                    }
                }else if(recordData != null)
                {
                    // After a self-stop at the time limit the label still reads "Stop Record".
                    // Stopping again cancels an already cancelled Timer and closes an already
                    // closed stream, and neither has any further effect.
                    recordData.stopRecord();
                    Log.i("record end", "");
                    quaternionRecorder.setText("record data");
                }
            }
        });
        showCharts.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Intent intent=new Intent(GloveSetting.this,ShowCharts.class);
                GloveSetting.this.startActivity(intent);
            }
        });

        showCube.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Intent intent=new Intent(GloveSetting.this,ShowCube.class);
                GloveSetting.this.startActivity(intent);
            }
        });
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Android also reports the spinner's initial selection when it is laid out, so
                // position 0 opens the device list as the screen opens; picking the item that is
                // already selected fires nothing.
                switch (position) {
                    case 0:
                        Intent serverIntent = new Intent(GloveSetting.this, DeviceListActivity.class);
                        // The chosen device comes back in onActivityResult under the insecure
                        // request code.
                        startActivityForResult(serverIntent, REQUEST_CONNECT_DEVICE_INSECURE);
                        break;
                    case 1:
                        ensureDiscoverable();
                        break;
                    case 2:
                        // connectGlove starts the connection; the thread below only logs the
                        // status it sees and changes nothing.
                        gloveController.connectGlove();
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                // Checks the status every 2 s. It stops when the glove is
                                // connected or when the counter drops below zero. Because t--
                                // compares before decrementing, a glove that never connects gives
                                // 12 checks, about 24 s. Any exception ends the loop.
                                boolean polling = true;
                                int t = 10;
                                while (polling) {
                                    try {
                                        TimeUnit.SECONDS.sleep(2);
                                        int s = gloveController.getGloveStatus();
                                        Log.d("AAA","getState="+s);
                                        if(t-- <0 || s == Constants.GLOVE_STATUS_CONNECTED){
                                            polling = false;
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        break;
                                    }
                                }
                            }
                        }).start();
                        break;
                    case 3:
                        // Reset and disconnect are sent without any status polling afterwards.
                        gloveController.resetGlove();
                        break;
                    case 4:
                        gloveController.disconnectGlove();
                        break;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {}
        });
    }


    /**
     * These are KeyEvent codes. It accepts 19–22, BUTTON_A, BUTTON_B, BUTTON_Y and 102–105, and
     * every other code falls through to the default handling.
     */
    public boolean interceptControl(int keycode){
        if (keycode > 18 && keycode < 23 || keycode > 101 && keycode < 106
                || keycode == KeyEvent.KEYCODE_BUTTON_A || keycode == KeyEvent.KEYCODE_BUTTON_B
                || keycode == KeyEvent.KEYCODE_BUTTON_Y)
            return true;
        else
            return false;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Intercepted keys go to BelnozaControl and return true, so the activity does not handle
        // them too. onKeyUp uses the same test, so down and up events stay paired.
        if(interceptControl(keyCode)){
            BelnozaControl.KeyDown(keyCode, event);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (interceptControl(keyCode)) {
            BelnozaControl.KeyUp(keyCode, event);
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    private void ensureDiscoverable() {
        // Asks only when the adapter is not already connectable and discoverable; the request is
        // for 300 seconds of discoverability.
        if (mBluetoothAdapter.getScanMode() != BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE) {
            Intent discoverableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);
            discoverableIntent.putExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 300);
            startActivity(discoverableIntent);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_CONNECT_DEVICE_SECURE:
                if (resultCode == Activity.RESULT_OK) {
                    connectDevice(data, true);
                }
                break;
            case REQUEST_CONNECT_DEVICE_INSECURE:
                if (resultCode == Activity.RESULT_OK) {
                    connectDevice(data, false);
                }
                break;
            // Any result other than RESULT_OK, including the user declining, closes the screen;
            // this is the last case, so no break is needed.
            case REQUEST_ENABLE_BT:
                if (resultCode != Activity.RESULT_OK) {
                    Toast.makeText(this, R.string.bt_not_enabled_leaving, Toast.LENGTH_SHORT).show();
                    finish();
                }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
    /**
     * Reads the address chosen in DeviceListActivity and looks it up; getRemoteDevice throws
     * IllegalArgumentException for a malformed address, and getExtras returns null when the result
     * carries no extras.
     */
    private void connectDevice(Intent data, boolean secure) {
        // Get the device MAC address
        String address = data.getExtras()
                .getString(DeviceListActivity.EXTRA_DEVICE_ADDRESS);
        // Get the BluetoothDevice object
        mBluetoothAdapter.getRemoteDevice(address);
    }
    @Override
    protected void onStart() {
        super.onStart();
        // If BT is not on, request that it be enabled.
        if (!mBluetoothAdapter.isEnabled()) {
            // The answer arrives in onActivityResult under REQUEST_ENABLE_BT, which finishes the
            // screen if Bluetooth stays off.
            Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableIntent, REQUEST_ENABLE_BT);
        } else {
            if (mChatService == null) {}
        }
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // initRobot runs on every onResume, while disconnect runs only here, once per instance.
        BelnozaControl.disconnect();
        // Stop the Bluetooth chat services
        if (mChatService != null) mChatService.stop();
        // Stops a recording still in progress so its Timer does not keep writing after the screen
        // is gone.
        if (recordData != null) recordData.stopRecord();
        // Clears the log node so the custom Log no longer writes to this screen's LogView.
        Log.setLogNode(null);
    }
    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, including returns from the chart, cube, inspection, device-list
        // and enable-Bluetooth screens.
        BelnozaControl.initRobot();

        // Performing this check in onResume() covers the case in which BT was
        // not enabled during onStart(), so we were paused to enable it...
        // onResume() will be called when ACTION_REQUEST_ENABLE activity returns.
        if (mChatService != null) {
            // Only if the state is STATE_NONE, do we know that we haven't started already
            if (mChatService.getState() == BluetoothChatService.STATE_NONE) {
                // Start the Bluetooth chat services
                mChatService.start();
            }
        }
    }

    /**
     * Public with a single View argument, the form that an android:onClick layout attribute calls.
     */
    public void openInspect(View view){
        Intent intent = new Intent(this, DeviceInspect.class);
        startActivity(intent);
    }

    /**
     * Null until some instance has run onCreate.
     */
    public static Context getContext(){
        return CONTEXT;
    }

    public static void calibrateGlove(){
        android.util.Log.d("glove","开始校准");
        // Uses the three static callbacks below, which are set when the class initialises, so they
        // are ready before any call.
        gloveController.doCalibrate(cal_end_cb, send_end_cb, fail_end_cb);
    }

    /**
     * The static callbacks log through android.util.Log, not through the custom Log whose node is
     * the on-screen LogView.
     */
    private static SensorCalibrator.CaliCallBack cal_end_cb = new SensorCalibrator.CaliCallBack() {
        @Override
        public void caliCallBack() {
            android.util.Log.d("glove","数据采集完毕，准备发送数据，请稍等一会");
        }
    };

    private static SensorCalibrator.CaliCallBack send_end_cb = new SensorCalibrator.CaliCallBack() {
        @Override
        public void caliCallBack() {
            android.util.Log.d("glove","校准成功！");
        }
    };
    private static SensorCalibrator.CaliCallBack fail_end_cb = new SensorCalibrator.CaliCallBack() {
        @Override
        public void caliCallBack() {
            android.util.Log.d("glove","校准失败");
        }
    };

}
