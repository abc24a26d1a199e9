/*
 * Stand-in for the sensor glove, which is a device and is not rebuilt. It runs inside the app's
 * process: under Robolectric the phone's RFCOMM socket is a pair of pipes, and the launcher hands
 * this class both ends. It plays a script of glove packets once the app has connected, answers
 * the handshake with its node states and each flash write with success, sends the next firmware
 * block request after each block, and prints every command it receives in readable form.
 *
 * Script lines (# starts a comment; ids are sensor ids 0-31, 12 on a left glove, 13 on a right):
 *   quat <id> <w> <x> <y> <z>                quaternion packet
 *   mag <id> <x> <y> <z>                     magnetometer packet
 *   raw <id> <ax> <ay> <az> <gx> <gy> <gz> <mx> <my> <mz>   raw sensor packet
 *   magcal <id> <cx> <cy> <cz> <rx> <ry> <rz> <count>     count magnetometer samples spread over
 *                                            the ellipsoid, as when the glove is turned every way
 *   ota <major> <minor>                      firmware update request from a glove at that version
 *   nodes <s0> <s1> ... <s13>                node states for the handshake reply (1 valid, 0 not)
 *   wait <ms>                                pause
 *   waitcmd <command byte>                   pause until the app sends that command
 *   loop                                     start the script again
 */
package standin;

import android.bluetooth.BluetoothSocket;

import com.example.android.glove.Helper;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class GloveStandIn {
    private static final int SENSOR_COUNT = 14;

    private final BluetoothSocket socket;
    private final DataInputStream fromApp;
    private final OutputStream toApp;
    private final List<String> script;
    private final PrintStream log;
    private final byte[] nodeStates = new byte[SENSOR_COUNT];
    private final List<Integer> commandsSeen = new ArrayList<>();
    private final ByteArrayOutputStream firmware = new ByteArrayOutputStream();
    private byte glovesMajor, glovesMinor;
    private volatile boolean running;

    public GloveStandIn(BluetoothSocket socket, InputStream fromApp, OutputStream toApp, List<String> script,
                        PrintStream log) {
        this.socket = socket;
        this.fromApp = new DataInputStream(fromApp);
        this.toApp = toApp;
        this.script = script;
        this.log = log;
        Arrays.fill(nodeStates, (byte) 1);
    }

    public void start() {
        running = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                play();
            }
        }, "glove-stand-in-player").start();
        new Thread(new Runnable() {
            @Override
            public void run() {
                listen();
            }
        }, "glove-stand-in-listener").start();
    }

    public void stop() {
        running = false;
    }

    /**
     * Plays the script once the app has connected. The thread stays alive afterwards: the pipe
     * the app reads fails once the thread that last wrote to it has ended.
     */
    private void play() {
        try {
            while (running && !socket.isConnected())
                Thread.sleep(20);
            for (int line = 0; running && line < script.size(); line++) {
                String[] w = script.get(line).replaceAll("#.*", "").trim().split("\\s+");
                if (w[0].isEmpty())
                    continue;
                if (w[0].equals("loop"))
                    line = -1;
                else
                    play(w);
            }
            while (running)
                Thread.sleep(100);
        } catch (InterruptedException | IOException e) {
            log.println("glove: stopped playing: " + e);
        }
    }

    private void play(String[] w) throws IOException, InterruptedException {
        switch (w[0]) {
            case "quat":
                send(shorts(0x20 | id(w[1]), 10000, numbers(w, 2)));
                break;
            case "mag":
                send(shorts(0x40 | id(w[1]), 100, numbers(w, 2)));
                break;
            case "raw":
                send(shorts(0x80 | id(w[1]), 1, numbers(w, 2)));
                break;
            case "magcal":
                double[] e = numbers(w, 2);
                int count = (int) e[6];
                for (int k = 0; k < count; k++) {
                    // points of a Fibonacci spiral, evenly over the ellipsoid
                    double z = 1 - 2 * (k + 0.5) / count, r = Math.sqrt(1 - z * z), phi = k * Math.PI * (3 - Math.sqrt(5));
                    send(shorts(0x40 | id(w[1]), 100, e[0] + e[3] * r * Math.cos(phi), e[1] + e[4] * r * Math.sin(phi), e[2] + e[5] * z));
                }
                break;
            case "ota":
                glovesMajor = (byte) Integer.parseInt(w[1]);
                glovesMinor = (byte) Integer.parseInt(w[2]);
                firmware.reset();
                send(new byte[]{2, glovesMajor, glovesMinor, glovesMajor, glovesMinor, 0, 0, 0, 0});
                break;
            case "nodes":
                for (int i = 0; i < SENSOR_COUNT && i + 1 < w.length; i++)
                    nodeStates[i] = (byte) Integer.parseInt(w[i + 1]);
                break;
            case "wait":
                Thread.sleep(Long.parseLong(w[1]));
                break;
            case "waitcmd":
                int command = Integer.decode(w[1]);
                synchronized (commandsSeen) {
                    while (running && !commandsSeen.remove(Integer.valueOf(command)))
                        commandsSeen.wait(100);
                }
                break;
            default:
                throw new IllegalArgumentException("glove script: unknown line " + String.join(" ", w));
        }
    }

    private static int id(String s) {
        return Integer.parseInt(s) & 0x1f;
    }

    private static double[] numbers(String[] w, int from) {
        double[] values = new double[w.length - from];
        for (int i = 0; i < values.length; i++)
            values[i] = Double.parseDouble(w[from + i]);
        return values;
    }

    /** A packet of the given first byte and the values as little-endian shorts times scale. */
    private static byte[] shorts(int first, double scale, double... values) {
        ByteBuffer b = ByteBuffer.allocate(1 + 2 * values.length).order(ByteOrder.LITTLE_ENDIAN);
        b.put((byte) first);
        for (double v : values)
            b.putShort((short) Math.round(v * scale));
        return b.array();
    }

    private void send(byte[] packet) throws IOException {
        synchronized (toApp) {
            toApp.write(packet.length);
            toApp.write(packet);
            toApp.flush();
        }
    }

    /**
     * Reads the app's commands. The pipe reports an error while the app thread that last wrote to
     * it has ended and nothing is left to read, so errors are waited out while running.
     */
    private void listen() {
        while (running) {
            try {
                byte[] command = new byte[fromApp.readUnsignedByte()];
                fromApp.readFully(command);
                if (command.length == 0)
                    continue;
                log.println("glove got: " + answer(command));
                synchronized (commandsSeen) {
                    commandsSeen.add(command[0] & 0xff);
                    commandsSeen.notifyAll();
                }
            } catch (IOException e) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException ie) {
                    return;
                }
            }
        }
    }

    /** Answers the command where the glove would, and says what it was. */
    private String answer(byte[] c) throws IOException {
        int arg = c.length > 1 ? c[1] & 0xff : 0;
        switch (c[0] & 0xff) {
            case 0x00:
                byte[] reply = new byte[1 + SENSOR_COUNT];
                System.arraycopy(nodeStates, 0, reply, 1, SENSOR_COUNT);
                send(reply);
                return "handshake, answered with node states " + Arrays.toString(nodeStates);
            case 0x01: return "soft reset";
            case 0x10: return "raw data of sensor " + arg + (c[2] == 1 ? " on" : " off");
            case 0x11: return "quaternions of sensor " + arg;
            case 0x20: return arg == 0 && c[2] == 0 ? "start calibration" : "magnetometer calibration of sensor " + arg + (c[2] == 1 ? " on" : " off");
            case 0x21: return "stop calibration";
            case 0x22: return "offline calibration of sensor " + arg + (c[2] == 1 ? " on" : " off");
            case 0x23: return "send data " + (arg == 1 ? "on" : "off");
            case 0x50: return "vibrate sensor " + arg + " for " + (c[2] & 0xff) * 100 + " ms";
            case 0x70:
                send(new byte[]{3, (byte) arg, 0});
                ByteBuffer f = ByteBuffer.wrap(c, 4, c.length - 4).order(ByteOrder.LITTLE_ENDIAN);
                float[] v = new float[6];
                for (int i = 0; i < 6; i++)
                    v[i] = f.getFloat();
                return String.format("write calibration of node %d: x %.2f..%.2f, y %.2f..%.2f, z %.2f..%.2f, acknowledged",
                        arg, v[0], v[1], v[2], v[3], v[4], v[5]);
            case 0x71: return "read calibration of sensor " + arg;
            case 0x72: return "erase flash";
            case 0x73: return "command " + new String(c, 1, c.length - 1);
            case 0x80: return firmware(c);
            case 0xff: return "set sensor id";
            default: return "unknown command " + Integer.toHexString(c[0] & 0xff);
        }
    }

    /** A firmware block is stored and the next one asked for; the CRC ends the update. */
    private String firmware(byte[] c) throws IOException {
        int pos = ByteBuffer.wrap(c, 3, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
        if (c.length == 8 && pos == -1) {
            byte[] image = firmware.toByteArray();
            boolean ok = Helper.CRC8_Table(image, image.length) == c[7];
            return "firmware " + c[1] + "." + c[2] + " CRC " + (c[7] & 0xff) + ", " + image.length + " bytes received, CRC "
                    + (ok ? "matches" : "does not match");
        }
        if (pos == 0)
            firmware.reset();
        firmware.write(c, 7, c.length - 7);
        int next = pos + c.length - 7;
        if (c.length - 7 == 64)
            send(new byte[]{2, glovesMajor, glovesMinor, c[1], c[2], (byte) next, (byte) (next >> 8), (byte) (next >> 16), (byte) (next >> 24)});
        return "firmware " + c[1] + "." + c[2] + " block at " + pos + ", " + (c.length - 7) + " bytes";
    }
}
