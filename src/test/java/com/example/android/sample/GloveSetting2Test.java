package com.example.android.sample;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.widget.Spinner;
import android.widget.TextView;

import com.example.android.Phone;
import com.example.android.bluetoothchat.DeviceListActivity;
import com.example.android.bluetoothchat.R;
import com.example.android.glove.DataTransferer;
import com.example.android.glovecontrol.GloveController;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * GloveSetting2, a GloveActivity: it connects the glove when it opens, its spinner lists devices,
 * connects and resets, Start calibrate logs the calibration's progress, and gamepad keys drive the
 * robot.
 */
@RunWith(RobolectricTestRunner.class)
public class GloveSetting2Test {

    /**
     * GloveController is a singleton, so its glove link is dropped after each test to keep it from
     * reaching the next one.
     */
    @After
    public void disconnect() {
        GloveController.getInstance().disconnectGlove();
    }

    @Test
    public void connectsListsCalibratesResetsAndDrivesTheRobot() throws Exception {
        Phone.Transcript robot = new Phone.Transcript();
        Phone.startRobot(robot.out);
        Phone.Transcript glove = new Phone.Transcript();
        Phone.startGlove(Phone.setUp(), Files.readAllLines(Paths.get("stubs/glove.script")), glove.out);
        GloveSetting2 screen = Robolectric.buildActivity(GloveSetting2.class).setup().get();
        // Opening the screen starts the connect, and the test waits up to 5 s for status 3.
        assertTrue(Phone.waitFor(() -> GloveController.getInstance().getGloveStatus() == 3, 5000));
        // The screen also starts DeviceListActivity for a result, and this reads that intent.
        Intent list = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(DeviceListActivity.class.getName(), list.getComponent().getClassName());

        // "Connect glove" opens a second port, which the glove refuses while its link is up
        Spinner spinner = screen.findViewById(R.id.gloveOperator);
        spinner.setSelection(1);
        // Idles the main looper for 300 ms so the selection takes effect before the port slot is
        // read.
        Phone.run(300);
        assertNotNull(DataTransferer.GetSingleton().getBt_list()[1]);

        screen.findViewById(R.id.startCalibrate).performClick();
        TextView log = screen.findViewById(R.id.logview);
        assertTrue(Phone.waitFor(() -> log.getText().toString().contains("开始校准，请各个方向旋转手套"), 1000));
        assertTrue(glove.expect("glove got: start calibration"));
        // Calibration ends long after it starts, so this waits 20 s, against the 1 s wait for its
        // first message.
        assertTrue(Phone.waitFor(() -> log.getText().toString().contains("校准成功！"), 20000));
        assertTrue(log.getText().toString().contains("数据采集完毕，准备发送数据，请稍等一会"));
        assertTrue(glove.expect("write calibration of node 0"));
        assertTrue(glove.expect("write calibration of node 13"));

        // Position 3 resets the sensor joints, which shows only as a log line under the tag
        // gesture.
        spinner.setSelection(3);
        assertTrue(Phone.waitFor(() -> ShadowLog.getLogsForTag("gesture").stream()
                .anyMatch(l -> l.msg.equals("sensor joints reset")), 1000));

        // onKeyDown and onKeyUp return true when the screen handles the key: the press sends move
        // back and the release sends stop.
        assertTrue(screen.onKeyDown(KeyEvent.KEYCODE_DPAD_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN)));
        assertTrue(robot.expect("move back"));
        assertTrue(screen.onKeyUp(KeyEvent.KEYCODE_DPAD_DOWN, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_DOWN)));
        assertTrue(robot.expect("robot got: stop"));
    }

    @Test
    public void withBluetoothOffItAsksToEnableItAndLeavesOnRefusal() throws Exception {
        GloveSetting2 screen = Phone.refuseBluetooth(GloveSetting2.class);
        assertEquals("蓝牙未开启，服务无法启用", ShadowToast.getTextOfLatestToast());
        assertTrue(screen.isFinishing());
    }
}
