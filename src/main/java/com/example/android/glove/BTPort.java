package com.example.android.glove;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import com.example.android.common.logger.Log;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.UUID;

import in.belnoza.util.Constants;

/**
 * One RFCOMM link to a glove. On the wire each packet, either way, is one length byte followed by
 * that many bytes. A reader thread hands every packet it receives to the handlers registered with
 * DataReceivedListener.
 */
public class BTPort {
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    /**
     * Link state of the last port that changed it, as Constants.GLOVE_STATUS_*.
     */
    public static volatile int _state = Constants.GLOVE_STATUS_NONE;

    public volatile boolean IsOpen = false;
    /**
     * Settled by DataTransferer from the first quaternion of sensor 12 (left) or 13 (right).
     */
    public volatile HandType handType = HandType.Undetermined;

    private BluetoothSocket socket;
    private OutputStream outputStream;
    private volatile boolean closed = false;

    public interface ConnectState {
        boolean callback();
    }

    public HandType getHandType() {
        return handType;
    }

    public void setHandType(HandType handType) {
        this.handType = handType;
    }

    /**
     * Connects off the calling thread, then reads packets until the link closes.
     */
    public void Connect(final BluetoothDevice device) {
        _state = Constants.GLOVE_STATUS_CONNECTING;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    BluetoothSocket s = device.createRfcommSocketToServiceRecord(SPP_UUID);
                    s.connect();
                    DataInputStream in = new DataInputStream(s.getInputStream());
                    synchronized (BTPort.this) {
                        if (closed) { // closed while connecting
                            s.close();
                            return;
                        }
                        socket = s;
                        outputStream = s.getOutputStream();
                        IsOpen = true;
                    }
                    _state = Constants.GLOVE_STATUS_CONNECTED;
                    Log.i("BTPort", "connected to " + device.getAddress());
                    while (IsOpen) {
                        byte[] packet = new byte[in.readUnsignedByte()];
                        in.readFully(packet);
                        if (IsOpen && packet.length > 0)
                            DataReceivedListener.dataReceived(packet, BTPort.this);
                    }
                } catch (IOException e) {
                    Log.e("BTPort", "link lost: " + e.getMessage());
                }
                // a failed connect or a lost link; a port closed by its owner stays as it is
                if (!closed)
                    Close();
            }
        }, "BTPort").start();
    }

    /**
     * Sends b[0..length) as one packet.
     */
    public synchronized void SendData(byte[] b, int length) throws IOException {
        if (!IsOpen)
            throw new IOException("port not open");
        outputStream.write(length);
        outputStream.write(b, 0, length);
        outputStream.flush();
    }

    public synchronized void Close() {
        closed = true;
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException e) {
                Log.e("BTPort", "close: " + e.getMessage());
            }
            socket = null;
        }
        IsOpen = false;
        _state = Constants.GLOVE_STATUS_NONE;
    }
}
