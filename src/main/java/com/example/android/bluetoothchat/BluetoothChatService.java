package com.example.android.bluetoothchat;

/**
 * State of the Bluetooth chat service that GloveSetting would start and stop. It opens no
 * connection of its own: the glove link is BTPort's.
 */
public class BluetoothChatService {
    public static final int STATE_NONE = 0;
    public static final int STATE_LISTEN = 1;

    private int mState = STATE_NONE;

    public synchronized int getState() {
        return mState;
    }

    public synchronized void start() {
        mState = STATE_LISTEN;
    }

    public synchronized void stop() {
        mState = STATE_NONE;
    }
}
