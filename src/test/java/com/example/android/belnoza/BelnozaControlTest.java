/*
 * Checks BelnozaControl's static calls against the robot transcript. startRobot starts the robot
 * once for the class. connect runs before each test: it calls initRobot, waits up to 8 s for
 * ConnectionUtil to report online, then skips the connection frames. One test walks stepping,
 * timed and open-ended moves, speed, ray gun, joints, actions and a looping skill through to
 * disconnect. The other checks the frames each Gesture casts and the freeze that follows a cast.
 */
package com.example.android.belnoza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.example.android.Phone;
import com.example.android.activity.GloveSetting;
import com.example.android.belnoza.BelnozaControl.Direction;
import com.example.android.glove.PoseEstimator.Gesture;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import in.belnoza.util.ConnectionUtil;

/**
 * BelnozaControl's calls, as belnoza/Sample.java uses them, reaching the stand-in robot.
 */
@RunWith(RobolectricTestRunner.class)
public class BelnozaControlTest {
    private static final Phone.Transcript robot = new Phone.Transcript();

    @BeforeClass
    public static void startRobot() {
        Phone.startRobot(robot.out);
    }

    @Before
    public void connect() throws Exception {
        Phone.setUp();
        BelnozaControl.initRobot();
        assertTrue(Phone.waitFor(() -> ConnectionUtil.getConnectionStatus() == ConnectionUtil.STATUS_ONLINE, 8000));
        robot.skip();
    }

    @Test
    public void moveSpeedRayGunJointRotateActionAndSkillReachTheRobot() throws Exception {
        // Taken before the step, so the test can measure how long moveByStep keeps moving before
        // its stop.
        long start = System.currentTimeMillis();
        BelnozaControl.moveByStep(Direction.D_DOWN);
        assertTrue(robot.expect("move back"));
        assertTrue(robot.expect("robot got: stop"));
        // The stop arrives no sooner than 500 ms after the step began.
        assertTrue(System.currentTimeMillis() - start >= 500);

        // With a duration, keepMoving sends its own stop. Without one, the robot keeps moving for
        // the 800 ms shown until stopRobot.
        BelnozaControl.keepMoving(Direction.D_UP, 300);
        assertTrue(robot.expect("move forward"));
        assertTrue(robot.expect("robot got: stop"));
        BelnozaControl.keepMoving(Direction.D_LEFT);
        assertTrue(robot.expect("move left"));
        Phone.run(800);
        assertFalse(robot.sinceMark().contains("stop"));
        BelnozaControl.stopRobot();
        assertTrue(robot.expect("robot got: stop"));

        // Speed is held to 0..10: 15 sends 10 and -3 sends 0.
        BelnozaControl.setSpeed(15);
        assertTrue(robot.expect("speed 10"));
        BelnozaControl.setSpeed(-3);
        assertTrue(robot.expect("speed 0"));
        BelnozaControl.robotRayGunShoot(true);
        assertTrue(robot.expect("ray gun on"));
        BelnozaControl.robotRayGunShoot(false);
        assertTrue(robot.expect("ray gun off"));
        BelnozaControl.robotJointCtl(2, 30);
        assertTrue(robot.expect("joint 2 to position 30"));

        // A rotating shot sends the turn, a stop, then ray gun off.
        BelnozaControl.rotateShoot(Direction.D_ANTI_CLOCKWISE);
        assertTrue(robot.expect("move anticlockwise"));
        assertTrue(robot.expect("robot got: stop"));
        assertTrue(robot.expect("ray gun off"));

        // A nine-servo action with every servo at 20 and a time of 10.
        String action = "{\"servo_0\":20,\"servo_1\":20,\"servo_2\":20,\"servo_3\":20,\"servo_4\":20,"
                + "\"servo_5\":20,\"servo_6\":20,\"servo_7\":20,\"servo_8\":20,\"action_execute_time\":10}";
        // The second argument sets the action time. 80 is capped to 50, and 5 gives 10.
        BelnozaControl.robotCustomizeAction(action, 80);
        assertTrue(robot.expect("custom action, time 50, servos 0=20"));
        BelnozaControl.robotCustomizeAction(action, 5);
        assertTrue(robot.expect("custom action, time 10, servos 0=20"));
        // With 0 as the second argument, the one-action skill is sent at least twice. After
        // stopRobotCustomizeSkillTestLoop and 500 ms to settle, no action arrives in the next
        // second.
        BelnozaControl.robotCustomizeSkill("{\"actions\":[" + action + "]}", 0);
        assertTrue(robot.expect("custom action, time 10, servos 0=20"));
        assertTrue(robot.expect("custom action, time 10, servos 0=20"));
        BelnozaControl.stopRobotCustomizeSkillTestLoop();
        Phone.run(500);
        robot.skip();
        Phone.run(1000);
        assertFalse(robot.sinceMark().contains("custom action"));

        BelnozaControl.disconnect();
        assertEquals(ConnectionUtil.STATUS_OFFLINE, ConnectionUtil.getConnectionStatus());
    }

    @Test
    public void eachGestureCastsItsDefaultSkill() throws Exception {
        Robolectric.buildActivity(GloveSetting.class).setup();
        // Each row is a gesture followed by the frames its cast must produce. The servo text is
        // only the start of each full action frame.
        String[][] casts = {
                {"Guard", "servos 0=36 1=12 2=24 3=31 4=12 5=36"},
                {"Aim", "servos 0=40 1=24 2=24 3=31 4=24 5=24"},
                {"SliceR", "servos 0=40 1=8 2=24 3=40"},
                {"SliceL", "servos 0=24 1=24 2=24 3=31 4=8 5=40 6=24 7=8"},
                {"AimRotate", "servos 0=40 1=24 2=24 3=31 4=24 5=24 6=24 7=17 8=10", "ray gun on", "ray gun off"},
                {"SweepR", "servos 0=40 1=24 2=24 3=31 4=40 5=24 6=24 7=17 8=10", "ray gun on", "move clockwise", "stop", "ray gun off"},
                {"SweepL", "servos 0=40 1=24 2=24 3=31 4=40 5=24 6=24 7=17 8=10", "move anticlockwise", "ray gun off"},
                {"Palm", "servos 0=40 1=8 2=24 3=40"}};
        for (String[] cast : casts) {
            BelnozaControl.robotCastSkill(Gesture.valueOf(cast[0]));
            String[] frames = new String[cast.length - 1];
            System.arraycopy(cast, 1, frames, 0, frames.length);
            assertTrue(cast[0], robot.expectAll(frames));
            // 1.5 s lets the cast and its freeze end before skip passes over its frames.
            Phone.run(1500);
            robot.skip();
        }

        // a gesture during the freeze that follows a cast is dropped
        BelnozaControl.robotCastSkill(Gesture.Guard);
        Phone.run(100);
        BelnozaControl.robotCastSkill(Gesture.SliceL);
        Phone.run(2500);
        assertTrue(robot.sinceMark().contains("servos 0=36 1=12"));
        assertFalse(robot.sinceMark().contains("7=8"));
    }
}
