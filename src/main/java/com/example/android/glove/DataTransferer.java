/*
 * Owns the Bluetooth links to up to two gloves and decodes their quaternion packets into the
 * shared DataWarehouse. InitBT must succeed first: it stores the address of a paired device whose
 * name contains "Glove", and the OpenPort variants need that address to connect. OpenPort fills
 * bt_list slots in order, counted by the static deviceOnline, and ClosePort resets that count. The
 * constructor registers this object with DataReceivedListener, which calls DataReceivedHandler.
 * That handler reads the packet type and sensor id from the header byte, sets the port's hand from
 * sensor id 12 or 13, and stores each quaternion under that hand.
 */
package com.example.android.glove;

import Jama.Quaternion;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import com.example.android.common.logger.Log;

import java.util.Arrays;
import java.util.Iterator;
import java.util.Set;

public class DataTransferer implements
        DataReceivedListener.DataRecivedEvent {

    private final static int DEVICE_NUM = 2;
    /**
     * Static count of filled slots: OpenPort writes slot deviceOnline and then increments it, and
     * ClosePort sets it back to 0.
     */
    private static int deviceOnline = 0;
    private static DataTransferer Instance = null;
    protected final int NUM_BYTES = 0x20;
    /**
     * The packet type sits in the header's top three bits, so 0x20 >> 5 is 1 (the value the
     * quaternion branch tests) and 0x40 >> 5 is 2 for magnetometer packets.
     */
    protected final byte PACKET_QUAT = 0x20;// 32
    protected final byte PACKET_MAG = 0x40;// 64
    protected final byte PACKET_RAW = (byte) 0x80;// -128
    protected final byte PACKET_FLASH = 0x03;
    protected final byte PACKET_LOG = (byte) 0xfe;//-2
    protected final byte CMD_HANDSHAKE = 0x00;
    protected final byte CMD_MAGCALI = 0x01;
    BTPort[] bt_list;
    /**
     * A single instance, overwritten for every node decoded from a multi-node packet.
     */
    Quaternion q = new Quaternion();
    private DataWarehouse dw;
    private SkeletonCalculator sc;
    private String MAC;

    BluetoothAdapter bluetoothAdapter;
    public boolean IsBTReady;

    /**
     * Registers this decoder plus the OTA and command handlers with DataReceivedListener.
     */
    private DataTransferer() {
        dw = DataWarehouse.GetSingleton();
        sc = SkeletonCalculator.GetSingleton();
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        IsBTReady = false;
        bt_list = new BTPort[DEVICE_NUM];
        DataReceivedListener.addListener(this);
        DataReceivedListener.addListener(OtaHandler.getInstance());
        DataReceivedListener.addListener(CommandDataHandler.getSingleton());
    }

    /**
     * Any exception, such as an empty slot or an index outside 0..1, gives false.
     */
    public boolean IsOpen(int index) {
        boolean res = false;
        try {
            res = bt_list[index].IsOpen;
        } catch (Exception ex) {
        }
        return res;
    }

    /**
     * Only the first non-null slot whose hand matches is checked; if no slot matches, the result
     * is false.
     */
    public boolean IsOpen(HandType handType) {
        boolean res = false;
        for (BTPort btPort :
                bt_list) {
            if (btPort == null || btPort.handType != handType)
                continue;

            try {
                res = btPort.IsOpen;
            } catch (Exception ex) {
            }
            break;
        }
        return res;
    }

    public BTPort[] getBt_list() {
        return bt_list;
    }

    public static DataTransferer GetSingleton() {
        if (Instance == null)
            Instance = new DataTransferer();
        return Instance;
    }

    public static int getDeviceNum() {
        return DEVICE_NUM;
    }

    public boolean InitBT() {
        //looks for a paired glove and remembers its address
        if (bluetoothAdapter == null) {
            Log.i("", "bt not supported");
        } else if (!bluetoothAdapter.isEnabled()) {
            Log.i("", "bt not enabled");
        } else {
            Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
            if (!pairedDevices.isEmpty()) {
                // Loop through paired devices
                for (BluetoothDevice device : pairedDevices) {
                    String name = device.getName();
                    // Set iteration order is unspecified, so if several bonded devices match, any
                    // one of them may be picked.
                    if (name.contains("Glove")) {
                        MAC = device.getAddress();
                        IsBTReady = true;
                        return true;
                    }
                }
            }
            Log.i("", "glove not paired");
        }
        return false;
    }

    /**
     * Only counted slots that report open are closed and nulled, but the count is reset in every
     * case, so later OpenPort calls refill from slot 0.
     */
    public void ClosePort() {
        for (int i = 0; i < deviceOnline; i++) {
            if (bt_list[i] == null)
                continue;
            if (bt_list[i].IsOpen) {
                bt_list[i].Close();
                bt_list[i] = null;
            }
        }
        deviceOnline = 0;
    }

    /**
     * Does nothing before InitBT succeeds or once both slots are filled; an open port already in
     * the target slot is closed first.
     */
    public void OpenPort() {
        if (deviceOnline >= DEVICE_NUM || deviceOnline < 0)
            return;
        if (IsBTReady) {
            if (bt_list[deviceOnline] != null) {
                if (bt_list[deviceOnline].IsOpen) {
                    bt_list[deviceOnline].Close();
                    bt_list[deviceOnline] = null;
                }
            }

            bt_list[deviceOnline] = new BTPort();
            // A running discovery scan slows Bluetooth connections, so it is stopped before
            // connecting.
            if (bluetoothAdapter.isDiscovering())
                bluetoothAdapter.cancelDiscovery();

            BluetoothDevice device = bluetoothAdapter.getRemoteDevice(MAC);
            bt_list[deviceOnline].Connect(device);
            deviceOnline++;
        }
    }

    /**
     * Tags the new port with handType before connecting, so IsOpen(HandType) can find it before
     * any packet arrives.
     */
    public void OpenPort(HandType handType) {
        if (deviceOnline >= DEVICE_NUM || deviceOnline < 0)
            return;
        if (IsBTReady) {
            if (bt_list[deviceOnline] != null) {
                if (bt_list[deviceOnline].IsOpen) {
                    bt_list[deviceOnline].Close();
                    bt_list[deviceOnline] = null;
                }
            }

            bt_list[deviceOnline] = new BTPort();
            bt_list[deviceOnline].handType = handType;
            if (bluetoothAdapter.isDiscovering())
                bluetoothAdapter.cancelDiscovery();

            BluetoothDevice device = bluetoothAdapter.getRemoteDevice(MAC);
            bt_list[deviceOnline].Connect(device);
            deviceOnline++;
        }
    }

    /**
     * Targets an explicit slot, ignores IsBTReady and leaves deviceOnline unchanged, so
     * getPort(int) and ClosePort see this slot only if it is already below the count.
     */
    public void OpenPort(String portname, int bandrate, int index) {
        if (index >= DEVICE_NUM || index < 0)
            return;
        if (bt_list[index] != null) {
            if (bt_list[index].IsOpen) {
                bt_list[index].Close();
                bt_list[index] = null;
            }
        }

        bt_list[index] = new BTPort();
        bluetoothAdapter.cancelDiscovery();
        BluetoothDevice device = bluetoothAdapter.getRemoteDevice(MAC);
        bt_list[index].Connect(device);
    }

    /**
     * Returns true even when the slot is empty and nothing is sent; it returns false only when an
     * exception is raised, e.g. an index outside the array.
     */
    public boolean SendData(byte[] b, int length, int index) {
        try {
            if (bt_list[index] != null) {
                bt_list[index].SendData(b, length);
            }
            return true;
        } catch (Exception ex) {
        }
        return false;
    }

    /**
     * Leaves the slot and deviceOnline as they are, so getPort still returns the closed port.
     */
    public void Close(int index) {
        if (index != 0 && index != 1)
            return;
        try {
            bt_list[index].Close();
        } catch (Exception ex) {
        }
    }

    public BTPort getPort(int index) {
        if (index < deviceOnline)
            return bt_list[index];
        return null;
    }

    public String[] GetPorts() {
        //TODO: probably not useful in Android
        return null;
    }

    public BTPort getPort() {
        return deviceOnline > 0 ? bt_list[deviceOnline - 1] : null;
    }

    /**
     * Falls back to 0 when no counted slot matches, which is the same result as a match in slot 0.
     */
    public int getIndexByHandType(HandType handType) {
        for (int i = 0; i < deviceOnline ; i++) {
            if (bt_list[i].getHandType() == handType)
                return i;
        }

        return 0;
    }

    @Override
    public void DataReceivedHandler(byte[] buff, BTPort btPort) {
        // A malformed packet, e.g. an empty buffer, is caught below; nodes decoded before the
        // failure stay stored.
        try {
            // For header 0x2c, 0x2c >> 5 = 1 selects this branch and 0x2c & 0x1f = 12 is the
            // sensor id; header bytes of 0x80 and above are negative, so they never shift to 1.
            if (buff[0] >> 0x05 == 1) // if PACKET_QUAT
            {
                // 17-byte packets are ignored, 9 bytes hold one node as four shorts, and any other
                // length is a run of 7-byte packed nodes.
                if (buff.length == 17){
                    ;//skip
                }else if(buff.length == 9){
                    int sid = buff[0] & 0x1f;

                    // Sensor id 12 sets Left and id 13 sets Right, but only while the port is
                    // still Undetermined; the global GloveType follows that choice.
                    if(btPort.handType == HandType.Undetermined&&sid == 0x0c){
                        btPort.setHandType(HandType.Left);
                        Definition.GloveType = HandType.Left;
                    }else if(btPort.handType == HandType.Undetermined&&sid == 0x0d){
                        btPort.setHandType(HandType.Right);
                        Definition.GloveType = HandType.Right;
                    }

                    float w=0,x=0,y=0,z=0;
                    // Values are in ten-thousandths: raw 10000 gives 1.0 and raw -5000 gives -0.5.
                    w = BitConverter.ToShort(buff,1)/10000f;
                    x = BitConverter.ToShort(buff,3)/10000f;
                    y = BitConverter.ToShort(buff,5)/10000f;
                    z = BitConverter.ToShort(buff,7)/10000f;
                    float[] quat = {w,x,y,z};
                    //left hand sensor ids are mapped to the right hand order
                    if(btPort.handType==HandType.Left) sid = Helper.leftMappedToRight(sid);
                    // The ordinal picks the warehouse array: Right is 0, Left is 1 (with remapped
                    // ids), and Undetermined (2) goes to the single sensor node.
                    dw.AddNewQuat(btPort.handType.ordinal(),sid,quat);
                }else {//read multiple glove joints.

                    // For a 14-byte buffer, nodes start at offsets 0 and 7; copyOfRange zero-pads
                    // a trailing partial node.
                    for (int ii = 0; ii < buff.length; ii += 7) {
                        byte[] singleNodeBuf =  Arrays.copyOfRange(buff,ii,ii+7);

                        int sid = singleNodeBuf[0] & 0x1f;

                        if(btPort.handType == HandType.Undetermined&&sid == 0x0c){
                            btPort.setHandType(HandType.Left);
                            Definition.GloveType = HandType.Left;
                        }else if(btPort.handType == HandType.Undetermined&&sid == 0x0d){
                            btPort.setHandType(HandType.Right);
                            Definition.GloveType = HandType.Right;
                        }

                        float w = 0, x = 0, y = 0, z = 0;

                        // each component is a sign-extended 12-bit value
                        byte[] bb = {0, 0};
                        bb[0] = singleNodeBuf[1];
                        bb[1] = (byte) (singleNodeBuf[2] & 0xf);
                        // Bit 3 of the nibble is the sign bit, and OR-ing in 0xf0 extends it, e.g.
                        // nibble 0x8 becomes 0xf8.
                        if ((bb[1] & 0x8) != 0)
                            bb[1] |= 0xf0;
                        // Dividing by 2048 maps the signed 12-bit range -2048..2047 onto -1 up to
                        // just under 1.
                        w = BitConverter.ToShort(bb, 0) / 2048f;
                        bb[0] = singleNodeBuf[3];
                        // The byte shift sign-extends, but a negative byte always has bit 3 set
                        // here, so the result matches the unsigned high nibble after the OR below.
                        bb[1] = (byte) (singleNodeBuf[2] >> 4);
                        if ((bb[1] & 0x8) != 0)
                            bb[1] |= 0xf0;
                        x = BitConverter.ToShort(bb, 0) / 2048f;
                        bb[0] = singleNodeBuf[4];
                        bb[1] = (byte) (singleNodeBuf[5] & 0xf);
                        if ((bb[1] & 0x8) != 0)
                            bb[1] |= 0xf0;
                        y = BitConverter.ToShort(bb, 0) / 2048f;
                        bb[0] = singleNodeBuf[6];
                        bb[1] = (byte) (singleNodeBuf[5] >> 4);
                        if ((bb[1] & 0x8) != 0)
                            bb[1] |= 0xf0;
                        z = BitConverter.ToShort(bb, 0) / 2048f;

                        q.x = x;
                        q.y = y;
                        q.z = z;
                        q.w = w;

                        //left hand sensor ids are mapped to the right hand order
                        if (btPort.handType == HandType.Left) sid = Helper.leftMappedToRight(sid);
                        dw.AddNewQuat(btPort.handType.ordinal(), sid, q);
                    }
                }
            }//if PACKTYPE_QUA


        } catch (Exception e) {
            //port not open or something
            e.toString();
        }

    }
}
