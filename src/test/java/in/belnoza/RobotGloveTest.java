package in.belnoza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.example.android.Phone;

import org.cocos2dx.javascript.AppActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import in.belnoza.util.RobotControlHelper;

/**
 * The glove as the robot side drives it: connect, status, gestures casting the gloveSkills,
 * calibrate and disconnect.
 */
@RunWith(RobolectricTestRunner.class)
public class RobotGloveTest {

    @Test
    public void gloveGesturesCastTheGloveSkills() throws Exception {
        Phone.Transcript robot = new Phone.Transcript();
        Phone.Transcript glove = new Phone.Transcript();
        Phone.startRobot(robot.out);
        List<String> script = Files.readAllLines(Paths.get("stubs/gestures.script"));
        Phone.startGlove(Phone.setUp(), script, glove.out);
        Robolectric.buildActivity(AppActivity.class).setup();
        assertEquals(0, RobotControlHelper.getGloveStatus());

        RobotControlHelper.connectGlove();
        assertTrue(Phone.waitFor(() -> RobotControlHelper.getGloveStatus() == 3, 5000));
        // fist (Guard), aim (Aim), then palm swung right (SliceR): gloveSkills 4, 2 and 0; the
        // open palm that follows the swing stops SliceR before its second action
        assertTrue(robot.expect("custom action, time 10, servos 0=40 1=8 2=24 3=31 4=8 5=40"));
        assertTrue(robot.expect("custom action, time 10, servos 0=40 1=24 2=24 3=31 4=24 5=24 6=24 7=17 8=24"));
        assertTrue(robot.expect("custom action, time 10, servos 0=40 1=8 2=24 3=40"));

        RobotControlHelper.calibrateGlove();
        assertTrue(glove.expect("glove got: start calibration"));
        assertTrue(glove.expect("glove got: erase flash"));
        RobotControlHelper.disconnectGlove();
        assertEquals(0, RobotControlHelper.getGloveStatus());
    }
}
