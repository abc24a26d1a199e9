package com.example.android.glovecontrol;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.Toast;

import com.example.android.bluetoothchat.DeviceListActivity;
import com.example.android.common.logger.Log;
import com.example.android.belnoza.BelnozaControl;

/**
 * Base activity for glove screens. It asks for Bluetooth to be turned on, and it sends gamepad
 * keys to BelnozaControl instead of normal activity key handling.
 */
public abstract class GloveActivity extends Activity {
    private static final String TAG = "GloveActivity";

    private static final int REQUEST_CONNECT_DEVICE = 1;
    private static final int REQUEST_ENABLE_BT = 2;
    /**
     * Static and shared by every subclass and instance, so all glove screens drive the same
     * controller.
     */
    private static GloveController gloveController = GloveController.getInstance();

    private boolean bluetoothEnable = false;

    private BluetoothAdapter mBluetoothAdapter = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Get local Bluetooth adapter
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        // If the adapter is null, then Bluetooth is not supported
        if (mBluetoothAdapter == null) {
            finish();
        }
        gloveController.connectGlove();
    }

    @Override
    protected void onStart() {
        super.onStart();

        // If BT is not on, request that it be enabled.
        if (!mBluetoothAdapter.isEnabled()) {
            Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableIntent, REQUEST_ENABLE_BT);
        } else {
            bluetoothEnable = true;
        }
    }

    // Keys handled by the robot control instead of the activity
    private boolean interceptControl(int _keyCode){
        // 19..22 are the D-pad directions and 102..105 are the L1, R1, L2, R2 shoulder buttons. A,
        // B and Y are also taken; X is not.
        return (_keyCode>18&&_keyCode<23)
                ||(_keyCode>101&&_keyCode<106)
                ||(_keyCode==KeyEvent.KEYCODE_BUTTON_A)
                ||(_keyCode==KeyEvent.KEYCODE_BUTTON_B)
                ||(_keyCode==KeyEvent.KEYCODE_BUTTON_Y)
                ;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        boolean flag;
        // Returning true consumes the key, so the activity's default handling, such as D-pad focus
        // moves, never sees it.
        if(interceptControl(keyCode)){
            BelnozaControl.KeyDown(keyCode,event);
            flag = true;
        } else
            flag = super.onKeyDown(keyCode, event);
        return flag;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event)
    {
        boolean flag;
        // Uses the same test as onKeyDown, so every key-down sent to BelnozaControl gets its
        // matching key-up.
        if(interceptControl(keyCode)){
            BelnozaControl.KeyUp(keyCode,event);
            flag = true;
        } else
            flag = super.onKeyUp(keyCode, event);
        return flag;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_CONNECT_DEVICE:
                if (resultCode == Activity.RESULT_OK) {
                    connectDevice(data);
                }
                break;
            case REQUEST_ENABLE_BT:
                // When the request to enable Bluetooth returns
                if (resultCode == Activity.RESULT_OK) {
                    // Set here when an enable request is approved, and in onStart when Bluetooth
                    // was already on.
                    bluetoothEnable = true;
                } else {
                    // User did not enable Bluetooth or an error occurred
                    Log.d(TAG, "BT not enabled");
                    Toast.makeText(this, "蓝牙未开启，服务无法启用", Toast.LENGTH_SHORT).show();
                    // Closes the screen because the glove service cannot run without Bluetooth.
                    finish();
                }
        }
    }

    private void connectDevice(Intent data) {
        // Get the device MAC address
        String address = data.getExtras()
                .getString(DeviceListActivity.EXTRA_DEVICE_ADDRESS);
        // Get the BluetoothDevice object
        mBluetoothAdapter.getRemoteDevice(address);
    }

    public boolean isBluetoothEnable() {
        return bluetoothEnable;
    }

    /**
     * The chosen device comes back in onActivityResult under REQUEST_CONNECT_DEVICE.
     */
    protected void listDevice(){
        Intent serverIntent = new Intent(this, DeviceListActivity.class);
        startActivityForResult(serverIntent, REQUEST_CONNECT_DEVICE);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        BelnozaControl.disconnect();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, including the return from the device list or the enable dialog.
        BelnozaControl.initRobot();
    }
}
