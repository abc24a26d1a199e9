/*
 * Covers the glove data path into the DataWarehouse singleton. Two tests use full links through
 * Phone.startGlove and GloveController, for packet order and a firmware request. Other tests call
 * DataTransferer, MagDataHandler, RawDataHandler, CommandDataHandler and SkeletonCalculator
 * directly, with byte arrays or quaternions built here. Ports come from port, a BTPort carrying
 * only a hand type. The warehouse and handlers are singletons, so values one test writes stay
 * visible to later ones.
 */
package com.example.android.glove;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import com.example.android.Phone;
import com.example.android.glovecontrol.GloveController;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;

import Jama.Quaternion;

/**
 * The glove's packets decoded into DataWarehouse, and the firmware update it asks for.
 */
@RunWith(RobolectricTestRunner.class)
public class GloveDataTest {
    private final DataWarehouse dw = DataWarehouse.GetSingleton();

    /** The glove classes keep the phone's Bluetooth adapter of the test that first makes them. */
    @Before
    public void setUpPhone() throws Exception {
        Phone.setUp();
    }

    /**
     * The 1e-3 tolerance covers 0.7071 standing for √½ ≈ 0.70711.
     */
    private static void assertQuat(float x, float y, float z, float w, Quaternion q) {
        assertEquals(x, q.x, 1e-3);
        assertEquals(y, q.y, 1e-3);
        assertEquals(z, q.z, 1e-3);
        assertEquals(w, q.w, 1e-3);
    }

    @Test
    public void leftGlovePacketsLandInTheRightHandOrder() throws Exception {
        // Left-glove packets for nodes 12, 13 and 0, in that order. The wait is on node 0, the
        // wrist and the last packet sent, so the earlier two have already landed.
        Phone.startGlove(Phone.setUp(), Arrays.asList("quat 12 0.7071 0.7071 0 0", "quat 13 0.5 0.5 0.5 0.5",
                "quat 0 0.7071 0 0.7071 0"), new Phone.Transcript().out);
        GloveController.getInstance().connectGlove();
        assertTrue(Phone.waitFor(() -> dw.SensorNodesLeft[NodeType.Wrist.ordinal()].getCurrent_Quat().y > 0.7, 5000));

        // The first port in the transferer's list carries the left hand.
        assertEquals(HandType.Left, DataTransferer.GetSingleton().getBt_list()[0].getHandType());
        assertQuat(0.7071f, 0, 0, 0.7071f, dw.SensorNodesLeft[NodeType.Palm.ordinal()].getCurrent_Quat());
        assertQuat(0.5f, 0.5f, 0.5f, 0.5f, dw.SensorNodesLeft[NodeType.Forearm.ordinal()].getCurrent_Quat());
        assertQuat(0, 0.7071f, 0, 0.7071f, dw.SensorNodesLeft[NodeType.Wrist.ordinal()].getCurrent_Quat());
        // Left packets leave the right palm at identity.
        assertQuat(0, 0, 0, 1, dw.SensorNodesRight[NodeType.Palm.ordinal()].getCurrent_Quat());
    }

    @Test
    public void firmwareRequestIsAnsweredInBlocksOf64AndTheCrcOfTheFile() throws Exception {
        Phone.Transcript glove = new Phone.Transcript();
        // The scripted glove asks for firmware. 150 bytes from a Random seeded with 7 are written
        // beforehand as Documents/Firmware/sf_1_2.bin.
        Phone.startGlove(Phone.setUp(), Arrays.asList("ota 1 0"), glove.out);
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS), "Firmware");
        dir.mkdirs();
        byte[] image = new byte[150];
        new Random(7).nextBytes(image);
        Files.write(new File(dir, "sf_1_2.bin").toPath(), image);

        GloveController.getInstance().connectGlove();
        // 150 bytes go out as 64 + 64 + 22, at offsets 0, 64 and 128. The glove then confirms the
        // total and the CRC.
        assertTrue(glove.expect("firmware 1.2 block at 0, 64 bytes"));
        assertTrue(glove.expect("firmware 1.2 block at 64, 64 bytes"));
        assertTrue(glove.expect("firmware 1.2 block at 128, 22 bytes"));
        assertTrue(glove.expect("150 bytes received, CRC matches"));
    }

    @After
    public void disconnect() {
        GloveController.getInstance().disconnectGlove();
    }

    /**
     * A port that is never opened and carries only the hand the handlers use to pick the warehouse
     * side.
     */
    private static BTPort port(HandType hand) {
        BTPort port = new BTPort();
        port.setHandType(hand);
        return port;
    }

    /** One node of a packed quaternion packet: id, then w, x, y, z as 12-bit values / 2048. */
    private static byte[] packed(int id, float w, float x, float y, float z) {
        int[] v = {Math.round(w * 2048), Math.round(x * 2048), Math.round(y * 2048), Math.round(z * 2048)};
        return new byte[]{(byte) (0x20 | id), (byte) v[0], (byte) ((v[0] >> 8 & 0xf) | (v[1] >> 8 & 0xf) << 4), (byte) v[1],
                (byte) v[2], (byte) ((v[2] >> 8 & 0xf) | (v[3] >> 8 & 0xf) << 4), (byte) v[3]};
    }

    @Test
    public void packedQuaternionsWideMagnetometerAndRawPacketsAreDecoded() {
        // Two 7-byte nodes in one packet: right sensors 3 and 12.
        byte[] two = new byte[14];
        System.arraycopy(packed(3, 0.5f, -0.5f, 0.25f, -0.75f), 0, two, 0, 7);
        System.arraycopy(packed(12, -1f, 0, 0.125f, 0), 0, two, 7, 7);
        DataTransferer.GetSingleton().DataReceivedHandler(two, port(HandType.Right));
        assertQuat(-0.5f, 0.25f, -0.75f, 0.5f, dw.SensorNodesRight[3].getCurrent_Quat());
        assertQuat(0, 0.125f, 0, -1f, dw.SensorNodesRight[12].getCurrent_Quat());

        // Wide form: a header byte and three little-endian int32 values, so ±70000 fit. Header
        // 0x45 lands on right sensor 5.
        ByteBuffer mag = ByteBuffer.allocate(13).order(ByteOrder.LITTLE_ENDIAN);
        mag.put((byte) 0x45).putInt(-70000).putInt(12).putInt(70000);
        MagDataHandler.getSingleton().DataReceivedHandler(mag.array(), port(HandType.Right));
        assertEquals(-70000f, dw.SensorNodesRight[5].mag_x_q.peek(), 0);
        assertEquals(70000f, dw.SensorNodesRight[5].mag_z_q.peek(), 0);
        // a left glove's sensor 12 is its palm
        MagDataHandler.getSingleton().DataReceivedHandler(new byte[]{0x4c, (byte) 150, 0, 0, 0, (byte) 0xf6, (byte) 0xff},
                port(HandType.Left));
        assertEquals(1.5f, dw.SensorNodesLeft[NodeType.Palm.ordinal()].mag_x_q.peek(), 0);
        assertEquals(-0.1f, dw.SensorNodesLeft[NodeType.Palm.ordinal()].mag_z_q.peek(), 1e-6);

        // Header 0x86, then six floats (accelerometer x, y, z and gyro x, y, z) and three int32
        // magnetometer values. It lands on right sensor 6.
        ByteBuffer raw = ByteBuffer.allocate(37).order(ByteOrder.LITTLE_ENDIAN);
        raw.put((byte) 0x86).putFloat(0.5f).putFloat(-9.81f).putFloat(1f).putFloat(3f).putFloat(4f).putFloat(5f)
                .putInt(-300).putInt(20).putInt(10);
        RawDataHandler.getInstance().DataReceivedHandler(raw.array(), port(HandType.Right));
        assertEquals(-9.81f, dw.SensorNodesRight[6].getCurrent_Acc().y, 0);
        assertEquals(3f, dw.SensorNodesRight[6].getCurrent_gyro().x, 0);
        assertEquals(4f, dw.SensorNodesRight[6].getCurrent_gyro().y, 0);
        assertEquals(-300f, dw.SensorNodesRight[6].mag_x_q.peek(), 0);

        // Header 0x87, then nine int16 values in the same order, read here as plain numbers. It
        // lands on right sensor 7.
        ByteBuffer raw16 = ByteBuffer.allocate(19).order(ByteOrder.LITTLE_ENDIAN);
        raw16.put((byte) 0x87).putShort((short) -2).putShort((short) 3).putShort((short) 4).putShort((short) 5)
                .putShort((short) 6).putShort((short) 7).putShort((short) 8).putShort((short) 9).putShort((short) -10);
        RawDataHandler.getInstance().DataReceivedHandler(raw16.array(), port(HandType.Right));
        assertEquals(-2f, dw.SensorNodesRight[7].getCurrent_Acc().x, 0);
        assertEquals(-10f, dw.SensorNodesRight[7].mag_z_q.peek(), 0);

        // a full queue keeps its newest 1000 samples; a short quaternion is ignored
        for (int i = 0; i < 1001; i++)
            dw.addNewMag(0, 2, new float[]{i, 0, 0});
        // Values 0 to 1000 were added, and 0 was dropped, so the head is 1.
        assertEquals(1f, dw.SensorNodesRight[2].mag_x_q.peek(), 0);
        // Only three floats, so right sensor 2 keeps the identity.
        dw.AddNewQuat(0, 2, new float[]{1, 0, 0});
        assertQuat(0, 0, 0, 1, dw.SensorNodesRight[2].getCurrent_Quat());
    }

    @Test
    public void upperArmsTurnedAboutZGiveSignedSwingAndNoTwist() {
        // All twelve nodes are set to identity (w first) before Reset runs.
        for (int id = 0; id < 12; id++)
            dw.AddNewQuat(0, id, new float[]{1, 0, 0, 0});
        SkeletonCalculator.GetSingleton().Reset();
        // c and s are the cos and sin of 15°, half of the 30° turns below.
        float c = (float) Math.cos(Math.toRadians(15)), s = (float) Math.sin(Math.toRadians(15));
        dw.AddNewQuat(0, 8, new float[]{c, 0, 0, s}); // right upper arm, 30 degrees about z
        dw.AddNewQuat(0, 10, new float[]{c, 0, 0, -s}); // left upper arm, 30 degrees back
        // Indices 1 and 5 show no twist. Both arms read a swing of -30 at indices 2 and 6, though
        // they turned opposite ways about z.
        double[] angles = SkeletonCalculator.GetSingleton().GetCurrentAngle();
        assertEquals(0, angles[1], 0.5);
        assertEquals(-30, angles[2], 0.5);
        assertEquals(0, angles[5], 0.5);
        assertEquals(-30, angles[6], 0.5);
    }

    @Test
    public void portsCountOnlyOnceMadeAndAllCloseTogether() throws Exception {
        DataTransferer dt = DataTransferer.GetSingleton();
        Phone.startGlove(Phone.setUp(), Arrays.asList("wait 5000"), new Phone.Transcript().out);
        dt.IsBTReady = false; // the glove is not found yet
        // Opening while not ready must not count a port. With the flag back, connectGlove opens
        // index 0.
        dt.OpenPort();
        dt.IsBTReady = true;
        GloveController.getInstance().connectGlove();
        assertTrue(Phone.waitFor(() -> dt.IsOpen(0), 5000));
        assertEquals(false, dt.IsOpen(HandType.Right));
        GloveController.getInstance().connectGlove(); // refused: the glove takes one link
        // The refused second connect leaves the transferer's current port unchanged.
        assertEquals(dt.getBt_list()[1], dt.getPort());
        GloveController.getInstance().disconnectGlove();
        // After disconnect the right hand maps to index 0, and no port is current.
        assertEquals(0, dt.getIndexByHandType(HandType.Right));
        assertEquals(null, dt.getPort());
    }

    @Test
    public void handshakeReplyMarksEachNodeOfThatHand() {
        // Byte 0 is the header, and each node i has its flag at reply[i + 1]: 1 marks it Valid, 0
        // NotFound. The left palm (12) and node 3 are cleared.
        byte[] reply = new byte[15];
        Arrays.fill(reply, 1, 15, (byte) 1);
        reply[0] = 0x00;
        reply[12 + 1] = 0; // the left glove's palm
        reply[3 + 1] = 0;
        CommandDataHandler.getSingleton().DataReceivedHandler(reply, port(HandType.Left));
        assertEquals(NodeState.NotFound, dw.SensorNodesLeft[NodeType.Palm.ordinal()].getNodeState());
        assertEquals(NodeState.Valid, dw.SensorNodesLeft[NodeType.Forearm.ordinal()].getNodeState());
        assertEquals(NodeState.NotFound, dw.SensorNodesLeft[3].getNodeState());
        // A left-hand reply leaves right-hand node states unset.
        assertEquals(null, dw.SensorNodesRight[3].getNodeState());
    }
}
