/*
 * Decodes magnetometer packets into the shared DataWarehouse and remaps left-hand sensor ids, as
 * the quaternion decoder does. These packets have a header byte with 2 in its top three bits, i.e.
 * 0x40 to 0x5f.
 */
package com.example.android.glove;

public class MagDataHandler implements DataReceivedListener.DataRecivedEvent {
    private static final byte PACKET_MAG = 0x40;
    private static MagDataHandler magDataHandler = new MagDataHandler();

    private MagDataHandler() {
    }

    public static MagDataHandler getSingleton() {
        return magDataHandler;
    }

    @Override
    public void DataReceivedHandler(byte[] buff, BTPort btPort) {
        DataWarehouse dh = DataWarehouse.GetSingleton();
        HandType handType = btPort.getHandType();

        try {
            // A 7-byte packet holds three shorts in hundredths, so raw 2500 becomes 25.0; a
            // 13-byte packet holds three unscaled ints; other lengths are ignored.
            if (buff[0] >> 0x05 == 2) {
                //left hand sensor ids are mapped to the right hand order
                int sid = buff[0] & 0x1f;

                if (buff.length == 7) // magnetometer as scaled shorts
                {
                    float MagX = 0f, MagY = 0f, MagZ = 0f;
                    MagX = BitConverter.ToShort(buff, 1) / 100f;
                    MagY = BitConverter.ToShort(buff, 3) / 100f;
                    MagZ = BitConverter.ToShort(buff, 5) / 100f;
                    if(handType==HandType.Left)
                        sid = Helper.leftMappedToRight(sid);
                    // The ordinal picks the array: Right is 0 and Left is 1, while Undetermined
                    // (2) goes to the single sensor node.
                    dh.addNewMag(btPort.getHandType().ordinal(), sid, new float[]{MagX, MagY, MagZ});
                } else if (buff.length == 13) // magnetometer as ints
                {
                    float MagX = BitConverter.ToInt(buff, 1);
                    float MagY = BitConverter.ToInt(buff, 5);
                    float MagZ = BitConverter.ToInt(buff, 9);
                    if(handType==HandType.Left)
                        sid = Helper.leftMappedToRight(sid);
                    dh.addNewMag(btPort.getHandType().ordinal(), sid, new float[]{MagX, MagY, MagZ});
                }
            } // if packet is magnetometer data
        } catch (Exception e) {
            //port not open or something
        }
    }
}
