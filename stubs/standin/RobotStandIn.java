/*
 * Stand-in for the robot, which is a device and is not rebuilt: a small TCP server on this
 * machine's port 19331 that speaks the robot's side of the link with the project's RobotProtocol.
 * On each connection it sends the status text "success", decodes every frame it receives and
 * prints it in readable form, answers the platform requests (model, protocol, wifi name) and
 * sends sensor frames: the battery voltage after each heartbeat, and the hits and shots asked for
 * on its command line once after connecting.
 *
 * Start: java -cp target/classes standin.RobotStandIn [voltage=7.3] [hits=0] [shots=0]
 *        [model=stand-in] [protocol=v1.0.0] [wifi=robot-ap] [port=19331]
 */
package standin;

import in.belnoza.util.RobotProtocol;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RobotStandIn {
    private static final String[] MOVES = {"stop", "forward", "back", "left", "right", "top left",
            "top right", "bottom left", "bottom right", "clockwise", "anticlockwise"};
    private static final String[] LIGHTS = {"off", "blue", "red", "all"};
    /** Gap between two frames sent, so the app reads each frame on its own. */
    private static final int FRAME_GAP_MS = 200;

    private final Map<String, String> settings = new HashMap<>();
    private final PrintStream out;

    public RobotStandIn(String[] args, PrintStream out) {
        settings.put("voltage", "7.3");
        settings.put("hits", "0");
        settings.put("shots", "0");
        settings.put("model", "stand-in");
        settings.put("protocol", "v1.0.0");
        settings.put("wifi", "robot-ap");
        settings.put("port", "19331");
        for (String arg : args) {
            int eq = arg.indexOf('=');
            if (eq < 0 || !settings.containsKey(arg.substring(0, eq)))
                throw new IllegalArgumentException("unknown argument " + arg);
            settings.put(arg.substring(0, eq), arg.substring(eq + 1));
        }
        this.out = out;
    }

    public static void main(String[] args) throws IOException {
        new RobotStandIn(args, System.out).serve();
    }

    /**
     * Accepts connections on 127.0.0.1 for as long as the process runs, each on its own thread.
     */
    public void serve() throws IOException {
        ServerSocket server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(settings.get("port"))));
        out.println("robot stand-in listening on " + server.getLocalSocketAddress());
        while (!server.isClosed()) {
            final Socket socket;
            try {
                socket = server.accept();
            } catch (IOException e) {
                break;
            }
            new Thread(new Runnable() {
                @Override
                public void run() {
                    talk(socket);
                }
            }, "robot-stand-in").start();
        }
    }

    private void talk(Socket socket) {
        out.println("app connected from " + socket.getRemoteSocketAddress());
        try (Socket s = socket) {
            final OutputStream os = s.getOutputStream();
            os.write("success".getBytes(StandardCharsets.US_ASCII));
            os.flush();
            List<byte[]> greeting = new ArrayList<>();
            greeting.add(sensorFrame(0, (int) Math.round(Double.parseDouble(settings.get("voltage")) * 10)));
            for (int i = Integer.parseInt(settings.get("hits")); i > 0; i--)
                greeting.add(sensorFrame(1, 0));
            for (int i = Integer.parseInt(settings.get("shots")); i > 0; i--)
                greeting.add(sensorFrame(2, 0));
            for (byte[] frame : greeting)
                send(os, frame);
            DataInputStream in = new DataInputStream(s.getInputStream());
            while (true) {
                byte[] frame = readFrame(in);
                out.println("robot got: " + describe(frame));
                byte[] reply = reply(frame);
                if (reply != null)
                    send(os, reply);
            }
        } catch (IOException e) {
            out.println("app disconnected");
        }
    }

    private void send(OutputStream os, byte[] frame) throws IOException {
        try {
            Thread.sleep(FRAME_GAP_MS);
        } catch (InterruptedException e) {
            throw new IOException(e);
        }
        synchronized (os) {
            os.write(RobotProtocol.robot_Encode_Protocol(frame));
            os.flush();
        }
    }

    /**
     * Reads one encoded frame and returns it decoded. Fixed frames are 8 bytes; a custom action
     * (0xee) and a set-wifi request run until their closing byte.
     */
    static byte[] readFrame(DataInputStream in) throws IOException {
        byte[] raw = new byte[8];
        in.readFully(raw);
        byte[] frame = RobotProtocol.robot_Decode_Protocol(raw.clone());
        int end;
        if ((frame[0] & 0xff) == 0xee)
            end = 0xee;
        else if (frame[1] == 0x10 && frame[2] == 0x00 && frame[3] == 0x01)
            end = 0xff;
        else
            return frame;
        List<Byte> bytes = new ArrayList<>();
        for (byte b : raw)
            bytes.add(b);
        byte[] decoded;
        do {
            bytes.add(in.readByte());
            byte[] all = new byte[bytes.size()];
            for (int i = 0; i < all.length; i++)
                all[i] = bytes.get(i);
            decoded = RobotProtocol.robot_Decode_Protocol(all);
        } while ((decoded[decoded.length - 1] & 0xff) != end);
        return decoded;
    }

    /** The checksum the robot checks: the sum of all bytes but the two checksum bytes. */
    private static int checksum(byte[] frame) {
        int sum = 0;
        for (int i = 0; i < frame.length; i++)
            if (i != 5 && i != 6)
                sum += frame[i] & 0xff;
        return sum;
    }

    static boolean checksumOk(byte[] frame) {
        return checksum(frame) == ((frame[5] & 0xff) << 8 | (frame[6] & 0xff));
    }

    static String describe(byte[] f) {
        String text;
        int type = f[1] & 0xff, arg = f[2] & 0xff;
        if ((f[0] & 0xff) == 0xee) {
            int n = (f.length - 8) / 2;
            StringBuilder sb = new StringBuilder(f[1] == 1 ? "boot action" : "custom action");
            sb.append(", time ").append(arg).append(", servos");
            for (int i = 0; i < n; i++)
                sb.append(' ').append(f[7 + i]).append('=').append(f[7 + n + i]);
            text = sb.toString();
        } else if (type == 1) {
            text = arg == 0 ? "stop" : "move " + (arg < MOVES.length ? MOVES[arg] : "direction " + arg);
        } else if (type == 2) {
            text = "joint " + arg + " to position " + (f[3] & 0xff);
        } else if (type == 3) {
            text = "stunt light " + (arg < LIGHTS.length ? LIGHTS[arg] : arg);
        } else if (type == 6) {
            text = "erase boot action";
        } else if (type == 7) {
            text = "speed " + arg;
        } else if (type == 9) {
            text = "ray gun " + (arg == 1 ? "on" : "off");
        } else if (type == 0x10) {
            switch (arg) {
                case 0x10: text = "reset"; break;
                case 0x11: text = "model request"; break;
                case 0x12: text = "set MAC address"; break;
                case 0x13: text = "protocol request"; break;
                case 0xff: text = "heartbeat"; break;
                default:
                    if (f[3] == 1) {
                        String[] wifi = new String(f, 7, f.length - 8, StandardCharsets.UTF_8).split("&", -1);
                        text = "set wifi " + wifi[0] + " password " + wifi[1];
                    } else {
                        text = "wifi request";
                    }
            }
        } else {
            text = "unknown frame type " + type;
        }
        return checksumOk(f) ? text : text + " (bad checksum)";
    }

    private byte[] reply(byte[] f) {
        if ((f[0] & 0xff) != 0xff || f[1] != 0x10 || !checksumOk(f))
            return null;
        switch (f[2] & 0xff) {
            case 0x11: return platformFrame(RobotProtocol.PLATFORM_GETMODEL_ECHO, settings.get("model"));
            case 0x13: return platformFrame(RobotProtocol.PLATFORM_GETPROTOCOL_ECHO, settings.get("protocol"));
            case 0x00: return f[3] == 0 ? platformFrame(RobotProtocol.PLATFORM_GETWIFI_ECHO, settings.get("wifi")) : null;
            case 0xff: return sensorFrame(0, (int) Math.round(Double.parseDouble(settings.get("voltage")) * 10));
            default: return null;
        }
    }

    private static byte[] withChecksum(byte[] frame) {
        int sum = checksum(frame);
        frame[5] = (byte) (sum >> 8);
        frame[6] = (byte) sum;
        return frame;
    }

    /** Sensor frame: sub 0 voltage (value in tenths of a volt), 1 pressure (hit), 2 shot. */
    private static byte[] sensorFrame(int sub, int value) {
        return withChecksum(new byte[]{(byte) 0xff, 5, (byte) sub, (byte) value, 0, 0, 0, (byte) 0xff});
    }

    /** Platform reply: the text follows the 7-byte head. */
    private static byte[] platformFrame(int echo, String text) {
        byte[] payload = text.getBytes(StandardCharsets.UTF_8);
        byte[] frame = new byte[8 + payload.length];
        frame[0] = (byte) 0xff;
        frame[1] = RobotProtocol.PLATFORM_ECHO_CTL;
        frame[2] = (byte) echo;
        System.arraycopy(payload, 0, frame, 7, payload.length);
        frame[frame.length - 1] = (byte) 0xff;
        return withChecksum(frame);
    }
}
