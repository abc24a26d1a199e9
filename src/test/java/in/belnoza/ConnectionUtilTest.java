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
import java.util.Arrays;

import in.belnoza.util.ConnectionUtil;
import in.belnoza.util.RobotControlHelper;
import in.belnoza.util.RobotProtocol;

/**
 * The robot link: a robot that answers "error" is held by another phone, and the link comes up
 * once the robot answers "success", even split across packets as its frames may be, then keeps it
 * alive with a heartbeat every 5 s.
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

        // free now, the robot's status text and two voltage frames come in pieces (3 bytes, 5 + 3,
        // 5), then 3 bytes of a frame the link cuts off, which the next link must not take up
        byte[] frames = new byte[16];
        System.arraycopy(voltageFrame(82), 0, frames, 0, 8);
        System.arraycopy(voltageFrame(73), 0, frames, 8, 8);
        try (Socket s = busy.accept(); OutputStream os = s.getOutputStream()) {
            for (byte[] piece : new byte[][]{"suc".getBytes(StandardCharsets.US_ASCII), "cess".getBytes(StandardCharsets.US_ASCII),
                    Arrays.copyOfRange(frames, 0, 3), Arrays.copyOfRange(frames, 3, 11), Arrays.copyOfRange(frames, 11, 16),
                    Arrays.copyOfRange(frames, 0, 3)}) {
                os.write(piece);
                os.flush();
                Thread.sleep(200);
            }
            assertTrue(Phone.waitFor(() -> ConnectionUtil.getConnectionStatus() == ConnectionUtil.STATUS_ONLINE
                    && RobotControlHelper.robotGetVoltage() == 50, 3000));
        }
        busy.close();
        ConnectionUtil.disconnect();

        Phone.Transcript robot = new Phone.Transcript();
        Phone.startRobot(robot.out, "voltage=8.2");
        assertTrue(Phone.waitFor(() -> ConnectionUtil.getConnectionStatus() == ConnectionUtil.STATUS_ONLINE, 5000));
        assertTrue(robot.expect("robot got: heartbeat"));
        assertTrue(robot.expect("robot got: heartbeat"));
        assertEquals(100, RobotControlHelper.robotGetVoltage());
    }

    /** A voltage frame as the robot sends it, in tenths of a volt. */
    private static byte[] voltageFrame(int tenths) {
        int sum = 0xff + 5 + tenths + 0xff;
        return RobotProtocol.robot_Encode_Protocol(new byte[]{(byte) 0xff, 5, 0, (byte) tenths, 0, (byte) (sum >> 8), (byte) sum, (byte) 0xff});
    }
}
