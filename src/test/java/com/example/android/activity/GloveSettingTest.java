/*
 * Drives GloveSetting under Robolectric with a scripted glove from Phone.startGlove and the robot
 * transcript that Phone.startRobot feeds once per class. Each test builds its glove script from
 * OPEN_HAND plus its own lines. It opens the screen with open, or with connect, which also selects
 * spinner position 2 and waits for controller status 3. It then clicks views or selects spinner
 * items, and checks the glove or robot transcript, files in the public Documents folder, chart
 * data or GloveCtrl angles. disconnect runs after every test so the GloveController singleton and
 * the scripted glove do not carry a link into the next test.
 */
package com.example.android.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.example.android.Phone;
import com.example.android.bluetoothchat.DeviceListActivity;
import com.example.android.bluetoothchat.R;
import com.example.android.glove.GloveCtrl;
import com.example.android.glovecontrol.GloveController;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import fr.arnaudguyon.smartgl.opengl.Object3D;
import fr.arnaudguyon.smartgl.opengl.SmartGLView;
import standin.GloveStandIn;

/**
 * GloveSetting and the screens it opens, with the stand-in glove at the other end of the link and
 * the stand-in robot behind BelnozaControl.
 */
@RunWith(RobolectricTestRunner.class)
public class GloveSettingTest {
    /**
     * Static because startRobot runs only once for the class, so every test reads the same
     * transcript and uses skip to pass over frames that earlier calls produced.
     */
    private static final Phone.Transcript robot = new Phone.Transcript();
    private static final List<String> OPEN_HAND = new ArrayList<>();

    static {
        // Node 13 goes first, then nodes 0 to 12. Each line gives w x y z (see GloveDataTest), so
        // w = 1 puts every node at the identity rotation before a test's own lines run.
        OPEN_HAND.add("quat 13 1 0 0 0");
        for (int i = 0; i < 13; i++)
            OPEN_HAND.add("quat " + i + " 1 0 0 0");
    }

    /**
     * A new instance per test, since JUnit builds a fresh test object for each test method.
     */
    private final Phone.Transcript glove = new Phone.Transcript();
    /**
     * Set only by open. It stays null in tests that never call open, which is why disconnect
     * checks it.
     */
    private GloveStandIn standIn;

    /**
     * Runs before any test in the class, so the robot is already listening when GloveSetting or a
     * key handler first sends to it.
     */
    @BeforeClass
    public static void startRobot() {
        Phone.startRobot(robot.out);
    }

    /**
     * Copies OPEN_HAND rather than changing it, so the shared prefix stays the same for every
     * test.
     */
    private static List<String> script(String... lines) {
        List<String> script = new ArrayList<>(OPEN_HAND);
        script.addAll(Arrays.asList(lines));
        return script;
    }

    /**
     * The glove script starts before the screen is built. The first test shows that building the
     * screen alone starts DeviceListActivity.
     */
    private GloveSetting open(List<String> script) throws Exception {
        BluetoothDevice device = Phone.setUp();
        standIn = Phone.startGlove(device, script, glove.out);
        return Robolectric.buildActivity(GloveSetting.class).setup().get();
    }

    /**
     * Spinner position 2 connects. The 5 s wait on status 3 means callers always get a screen
     * whose glove link is already up.
     */
    private GloveSetting connect(List<String> script) throws Exception {
        GloveSetting screen = open(script);
        select(screen, 2);
        assertTrue(Phone.waitFor(() -> GloveController.getInstance().getGloveStatus() == 3, 5000));
        return screen;
    }

    /**
     * The 100 ms from Phone.run give the selection's effects time to happen before the caller
     * checks them.
     */
    private static void select(Activity screen, int position) throws InterruptedException {
        ((Spinner) screen.findViewById(R.id.gloveOperator)).setSelection(position);
        Phone.run(100);
    }

    /**
     * Returns the next activity Robolectric saw started, or null if the click started none.
     */
    private static Intent click(Activity screen, View view) throws InterruptedException {
        view.performClick();
        Phone.run(100);
        return shadowOf(screen).getNextStartedActivity();
    }

    /**
     * Runs after every test, including failed ones, so a link left open cannot reach the next
     * test.
     */
    @After
    public void disconnect() {
        GloveController.getInstance().disconnectGlove();
        if (standIn != null)
            standIn.stop();
    }

    @Test
    public void spinnerListsDevicesMakesDiscoverableConnectsResetsAndDisconnects() throws Exception {
        // Node 9 is written with w = cos 30° ≈ 0.8660 and x = sin 30° = 0.5, which is a 60° turn.
        // The 2 s wait keeps the angle at 0 just after the reset and lets it reach 60 later.
        GloveSetting screen = open(script("wait 2000", "quat 9 0.8660 0.5 0 0"));
        // Building the screen alone launches the device picker.
        Intent list = shadowOf(screen).getNextStartedActivity();
        assertEquals(DeviceListActivity.class.getName(), list.getComponent().getClassName());

        // Position 1 asks the system to make the phone discoverable, for 300 seconds.
        select(screen, 1);
        Intent discoverable = shadowOf(screen).getNextStartedActivity();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE, discoverable.getAction());
        assertEquals(300, discoverable.getIntExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 0));

        select(screen, 2);
        assertTrue(Phone.waitFor(() -> GloveController.getInstance().getGloveStatus() == 3, 5000));
        Phone.run(300);
        // Position 3 resets. The first angle read after it is 0 within 1 degree, and the scripted
        // turn arriving about 2 s in moves it to 60.
        select(screen, 3);
        assertEquals(0, GloveCtrl.GetSingleton().GetCurrentAngle()[0], 1);
        // the right forearm turns 60 degrees about its x axis
        assertTrue(Phone.waitFor(() -> Math.abs(GloveCtrl.GetSingleton().GetCurrentAngle()[0] - 60) < 1, 3000));

        // Position 4 disconnects and drops the status to 0.
        select(screen, 4);
        assertEquals(0, GloveController.getInstance().getGloveStatus());
    }

    @Test
    public void recordDataWritesEachSensorsQuaternionEverySecond() throws Exception {
        // Node 2 is written with w = x = 0.7071, a 90° turn about x.
        GloveSetting screen = connect(script("quat 2 0.7071 0.7071 0 0"));
        Button recorder = screen.findViewById(R.id.quaternionRecorder);
        recorder.performClick();
        // The button's text switches between "Stop Record" and "record data" and shows which state
        // the recorder is in.
        assertEquals("Stop Record", recorder.getText().toString());
        // 2.3 s of recording yields two once-a-second records. Each record opens with the same
        // header text, so two copies of it are counted.
        Phone.run(2300);
        recorder.performClick();
        assertEquals("record data", recorder.getText().toString());

        File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS), "quaternion.txt");
        String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        assertEquals(2, text.split("右手信息").length - 1);
        // Each sensor prints as x|y|z|w. Node 2, named Index_0 here, shows
        // [0.7071|0.0|0.0|0.7071], and the untouched palm shows the identity with w = 1 last.
        assertTrue(text.contains("Index_0 :[0.7071|0.0|0.0|0.7071]"));
        assertTrue(text.contains("Palm :[0.0|0.0|0.0|1.0]"));
    }

    /**
     * Reads the six bounds from the first "write calibration of node N" line in the order x min, x
     * max, y min, y max, z min, z max. The colon after N keeps node 1 from matching node 13. The
     * test fails if no such line exists.
     */
    private static float[] flashedRange(String transcript, int node) {
        Matcher m = Pattern.compile("write calibration of node " + node + ": x (\\S+)\\.\\.(\\S+), y (\\S+)\\.\\.(\\S+), z (\\S+)\\.\\.(\\S+),")
                .matcher(transcript);
        assertTrue("node " + node + " written", m.find());
        float[] range = new float[6];
        for (int i = 0; i < 6; i++)
            range[i] = Float.parseFloat(m.group(i + 1));
        return range;
    }

    @Test
    public void startAndEndCalibrateFitEachSensorWithEnoughSamplesAndWriteItToFlash() throws Exception {
        // The samples to fit come from stubs/glove.script.
        GloveSetting screen = connect(Files.readAllLines(Paths.get("stubs/glove.script")));
        screen.findViewById(R.id.startCalibrate).performClick();
        // Both commands must reach the glove before 1.5 s of samples are taken.
        assertTrue(glove.expect("glove got: start calibration"));
        assertTrue(glove.expect("glove got: erase flash"));
        Phone.run(1500);

        // End calibrate: fit now, and write each node until the glove acknowledges it
        screen.findViewById(R.id.endCalibrate).performClick();
        TextView log = screen.findViewById(R.id.logview);
        // Waits up to 8 s for the success text to appear in the log view.
        assertTrue(Phone.waitFor(() -> log.getText().toString().contains("校准成功！"), 8000));
        String written = glove.sinceMark();
        assertTrue(written.contains("send data off"));
        float[] node0 = flashedRange(written, 0);
        // Each axis is centre ± half-width: x 12.5 ± 45 gives -32.5..57.5, y -8 ± 40 gives
        // -48..32, and z 30 ± 38 gives -8..68. Each bound is checked to within 0.5.
        float[] expected = {12.5f - 45, 12.5f + 45, -8 - 40, -8 + 40, 30 - 38, 30 + 38};
        for (int i = 0; i < 6; i++)
            assertEquals(expected[i], node0[i], 0.5);
        flashedRange(written, 1);
        flashedRange(written, 13);
        // Node 2 lacks enough samples in the script, so no range is written for it.
        assertFalse(written.contains("node 2:"));
        assertTrue(written.contains("stop calibration"));

        // Start calibrate ends its 15 s window the same way, without waiting for acknowledgements
        glove.skip();
        // Waits up to 20 s for the success message logged under the "glove" tag, enough to cover
        // the 15 s window.
        assertTrue(Phone.waitFor(() -> ShadowLog.getLogsForTag("glove").stream()
                .anyMatch(l -> l.msg.equals("校准成功！")), 20000));
        // The second fit gives node 0 the same x maximum, 57.5, as the first.
        assertEquals(expected[1], flashedRange(glove.sinceMark(), 0)[1], 0.5);
    }

    @Test
    public void showChartsPlotsSensorZeroAndRecordsItsAcceleration() throws Exception {
        // The two raw frames for sensor 0 arrive 300 ms apart, and each field of the second is one
        // more than in the first. That lets the newest plotted values be told apart.
        GloveSetting screen = connect(script("waitcmd 0x10", "raw 0 1 2 3 4 5 6 7 8 9", "wait 300",
                "raw 0 2 3 4 5 6 7 8 9 10"));
        Intent intent = click(screen, screen.findViewById(R.id.showCharts));
        ActivityController<ShowCharts> opened = Robolectric.buildActivity(ShowCharts.class, intent).setup();
        ShowCharts charts = opened.get();
        Phone.run(600);
        assertTrue(glove.expect("glove got: quaternions of sensor 0"));
        RelativeLayout area = charts.findViewById(R.id.chartArea);
        // The chart is the first child of chartArea and is replaced when the data type changes.
        // The test therefore reads it again after each selection.
        LineChart chart = (LineChart) area.getChildAt(0);
        // Quaternion mode plots four data sets (index 3 exists). The accelerometer mode below has
        // only three.
        assertNotNull(chart.getData().getDataSetByIndex(3));
        int points = chart.getData().getDataSetByIndex(0).getEntryCount();
        assertTrue(points > 12);
        // the chart takes its new points on the main thread only, where it is drawn and replaced
        Thread.sleep(300);
        assertEquals(points, chart.getData().getDataSetByIndex(0).getEntryCount());

        ((Spinner) charts.findViewById(R.id.dataType)).setSelection(1);
        Phone.run(1500);
        assertTrue(glove.expect("glove got: raw data of sensor 0 on"));
        chart = (LineChart) area.getChildAt(0);
        assertEquals(null, chart.getData().getDataSetByIndex(3));
        File csv = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS), "Acclerate.csv");
        String rows = new String(Files.readAllBytes(csv.toPath()), StandardCharsets.UTF_8);
        assertTrue(rows.startsWith("x,y,z\n"));
        // A row made of the first three values of the second raw frame.
        assertTrue(rows.contains("\n2.0,3.0,4.0\n"));

        ((Spinner) charts.findViewById(R.id.dataType)).setSelection(2);
        Phone.run(500);
        chart = (LineChart) area.getChildAt(0);
        float[] newest = new float[3];
        for (int i = 0; i < 3; i++) {
            ILineDataSet line = chart.getData().getDataSetByIndex(i);
            newest[i] = line.getEntryForIndex(line.getEntryCount() - 1).getY();
        }
        assertArrayEquals(new float[]{5, 6, 7}, newest, 0);

        // leaving the accelerometer, or closing the screen while it records, ends the recording
        long size = csv.length();
        Phone.run(300);
        assertEquals(size, csv.length());
        ((Spinner) charts.findViewById(R.id.dataType)).setSelection(1);
        Phone.run(500);
        // Back on type 1 the file has rows beyond its header again. The destroy below then stops
        // it growing.
        assertTrue(csv.length() > "x,y,z\n".length());
        opened.pause().stop().destroy();
        size = csv.length();
        Phone.run(300);
        assertEquals(size, csv.length());
    }

    @Test
    public void showCubeTurnsTheCubeWithTheGlove() throws Exception {
        // Node 0 is written 2.5 s in with w = z = 0.7071, a 90° turn about z.
        GloveSetting screen = connect(script("wait 2500", "quat 0 0.7071 0 0 0.7071"));
        Intent intent = click(screen, screen.findViewById(R.id.showCube));
        ShowCube cube = Robolectric.buildActivity(ShowCube.class, intent).setup().get();
        SmartGLView view = cube.findViewById(R.id.fragmentGLView);
        // The renderer gets its object shortly after setup, so the test polls for it instead of
        // reading it at once.
        assertTrue(Phone.waitFor(() -> !view.getSmartGLRenderer().getObjects().isEmpty(), 1000));
        Object3D shown = view.getSmartGLRenderer().getObjects().get(0);
        // rotZ starts at 0 and follows the glove to 90, each checked to within 0.5.
        assertEquals(0, shown.getRotZ(), 0.5);
        assertTrue(Phone.waitFor(() -> Math.abs(shown.getRotZ() - 90) < 0.5, 3000));

        Intent inspect = click(screen, findInspect(screen));
        assertEquals(DeviceInspect.class.getName(), inspect.getComponent().getClassName());
    }

    /**
     * Finds the view by its shown text, "Inspect glove", rather than by id. get(0) throws if no
     * view shows that text.
     */
    private static View findInspect(Activity screen) {
        ArrayList<View> found = new ArrayList<>();
        screen.getWindow().getDecorView().findViewsWithText(found, "Inspect glove", View.FIND_VIEWS_WITH_TEXT);
        return found.get(0);
    }

    @Test
    public void gamepadKeysDriveTheRobotThroughBelnozaControl() throws Exception {
        // The glove is opened but never connected. Key handling works through the robot link
        // alone.
        GloveSetting screen = open(OPEN_HAND);
        // Drops robot frames left by earlier tests so each expect below sees this test's frames
        // first.
        robot.skip();
        // Row k of frames holds the robot frames after key down and after key up for keys[k].
        // D-pad up moves forward, R2 turns anticlockwise, and R1 keeps the ray gun on while held.
        int[][] keys = {{KeyEvent.KEYCODE_DPAD_UP}, {KeyEvent.KEYCODE_BUTTON_R2}, {KeyEvent.KEYCODE_BUTTON_R1}};
        String[][] frames = {{"move forward", "robot got: stop"}, {"move anticlockwise", "robot got: stop"},
                {"ray gun on", "ray gun off"}};
        for (int k = 0; k < keys.length; k++) {
            assertTrue(screen.onKeyDown(keys[k][0], new KeyEvent(KeyEvent.ACTION_DOWN, keys[k][0])));
            assertTrue(robot.expect(frames[k][0]));
            assertTrue(screen.onKeyUp(keys[k][0], new KeyEvent(KeyEvent.ACTION_UP, keys[k][0])));
            assertTrue(robot.expect(frames[k][1]));
        }
        // Button X has no mapping, so onKeyDown reports it unhandled with false.
        assertFalse(screen.onKeyDown(KeyEvent.KEYCODE_BUTTON_X, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_X)));
    }

    @Test
    public void withBluetoothOffItAsksToEnableItAndLeavesOnRefusal() throws Exception {
        // Builds the screen with Bluetooth off and the enable request refused.
        GloveSetting screen = Phone.refuseBluetooth(GloveSetting.class);
        assertEquals(screen.getString(R.string.bt_not_enabled_leaving), ShadowToast.getTextOfLatestToast());
        assertTrue(screen.isFinishing());
    }
}
