package in.belnoza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.example.android.Phone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import in.belnoza.util.ConnectionUtil;
import in.belnoza.util.RobotControlHelper;

/**
 * The robot link: a robot that answers "error" is held by another phone, and the link comes up
 * once the robot answers "success", then keeps it alive with a heartbeat every 5 s.
 */
@RunWith(RobolectricTestRunner.class)
public class ConnectionUtilTest {

    @Test
    public void aBusyRobotIsAConflictAndTheLinkConnectsOnceItIsFree() throws Exception {
        final ServerSocket busy = new ServerSocket();
        busy.setReuseAddress(true);
        busy.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), ConnectionUtil.ROBOT_COMMUNICATION_PORT));
        Thread answer = new Thread(() -> {
            try (Socket s = busy.accept(); OutputStream os = s.getOutputStream()) {
                os.write("error  ".getBytes(StandardCharsets.US_ASCII));
                os.flush();
                Thread.sleep(200);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        answer.start();
        Phone.setUp();
        ConnectionUtil.initialSocket();
        assertTrue(Phone.waitFor(() -> ConnectionUtil.getConnectionStatus() == ConnectionUtil.STATUS_CONFLICT, 5000));
        answer.join();
        busy.close();

        Phone.Transcript robot = new Phone.Transcript();
        Phone.startRobot(robot.out, "voltage=8.2");
        assertTrue(Phone.waitFor(() -> ConnectionUtil.getConnectionStatus() == ConnectionUtil.STATUS_ONLINE, 5000));
        assertTrue(robot.expect("robot got: heartbeat"));
        assertTrue(robot.expect("robot got: heartbeat"));
        assertEquals(100, RobotControlHelper.robotGetVoltage());
    }
}
