package com.example.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;

import com.example.android.glovecontrol.GloveController;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.IOException;
import java.io.PrintStream;
import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import standin.GloveStandIn;
import standin.RobotStandIn;

/**
 * The host's part of a run: the phone's state, the glove at the other end of its Bluetooth link,
 * and time passing while the app's threads work.
 */
public final class Phone {
    public static final String GLOVE_ADDRESS = "00:11:22:33:44:55";

    private Phone() {
    }

    /**
     * Bluetooth on with a paired device named "Glove", storage mounted and emulated, and the
     * manifest's permissions granted.
     */
    public static BluetoothDevice setUp() throws PackageManager.NameNotFoundException {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice glove = ShadowBluetoothDevice.newInstance(GLOVE_ADDRESS);
        shadowOf(glove).setName("Glove R");
        shadowOf(adapter).setBondedDevices(Collections.singleton(glove));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowEnvironment.setIsExternalStorageEmulated(true);
        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS).mkdirs();
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS);
        shadowOf(app).grantPermissions(info.requestedPermissions);
        return glove;
    }

    /**
     * Opens the screen with Bluetooth off, and refuses its request to turn Bluetooth on. The glove
     * was paired while Bluetooth was on: the glove classes keep the adapter they first saw.
     */
    public static <T extends Activity> T refuseBluetooth(Class<T> screenClass) throws Exception {
        setUp();
        GloveController.getInstance();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        T screen = Robolectric.buildActivity(screenClass).setup().get();
        Intent enable = shadowOf(screen).getNextStartedActivityForResult().intent;
        if (enable.getAction() == null) // the spinner's first selection opened the device list
            enable = shadowOf(screen).getNextStartedActivityForResult().intent;
        if (!BluetoothAdapter.ACTION_REQUEST_ENABLE.equals(enable.getAction()))
            throw new AssertionError("no request to enable Bluetooth: " + enable);
        shadowOf(screen).receiveResult(enable, Activity.RESULT_CANCELED, null);
        return screen;
    }

    /**
     * Starts the stand-in glove at the far end of the phone's RFCOMM socket. Like a real glove it
     * takes one link at a time: once the app has connected, a second connect is refused.
     */
    public static GloveStandIn startGlove(final BluetoothDevice glove, List<String> script, PrintStream log) throws Exception {
        final BluetoothSocket socket = glove.createRfcommSocketToServiceRecord(UUID.randomUUID());
        ShadowBluetoothSocket pipes = shadowOf(socket);
        GloveStandIn standIn = new GloveStandIn(socket, pipes.getOutputStreamSink(), pipes.getInputStreamFeeder(), script, log);
        standIn.start();
        Thread oneLink = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    while (!socket.isConnected())
                        Thread.sleep(20);
                    // Robolectric hands every connect the device's one socket: the next connect
                    // gets a closed socket instead, which fails with the glove's refusal
                    ShadowBluetoothDevice.reset();
                    BluetoothSocket refused = glove.createRfcommSocketToServiceRecord(UUID.randomUUID());
                    refused.close();
                    shadowOf(refused).setConnectException(new IOException("glove busy: it takes one link at a time"));
                } catch (InterruptedException | IOException e) {
                    throw new IllegalStateException(e);
                }
            }
        }, "glove-one-link");
        oneLink.setDaemon(true);
        oneLink.start();
        return standIn;
    }

    /**
     * Starts the stand-in robot on this machine's port 19331, for the rest of the test JVM.
     */
    public static RobotStandIn startRobot(PrintStream log, String... args) {
        final RobotStandIn robot = new RobotStandIn(args, log);
        Thread server = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    robot.serve();
                } catch (java.io.IOException e) {
                    throw new IllegalStateException(e);
                }
            }
        }, "robot-stand-in-server");
        server.setDaemon(true);
        server.start();
        return robot;
    }

    /**
     * Lets ms pass, running the main looper's tasks as they fall due.
     */
    public static void run(long ms) throws InterruptedException {
        for (long t = 0; t < ms; t += 20) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
    }

    /**
     * What a stand-in printed, read from a mark on: expect waits for a text after the mark and
     * moves the mark past it.
     */
    public static final class Transcript {
        private final java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
        public final PrintStream out = new PrintStream(bytes, true);
        private int mark;

        public synchronized String text() {
            return bytes.toString();
        }

        public void skip() {
            mark = text().length();
        }

        public String sinceMark() {
            return text().substring(mark);
        }

        /** Waits for all the texts after the mark, in any order, then moves the mark to the end. */
        public boolean expectAll(final String... texts) throws InterruptedException {
            boolean seen = waitFor(() -> java.util.Arrays.stream(texts).allMatch(t -> sinceMark().contains(t)), 8000);
            skip();
            return seen;
        }

        public boolean expect(final String s) throws InterruptedException {
            boolean seen = waitFor(() -> text().indexOf(s, mark) >= 0, 8000);
            if (seen)
                mark = text().indexOf(s, mark) + s.length();
            return seen;
        }
    }

    /**
     * Runs the main looper until the condition holds, for at most timeoutMs; says whether it held.
     */
    public static boolean waitFor(BooleanSupplier condition, long timeoutMs) throws InterruptedException {
        for (long t = 0; t < timeoutMs; t += 20) {
            if (condition.getAsBoolean())
                return true;
            run(20);
        }
        return condition.getAsBoolean();
    }
}
