package in.belnoza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.view.KeyEvent;

import com.example.android.Phone;

import org.cocos2dx.javascript.AppActivity;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.util.Locale;
import java.util.UUID;

import in.belnoza.database.RobotSkills;
import in.belnoza.database.RobotSkillsUtil;
import in.belnoza.util.ConnectionUtil;
import in.belnoza.util.RobotControlHelper;
import in.belnoza.util.RobotProtocol;

/**
 * The robot side against the stand-in robot: AppActivity's start, its keys, and each robot call
 * reaching the robot as the right frame or reading back what the robot sent.
 */
@RunWith(RobolectricTestRunner.class)
public class RobotTest {
    private static final Phone.Transcript robot = new Phone.Transcript();
    /**
     * servo_8 is 50 here, and it reaches the robot as 40, as robotJointCtl(3, 50) reaches it as
     * position 40.
     */
    private static final String ACTION = "{\"action_id\":1,\"servo_0\":10,\"servo_1\":12,\"servo_2\":14,\"servo_3\":16,"
            + "\"servo_4\":18,\"servo_5\":20,\"servo_6\":22,\"servo_7\":24,\"servo_8\":50,\"action_order\":1,\"action_execute_time\":20}";

    private AppActivity app;

    @BeforeClass
    public static void startRobot() {
        Phone.startRobot(robot.out, "voltage=7.3", "hits=1", "shots=1", "model=R-1", "protocol=v2.1", "wifi=robot-ap");
    }

    @Before
    public void startApp() throws Exception {
        Phone.setUp();
        app = Robolectric.buildActivity(AppActivity.class).setup().get();
        // The robot link has to be online before any test sends a frame, and this allows up to 8 s
        // for AppActivity to bring it up.
        assertTrue(Phone.waitFor(() -> ConnectionUtil.getConnectionStatus() == ConnectionUtil.STATUS_ONLINE, 8000));
        robot.skip();
    }

    /**
     * Press, idle 100 ms, release, idle 100 ms, so the frame from the press and the frame from the
     * release each go out before the next step.
     */
    private void key(int code) throws InterruptedException {
        app.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        Phone.run(100);
        app.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
        Phone.run(100);
    }

    @Test
    public void keysMoveAndRotateTheRobotAndFireTheRayGun() throws Exception {
        int[] keys = {KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_BUTTON_A,
                KeyEvent.KEYCODE_BUTTON_Y, KeyEvent.KEYCODE_BUTTON_L1};
        // Each row matches the key at the same index: a move on press and a stop on release,
        // except L1, which turns the ray gun on and then off. BUTTON_A turns clockwise and
        // BUTTON_Y anticlockwise.
        String[][] frames = {{"move forward", "robot got: stop"}, {"move left", "robot got: stop"},
                {"move clockwise", "robot got: stop"}, {"move anticlockwise", "robot got: stop"}, {"ray gun on", "ray gun off"}};
        for (int k = 0; k < keys.length; k++) {
            key(keys[k]);
            assertTrue(robot.expect(frames[k][0]));
            assertTrue(robot.expect(frames[k][1]));
        }
    }

    @Test
    public void rotationHoldsOtherMovesUntilItsKeyIsReleased() throws Exception {
        // All four events are sent without idling in between, so DPAD_UP goes down while rotation
        // is held. After the 1 s run, no forward move may have been sent, only the rotation and
        // its stop.
        app.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A));
        app.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP));
        app.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BUTTON_A));
        app.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_UP));
        Phone.run(1000);
        assertFalse(robot.sinceMark().contains("move forward"));
        assertTrue(robot.expect("move clockwise"));
        assertTrue(robot.expect("robot got: stop"));
    }

    @Test
    public void aRobotOutOfPlayIgnoresKeysButStillStopsOnTheirRelease() throws Exception {
        // With the robot out of play the press sends no move, but the release still sends stop.
        // The flag is turned back on right away so that later tests run with the robot in play.
        RobotControlHelper.setAliveStatus(false);
        app.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        app.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_RIGHT));
        RobotControlHelper.setAliveStatus(true);
        assertTrue(robot.expect("robot got: stop"));
        // text() searches the whole transcript, so no move right frame may appear anywhere.
        assertFalse(robot.text().contains("move right"));
    }

    @Test
    public void commandsReachTheRobotAsTheirFrames() throws Exception {
        // Move code 2 is back, the same frame that DPAD_DOWN sends on the glove screen.
        assertEquals(RobotControlHelper.SUCCESS, RobotControlHelper.robotMove(2));
        assertTrue(robot.expect("move back"));
        RobotControlHelper.robotStop();
        assertTrue(robot.expect("robot got: stop"));

        // A speed of 10 is sent; 11 returns FAILED.
        assertEquals(RobotControlHelper.SUCCESS, RobotControlHelper.robotSpeedControl(10));
        assertTrue(robot.expect("speed 10"));
        assertEquals(RobotControlHelper.FAILED, RobotControlHelper.robotSpeedControl(11));

        // Joint 3 at 50 arrives as position 40, and joint 10 is refused with FAILED.
        assertEquals(RobotControlHelper.SUCCESS, RobotControlHelper.robotJointCtl(3, 50));
        assertTrue(robot.expect("joint 3 to position 40"));
        assertEquals(RobotControlHelper.FAILED, RobotControlHelper.robotJointCtl(10, 20));

        // The action goes out with the time given here, 20; robotLaunchAction sends the same JSON
        // as a boot action with time 0.
        RobotControlHelper.robotCustomizeAction(ACTION, 20);
        assertTrue(robot.expect("custom action, time 20, servos 0=10 1=12 2=14 3=16 4=18 5=20 6=22 7=24 8=40"));
        RobotControlHelper.robotLaunchAction(ACTION);
        assertTrue(robot.expect("boot action, time 0, servos 0=10"));

        RobotControlHelper.robotStunt(1);
        assertTrue(robot.expect("stunt light blue"));
        // A damage light flashes red, then goes back to blue.
        RobotControlHelper.robotGetDamageLight(5);
        assertTrue(robot.expect("stunt light red"));
        assertTrue(robot.expect("stunt light blue"));

        RobotControlHelper.robotReset();
        assertTrue(robot.expect("robot got: reset"));
        RobotControlHelper.robotHeartPulse();
        assertTrue(robot.expect("heartbeat"));

        // The name and password are sent as given. The calls that follow return FAILED for a name
        // containing '&', for the 5-character password "short", and for an empty name and
        // password.
        assertEquals(RobotControlHelper.SUCCESS, RobotControlHelper.robotSetWifi("{\"wifiName\":\"home\",\"wifiPw\":\"secret123\"}"));
        assertTrue(robot.expect("set wifi home password secret123"));
        assertEquals(RobotControlHelper.FAILED, RobotControlHelper.robotSetWifi("{\"wifiName\":\"a&b\",\"wifiPw\":\"secret123\"}"));
        assertEquals(RobotControlHelper.FAILED, RobotControlHelper.robotSetWifi("{\"wifiName\":\"home\",\"wifiPw\":\"short\"}"));
        assertEquals(RobotControlHelper.FAILED, RobotControlHelper.robotSetWifi("{\"wifiName\":\"\",\"wifiPw\":\"\"}"));
    }

    @Test
    public void aSkillRunsOnceOrInALoopUntilStopped() throws Exception {
        // Skill 7 has two actions: ACTION itself (servo_0 10, time 20) and a copy with servo_0 30
        // and time 10.
        String skill = "{\"skill_id\":7,\"actions\":[" + ACTION + "," + ACTION.replace("\"servo_0\":10", "\"servo_0\":30")
                .replace("\"action_execute_time\":20", "\"action_execute_time\":10") + "]}";
        // Mode 1 runs the skill once: both actions in order, and then the finished status turns
        // true.
        RobotControlHelper.robotCustomizeSkill(skill, 1);
        assertTrue(robot.expect("custom action, time 20, servos 0=10"));
        assertTrue(robot.expect("custom action, time 10, servos 0=30"));
        assertTrue(Phone.waitFor(RobotControlHelper::getSkillFinishedStatus, 3000));

        // stopped after its first action, a skill sends no more and does not finish
        RobotControlHelper.setSkillFinishedStatusFalse();
        // The finished flag was cleared just before this, so the later check that it is still
        // false covers only this run.
        RobotControlHelper.robotCustomizeSkill(skill, 1);
        assertTrue(robot.expect("servos 0=10"));
        RobotControlHelper.stopRobotCustomizeSkillTestLoop();
        // 1.5 s is enough time for the second action, which must still not be sent after the stop.
        Phone.run(1500);
        assertFalse(robot.sinceMark().contains("servos 0=30"));
        assertFalse(RobotControlHelper.getSkillFinishedStatus());

        // Mode 0 loops: the two actions come in turn, and two full rounds are checked.
        RobotControlHelper.robotCustomizeSkill(skill, 0);
        for (int run = 0; run < 2; run++) {
            assertTrue(robot.expect("servos 0=10"));
            assertTrue(robot.expect("servos 0=30"));
        }
        RobotControlHelper.stopRobotCustomizeSkillTestLoop();
        // Frames already under way may still arrive within these 500 ms. skip() moves past them,
        // and the 2 s after that must show no servo frame.
        Phone.run(500);
        robot.skip();
        Phone.run(2000);
        assertFalse(robot.sinceMark().contains("servos"));
    }

    @Test
    public void repliesReadBackWhatTheRobotSent() throws Exception {
        // the robot sends its voltage, hit and shot frames one after another once connected
        assertTrue(Phone.waitFor(() -> RobotControlHelper.robotGetVoltage() == 50, 3000));
        Locale before = Locale.getDefault();
        // The default locale is JVM-wide, so it is restored in finally even when the check fails.
        Locale.setDefault(Locale.GERMANY); // a comma as decimal separator
        try {
            assertEquals(50, RobotControlHelper.robotGetVoltage());
        } finally {
            Locale.setDefault(before);
        }
        // a general acknowledgement echoes type 0, as the model, protocol and wifi replies do
        assertTrue(RobotProtocol.robot_Get_General_Ack(new byte[]{(byte) 0xff, 0, 0, 0, 0, 0x01, (byte) 0xfe, (byte) 0xff}));
        // hits=1 and shots=1 make pressure and shot true, and clearShotData sets the shot back to
        // false.
        assertTrue(Phone.waitFor(RobotControlHelper::robotGetPressure, 3000));
        assertTrue(Phone.waitFor(RobotControlHelper::robotGetShot, 3000));
        RobotControlHelper.clearShotData();
        assertFalse(RobotControlHelper.robotGetShot());

        // The first model request succeeds and R-1 comes back. A second request after that returns
        // FAILED.
        assertEquals(RobotControlHelper.SUCCESS, RobotControlHelper.robotGetModel());
        assertTrue(robot.expect("model request"));
        assertTrue(Phone.waitFor(() -> "R-1".equals(RobotControlHelper.robotParseModel()), 3000));
        assertEquals(RobotControlHelper.FAILED, RobotControlHelper.robotGetModel());

        assertEquals(RobotControlHelper.SUCCESS, RobotControlHelper.robotGetProtocol());
        assertTrue(Phone.waitFor(() -> "v2.1".equals(RobotControlHelper.robotParseProtocol()), 3000));
        // v2.1 is parsed, but robotIsSupport reports it as unsupported.
        assertFalse(RobotControlHelper.robotIsSupport(RobotControlHelper.robotParseProtocol()));

        RobotControlHelper.robotGetWifi();
        assertTrue(robot.expect("wifi request"));
        assertTrue(Phone.waitFor(() -> "robot-ap".equals(RobotControlHelper.robotGetWifiInfo()), 3000));
    }

    /**
     * Joins the skill_id of each entry of the "skills" array with spaces, for example "1 2 3"; it
     * gives "" when the array is empty.
     */
    private static String skillIds(String skillsJson) throws Exception {
        JSONArray skills = new JSONObject(skillsJson).getJSONArray("skills");
        StringBuilder ids = new StringBuilder();
        for (int i = 0; i < skills.length(); i++)
            ids.append(skills.getJSONObject(i).getInt("skill_id")).append(' ');
        return ids.toString().trim();
    }

    /** Each row as action_id:servo_0:action_order, in action order. */
    private static String rows(String selection) {
        // Rows come in RobotSkills.SORT_ORDER, and try-with-resources closes the cursor. For skill
        // 51 the result is "5001:40:1 5002:40:2", and it is "" when no row matches.
        StringBuilder rows = new StringBuilder();
        try (Cursor c = AppActivity.getResolver().query(RobotSkills.CONTENT_URI, null, selection, null, RobotSkills.SORT_ORDER)) {
            while (c.moveToNext())
                rows.append(c.getInt(c.getColumnIndexOrThrow("action_id"))).append(':').append(c.getInt(c.getColumnIndexOrThrow("servo_0")))
                        .append(':').append(c.getInt(c.getColumnIndexOrThrow("action_order"))).append(' ');
        }
        return rows.toString().trim();
    }

    /**
     * An action with the given id, servo_0 and order; servos 1 to 8 are 8 and the time is 10.
     */
    private static String action(int id, int servo0, int order) {
        return "{\"action_id\":" + id + ",\"servo_0\":" + servo0 + ",\"servo_1\":8,\"servo_2\":8,\"servo_3\":8,\"servo_4\":8,"
                + "\"servo_5\":8,\"servo_6\":8,\"servo_7\":8,\"servo_8\":8,\"action_order\":" + order + ",\"action_execute_time\":10}";
    }

    @Test
    public void appActivitySeedsTheDefaultSkillsOnce() throws Exception {
        // A second AppActivity after the one from @Before still leaves 21 rows, so the defaults
        // are not seeded twice.
        Robolectric.buildActivity(AppActivity.class).setup();
        try (Cursor rows = AppActivity.getResolver().query(RobotSkills.CONTENT_URI, null, null, null, null)) {
            assertEquals(21, rows.getCount());
        }
        assertEquals("1 2 3 4 5 6 7 8", skillIds(RobotSkillsUtil.querySkills(false)));
        // querySkills(true) leaves out skills 5 and 6, and it lists skill 50 once
        // updateSelectStatus(50, true) has run.
        assertEquals("1 2 3 4 7 8", skillIds(RobotSkillsUtil.querySkills(true)));

        // The launch skill is 99, with 3 actions starting at action 990; the remote skill is 100.
        JSONObject launch = new JSONObject(RobotSkillsUtil.getLaunchSkill());
        assertEquals(99, launch.getInt("skill_id"));
        assertEquals(3, launch.getJSONArray("actions").length());
        assertEquals(990, launch.getJSONArray("actions").getJSONObject(0).getInt("action_id"));
        assertEquals(100, new JSONObject(RobotSkillsUtil.getRemoteSkill()).getInt("skill_id"));
    }

    @Test
    public void skillsAndActionsAreAddedOrderedSelectedAndDeleted() throws Exception {
        // another skill with the same action ids, which the changes to skill 50 leave alone
        RobotSkillsUtil.addSingleSkill("{\"skill_id\":51,\"skill_img\":\"d\",\"select_status\":false,\"actions\":["
                + action(5001, 40, 1) + "," + action(5002, 40, 2) + "]}");
        // Trace for skill 50: this add gives 5001 (servo_0 10, order 1) and 5002 (20, 2). The next
        // add updates 5002 to 25 and adds 5003 (30, 3). addSkill sets the image to b and 5001 to
        // 15. The new order puts 5003 at 1 and 5001 at 3, and its servo_0 of 0 overwrites neither.
        // Deleting 5002 leaves 5003 and then 5001.
        RobotSkillsUtil.addSingleSkill("{\"skill_id\":50,\"skill_img\":\"a\",\"select_status\":false,\"actions\":["
                + action(5001, 10, 1) + "," + action(5002, 20, 2) + "]}");
        // a known skill: the stored action is updated, the new one added
        RobotSkillsUtil.addSingleSkill("{\"skill_id\":50,\"skill_img\":\"a\",\"select_status\":false,\"actions\":["
                + action(5002, 25, 2) + "," + action(5003, 30, 3) + "]}");
        RobotSkillsUtil.addSkill("{\"skill_id\":50,\"skill_img\":\"b\",\"select_status\":false,\"actions\":["
                + action(5001, 15, 1) + "]}");
        RobotSkillsUtil.updateSkillActionsOrder("{\"skill_id\":50,\"actions\":[" + action(5001, 0, 3) + ","
                + action(5003, 0, 1) + "]}");
        RobotSkillsUtil.updateSelectStatus(50, true);
        RobotSkillsUtil.deleteAction(50, 5002);

        JSONArray skills = new JSONObject(RobotSkillsUtil.querySkills(true)).getJSONArray("skills");
        // Skill 50 is taken from the end of the list, after the selected default skills.
        JSONObject skill = skills.getJSONObject(skills.length() - 1);
        assertEquals(50, skill.getInt("skill_id"));
        assertEquals("b", skill.getString("skill_img"));
        JSONArray actions = skill.getJSONArray("actions");
        assertEquals(2, actions.length());
        assertEquals(5003, actions.getJSONObject(0).getInt("action_id"));
        assertEquals(30, actions.getJSONObject(0).getInt("servo_0"));
        assertEquals(5001, actions.getJSONObject(1).getInt("action_id"));
        assertEquals(15, actions.getJSONObject(1).getInt("servo_0"));

        RobotSkillsUtil.updateSkillLogo(50, "c");
        assertTrue(RobotSkillsUtil.querySkills(false).contains("\"skill_img\":\"c\""));
        // Skill 51 still holds its own servo_0 of 40 and its orders 1 and 2.
        assertEquals("5001:40:1 5002:40:2", rows("skill_id=51"));
        RobotSkillsUtil.deleteSkill(50);
        RobotSkillsUtil.deleteSkill(51);
        // With both test skills deleted, only the eight default skills are left.
        assertEquals("1 2 3 4 5 6 7 8", skillIds(RobotSkillsUtil.querySkills(false)));

        // one row deleted through the URI its insert returned
        ContentValues values = new ContentValues();
        values.put("skill_id", 52);
        // The insert returns the URI of the new row, and deleting through that URI removes exactly
        // 1 row.
        Uri row = AppActivity.getResolver().insert(RobotSkills.CONTENT_URI, values);
        assertEquals(1, AppActivity.getResolver().delete(row, null, null));
        assertEquals("", rows("skill_id=52"));
    }

    @Test
    public void bleCentralIsFoundConnectedWrittenAndClosed() throws Exception {
        // A central named belnoza with a primary service holding the test characteristic, which
        // can be written and can notify and carries the config descriptor.
        BluetoothDevice central = ShadowBluetoothDevice.newInstance("AA:BB:CC:DD:EE:01");
        shadowOf(central).setName("belnoza");
        BluetoothGattService service = new BluetoothGattService(
                UUID.fromString(RobotControlHelper.BLE_CENTRAL_SERVICE_UUID), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(
                UUID.fromString(RobotControlHelper.BLE_CENTRAL_CHARACTERISTICS_TEST_UUID),
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
        characteristic.addDescriptor(new BluetoothGattDescriptor(
                UUID.fromString(RobotControlHelper.BLE_CONFIG_DESCRIPTOR), BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(characteristic);

        RobotControlHelper.scanCentralDevice();
        // The scan result (RSSI -40) is handed to every scan callback the scan registered, as a
        // real scanner would hand it.
        ScanResult found = new ScanResult(central, null, -40, 0);
        for (ScanCallback callback : shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks())
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, found);
        // Finding the central leads to a GATT connection on it, and the first one is taken.
        BluetoothGatt gatt = shadowOf(central).getBluetoothGatts().get(0);
        // The service is made discoverable before the connection change, so a discovery started on
        // connect can find it; the 100 ms idle lets the callbacks run.
        shadowOf(gatt).addDiscoverableService(service);
        shadowOf(central).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        Phone.run(100);

        RobotControlHelper.sendDataToCentral(42);
        // The value 42 is written as its decimal text, the bytes of "42".
        assertEquals("42", new String(shadowOf(gatt).getLatestWrittenBytes()));
        RobotControlHelper.closeBLEGatt();
        assertTrue(shadowOf(gatt).isClosed());
    }
}
