package com.example.android.activity;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.Spinner;
import android.widget.TextView;

import com.example.android.Phone;
import com.example.android.bluetoothchat.R;
import com.example.android.glovecontrol.GloveController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

/**
 * DeviceInspect: the handshake shows each sensor's state, and the gestures the glove makes after a
 * reset cast the robot's skills until the screen is closed.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceInspectTest {

    @Test
    public void inspectShowsSensorStatesAndGesturesCastRobotSkills() throws Exception {
        Phone.Transcript robot = new Phone.Transcript();
        Phone.startRobot(robot.out);
        List<String> gestures = Files.readAllLines(Paths.get("stubs/gestures.script"));
        List<String> script = new ArrayList<>(gestures);
        script.add(0, "nodes 1 1 1 1 1 1 1 1 1 1 1 0 1 1");
        script.add("wait 1500"); // the gestures made again once the screen is closed
        script.addAll(gestures);
        Phone.startGlove(Phone.setUp(), script, new Phone.Transcript().out);
        GloveSetting setting = Robolectric.buildActivity(GloveSetting.class).setup().get();
        ((Spinner) setting.findViewById(R.id.gloveOperator)).setSelection(2);
        assertTrue(Phone.waitFor(() -> GloveController.getInstance().getGloveStatus() == 3, 5000));
        Phone.run(300);
        ((Spinner) setting.findViewById(R.id.gloveOperator)).setSelection(3);

        setting.openInspect(null);
        ActivityController<DeviceInspect> opened = Robolectric.buildActivity(DeviceInspect.class,
                shadowOf(setting).getNextStartedActivity()).setup();
        DeviceInspect inspect = opened.get();
        inspect.startInspect(null);
        TextView info = inspect.findViewById(R.id.sensorInfo);
        assertTrue(Phone.waitFor(() -> info.getText().toString().startsWith("右手信息"), 3000));
        assertTrue(info.getText().toString().contains("Wrist is Valid\n"));
        assertTrue(info.getText().toString().contains("Thumb_1 is NotFound\n"));
        assertTrue(info.getText().toString().contains("Palm is Valid\n"));

        // fist, aim, open palm, then the palm swung right (stubs/gestures.script)
        assertTrue(Phone.waitFor(() -> gestures().contains("SliceR"), 15000));
        assertTrue(gestures(), gestures().matches("Palm sensor joints reset Guard Aim Palm .*SliceR.*"));
        // each casts its defaultSkills entry: guard (3), aim (2), slice right (0)
        assertTrue(robot.expect("custom action, time 10, servos 0=36 1=12 2=24 3=31 4=12 5=36"));
        assertTrue(robot.expect("custom action, time 10, servos 0=40 1=24 2=24 3=31 4=24"));
        assertTrue(robot.expect("custom action, time 10, servos 0=40 1=8 2=24 3=40"));

        // closed, the screen casts no more skills: the fist made again stays off the robot
        opened.pause().stop().destroy();
        Phone.run(1000); // the last skill's actions reach the robot
        robot.skip();
        assertTrue(Phone.waitFor(() -> gestures().split("Guard", -1).length > 2, 10000));
        Phone.run(500);
        assertFalse(robot.sinceMark(), robot.sinceMark().contains("custom action"));
    }

    /** What PoseEstimator fired, and the reset, in order. */
    private static String gestures() {
        return ShadowLog.getLogsForTag("gesture").stream().map(l -> l.msg).collect(Collectors.joining(" "));
    }
}
