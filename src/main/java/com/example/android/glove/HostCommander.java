/*
 * Builds command frames for the glove firmware and sends them through the DataTransferer singleton
 * fetched when the class loads. Fixed commands are four bytes: the command code, usually a sensor
 * index, one argument byte and a zero. Flash writes, text commands and OTA chunks put the code in
 * front of a variable-length payload instead. Most senders first call canSend, which needs an
 * index below the device count and an open port. handShake, vibrate, writeFlash and writeCommand
 * send without that check.
 */
package com.example.android.glove;

import android.util.Log;

public class HostCommander {
    private static final byte HC_SENDDATA = 0x23; //whether send data to PC
    private static final byte HC_SETID = (byte) 0xff;//set device id
    private static final byte HC_VIBRATION = 0x50; // to start motor
    private static final byte HC_WRITECALI = 0x70;
    private static final byte HC_READCALI = 0x71;
    private static final byte HC_ERASEFLASH = 0x72;
    private static final byte HC_WRITECOMMAND = 0x73;
    private static final byte HC_HANDSHAKE = 0x00;
    private static final byte HC_STARTMAGCALI = 0x20;//start to calibrate magnetometer
    private static final byte HC_STOPMAGCALI = 0x21;//stop to calibrate magnetometer
    private static final byte HC_USEOFFLINECALI = 0x22;//indicate use offline calibration result
    private static final byte HC_QUAT = 0x11; //whether send quaternions
    private static final byte HC_RAW = 0x10; //whether send raw data
    private static final byte HC_SOFTRESET = 0x01;
    private static final byte HC_STARTMOTOR = 0x50;
    private static final byte HC_OTA_FILE = (byte)0x80;

    private static final byte FLASH_WRITE_SUCCESS = 0x00;
    private static final byte FLASH_WRITE_FAIL = 0x01;

    private static DataTransferer dataTransferer;

    static {
        dataTransferer = DataTransferer.GetSingleton();
    }

    /**
     * The && short-circuit means IsOpen is reached only for an index below getDeviceNum(); IsOpen
     * itself returns false for a negative index or an empty slot.
     */
    public static boolean canSend(int btPort_index){
        return dataTransferer != null && btPort_index < DataTransferer.getDeviceNum() && dataTransferer.IsOpen(btPort_index);
    }

    public static void handShake(int btPort_index){
        dataTransferer.SendData(new byte[]{HC_HANDSHAKE,0,0,0},4,btPort_index);
    }

    /**
     * sensor_index is cast to a byte, so indexes above 255 wrap.
     */
    public static void vibrate(int btPort_index, int sensor_index, byte ms_times_100){
        dataTransferer.SendData(new byte[]{HC_VIBRATION,(byte)sensor_index,ms_times_100,0},4,btPort_index);
    }

    public static void readMagCali(int btPort_index, int sensor_index){
        if(canSend(btPort_index)) {
            dataTransferer.SendData(new byte[]{HC_READCALI, (byte) sensor_index, 0, 0}, 4, btPort_index);
        }
    }

    /**
     * Sends exactly the same frame as readMagCali with sensor index 0.
     */
    public static void readFlash(int btPort_index){
        if(canSend(btPort_index)){
            dataTransferer.SendData(new byte[]{HC_READCALI,0,0,0},4, btPort_index);
        }
    }

    /**
     * The frame is the code followed by the whole message, so a 10-byte message goes out as 11
     * bytes.
     */
    public static void writeFlash(byte[] msg, int btPort_index){
        byte[] s_msg = new byte[msg.length+1];
        s_msg[0] = HC_WRITECALI;
        System.arraycopy(msg, 0, s_msg, 1,  msg.length);
        dataTransferer.SendData(s_msg, s_msg.length, btPort_index);
    }

    /**
     * getBytes uses the platform default charset; a null msg throws a NullPointerException here,
     * which is caught and logged.
     */
    public static void writeFlash(String msg, int btPort_index){
        try {
            writeFlash(msg.getBytes(), btPort_index);
        }catch (Exception e){
            Log.e("error", "write fail");
        }
    }

    public static void eraseFlash(int btPort_index){
        if(canSend(btPort_index)){
            dataTransferer.SendData(new byte[]{HC_ERASEFLASH,0,0,0}, 4, btPort_index);
        }
    }

    /**
     * Uses the same layout as writeFlash, but with the HC_WRITECOMMAND code.
     */
    public static void writeCommand(String msg, int btPort_index){
        try {
            byte[] bb = msg.getBytes();
            byte[] s_bb = new byte[bb.length+1];
            s_bb[0] = HC_WRITECOMMAND;
            System.arraycopy(bb, 0, s_bb, 1,  bb.length);
            dataTransferer.SendData(s_bb, s_bb.length, btPort_index);
        } catch (Exception e) {
            Log.e("error", "write fail");
        }
    }

    public static void sendStartCali(int btPort_index){
        if (canSend(btPort_index)) {
            dataTransferer.SendData(new byte[]{HC_STARTMAGCALI,0,0,0}, 4, btPort_index);
        }
    }

    public static void sendStopCali(int btPort_index){
        if (canSend(btPort_index)) {
            dataTransferer.SendData(new byte[]{HC_STOPMAGCALI,0,0,0}, 4, btPort_index);
        }
    }

    /**
     * The third byte is 1 to turn sending on and 0 to turn it off.
     */
    public static void sendRaw(int btPort_index, int sensor_index, boolean send){
        if(canSend(btPort_index)) {
            dataTransferer.SendData(new byte[]{HC_RAW,(byte)sensor_index,send?(byte)1:(byte)0,0},4,btPort_index);
        }
    }

    public static void sendCalibrationData(int btPort_index, int sensor_index, boolean send){
        if(canSend(btPort_index)){
            dataTransferer.SendData(new byte[]{HC_USEOFFLINECALI,(byte)sensor_index,send?(byte)1:(byte)0,0},4,btPort_index);
        }
    }

    public static void sendQuaternion(int btPort_index, int sensor_index){
        if(canSend(btPort_index)){
            dataTransferer.SendData(new byte[]{HC_QUAT,(byte)sensor_index,0,0},4,btPort_index);
        }
    }

    /**
     * Uses the same code as sendStartCali but carries a sensor index and a start flag, where
     * sendStartCali sends zeros for both.
     */
    public static void startMagCali(int btPort_index, int sensor_index, boolean isStart){
        if(canSend(btPort_index))
        {
            dataTransferer.SendData(new byte[]{HC_STARTMAGCALI,(byte)sensor_index,isStart?(byte)1:(byte)0,0},4,btPort_index);
        }
    }

    public static void sendStopData(int btPort_index){
        if(canSend(btPort_index)){
            dataTransferer.SendData(new byte[]{HC_SENDDATA,0,0,0},4,btPort_index);
        }
    }

    public static void StopMagCali(int index) {
    }

    public static void UpdateMag(int index) {
    }

    public static void ResetMCU(int index) {
    }

    public static void SetSensorID(int index) {
    }

    /**
     * An eight-byte frame: the code, two version bytes, four 0xff bytes where SendOTAFile puts the
     * file position, and the checksum byte.
     */
    public static void SendOTAFileCRC(int btPort_index,
                                      byte bigVer,
                                      byte subVer,
                                      byte crc) {
        if(canSend(btPort_index)) {
            byte[] msgToSend = new byte[] {
                    HC_OTA_FILE,
                    bigVer,
                    subVer,
                    -1,
                    -1,
                    -1,
                    -1,
                    crc,
            };

            dataTransferer.SendData(msgToSend, 8, btPort_index);
        }
    }

    /**
     * A seven-byte header is followed by the first count bytes of buf; if buf is shorter than
     * count, arraycopy throws, and nothing here catches it.
     */
    public static void SendOTAFile(int btPort_index,
                                   byte bigVer,
                                   byte subVer,
                                   int pos,
                                   byte[] buf,
                                   int count){
        if(canSend(btPort_index)){
            byte[] msgToSend = new byte[count + 7];

            msgToSend[0] = HC_OTA_FILE;

            msgToSend[1] = bigVer;
            msgToSend[2] = subVer;

            // file position, little endian
            msgToSend[3] = (byte)(pos & 0xFF);
            // For example, pos 0x00012345 becomes the bytes 45 23 01 00.
            msgToSend[4] = (byte)((pos >> 8) & 0xFF);
            msgToSend[5] = (byte)((pos >> 16) & 0xFF);
            msgToSend[6] = (byte)((pos >> 24) & 0xFF);

            System.arraycopy(buf, 0, msgToSend, 7, count);

            dataTransferer.SendData(msgToSend, count+7, btPort_index);
        }
    }
}
