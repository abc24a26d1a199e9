package org.cocos2dx.javascript;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.ContentResolver;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.view.KeyEvent;

import in.belnoza.database.RobotSkillsUtil;
import in.belnoza.util.ConnectionUtil;
import in.belnoza.util.RobotControlHelper;

/**
 * Start of the robot side. The game engine it would run on is a host that is not part of this
 * project; this plain activity does the part the robot code relies on: it hands RobotControlHelper
 * its context and Bluetooth adapter, seeds the default skills, starts the robot link and passes
 * the gamepad keys on.
 */
public class AppActivity extends Activity {

    private static Context appContext = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appContext = getApplicationContext();
        RobotControlHelper.setContext(appContext);
        RobotControlHelper.setBluetoothAdapter(BluetoothAdapter.getDefaultAdapter());
        RobotSkillsUtil.addDefaultSkills(appContext);
        ConnectionUtil.initialSocket();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        RobotControlHelper.joyStickKeyDown(keyCode, event);
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        RobotControlHelper.joyStickKeyUp(keyCode, event);
        return super.onKeyUp(keyCode, event);
    }

    /**
     * The resolver of the skill provider; null until this activity has been created.
     */
    public static ContentResolver getResolver() {
        return appContext == null ? null : appContext.getContentResolver();
    }

    /**
     * The phone's Wi-Fi MAC address; null until this activity has been created.
     */
    public static String getMacAddress() {
        if (appContext == null)
            return null;
        WifiManager wifiManager = (WifiManager) appContext.getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = wifiManager == null ? null : wifiManager.getConnectionInfo();
        return info == null ? null : info.getMacAddress();
    }
}
