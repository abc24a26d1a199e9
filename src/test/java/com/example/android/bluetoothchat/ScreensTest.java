/*
 * Tests four components on their own under Robolectric. These are MainActivity's log fragment and
 * options menu, KeyCodePrint's key, long-press and touch log, DeviceListActivity's result for a
 * picked device, and DownloadService's binding. Only the device list needs Phone.setUp, for its
 * paired glove. No test here uses the glove or robot links.
 */
package com.example.android.bluetoothchat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.widget.ListView;
import android.widget.TextView;

import com.example.android.Phone;
import com.example.android.Service.DownloadService;
import com.example.android.activity.KeyCodePrint;
import com.example.android.common.logger.LogFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowLooper;

/**
 * The screens that stand on their own: MainActivity, KeyCodePrint, DeviceListActivity, and the
 * download service.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    @Test
    public void mainActivityOpensWithItsLogAndMenu() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs the main looper's pending tasks so the log text posted during setup is in the view.
        ShadowLooper.idleMainLooper();

        LogFragment log = (LogFragment) activity.getSupportFragmentManager().findFragmentById(R.id.log_fragment);
        assertEquals("Ready\n", log.getLogView().getText().toString());

        // RoboMenu acts as the options menu. Creating and then preparing it sets the toggle item's
        // visibility and its title.
        Menu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        activity.onPrepareOptionsMenu(menu);
        MenuItem toggle = menu.findItem(R.id.menu_toggle_log);
        assertTrue(toggle.isVisible());
        assertEquals("Show Log", toggle.getTitle().toString());
    }

    @Test
    public void keyCodePrintLogsKeysLongPressesAndTouches() {
        KeyCodePrint activity = Robolectric.buildActivity(KeyCodePrint.class).setup().get();
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP));
        long now = SystemClock.uptimeMillis();
        // A BUTTON_A down event with FLAG_LONG_PRESS, repeat count 1 and event time 600 ms after
        // its down time, passed straight to onKeyLongPress.
        KeyEvent held = new KeyEvent(now, now + 600, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A, 1, 0, 0, 0,
                KeyEvent.FLAG_LONG_PRESS);
        activity.onKeyLongPress(held.getKeyCode(), held);
        activity.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        // Idles the looper so all three log lines reach the text view before it is read.
        ShadowLooper.idleMainLooper();

        String log = ((TextView) activity.findViewById(R.id.keyMessage)).getText().toString();
        // Raw key codes are logged: DPAD_UP is 19 and BUTTON_A is 96.
        assertTrue(log, log.contains("KeyDown_keyCode 19\n"));
        assertTrue(log, log.contains("keyLongPress_keycode 96\n"));
        assertTrue(log, log.contains("MotionEvent_keyCode 0\n"));
    }

    @Test
    public void deviceListReturnsThePickedDevicesAddress() throws Exception {
        Phone.setUp();
        DeviceListActivity list = Robolectric.buildActivity(DeviceListActivity.class).setup().get();
        // The content view is the device list. Item 0 holds the paired glove's name and address on
        // two lines.
        ListView devices = (ListView) shadowOf(list).getContentView();
        assertEquals("Glove R\n" + Phone.GLOVE_ADDRESS, devices.getAdapter().getItem(0));
        // Picking item 0 sets RESULT_OK with that address and finishes the list.
        devices.performItemClick(null, 0, 0);

        assertEquals(Activity.RESULT_OK, shadowOf(list).getResultCode());
        assertEquals(Phone.GLOVE_ADDRESS, shadowOf(list).getResultIntent().getStringExtra(DeviceListActivity.EXTRA_DEVICE_ADDRESS));
        assertTrue(list.isFinishing());
    }

    @Test
    public void downloadServiceOffersNoBinding() {
        // The service is started only. onBind returns null for any intent.
        assertNull(Robolectric.setupService(DownloadService.class).onBind(new Intent()));
    }
}
