/*
 * Decodes raw IMU packets and stores each sensor's accelerometer, gyroscope and magnetometer
 * triple in DataWarehouse, keyed by the port's hand type ordinal and a 5-bit sensor id taken from
 * the header byte. Two payload formats are told apart by length: 16-bit integers or 32-bit values.
 * Any other length or header is ignored.
 */
package com.example.android.glove;

/**
 * raw data handler
 * Extracts accelerometer, gyroscope and magnetometer samples from raw packets
 * and stores them in the data warehouse.
 */
public class RawDataHandler implements DataReceivedListener.DataRecivedEvent
{
    private static RawDataHandler dataHandler = new RawDataHandler();
    private RawDataHandler(){}
    public static RawDataHandler getInstance(){return dataHandler;}

    private static final byte PACKET_RAW = (byte)0x80;

    @Override
    public void DataReceivedHandler(byte[] buff, BTPort btPort) {
        DataWarehouse dh = DataWarehouse.GetSingleton();
        // The byte is sign-extended before the arithmetic shift, so the result equals -4 exactly
        // when the top three bits are 100, i.e. headers 0x80 to 0x9F. For example, 0x83 gives -4
        // and sensor id 3.
        if((buff[0] >> 5)  == -4){
            int sid = buff[0]&0x1F;
            float AccX,AccY,AccZ,GyrX,GyrY,GyrZ,MagX,MagY,MagZ;
            // 19 bytes is the header plus nine 2-byte shorts, read at offsets 1, 3, up to 17, in
            // accelerometer, gyroscope, magnetometer order.
            if(buff.length == 19) {
                AccX = BitConverter.ToShort(buff,1);
                AccY = BitConverter.ToShort(buff,3);
                AccZ = BitConverter.ToShort(buff,5);
                dh.AddNewAcc(btPort.getHandType().ordinal(),sid,new float[]{AccX, AccY, AccZ});
                GyrX = BitConverter.ToShort(buff,7);
                GyrY = BitConverter.ToShort(buff,9);
                GyrZ = BitConverter.ToShort(buff,11);
                dh.AddNewGyro(btPort.getHandType().ordinal(),sid,new float[]{GyrX, GyrY, GyrZ});
                MagX = BitConverter.ToShort(buff,13);
                MagY = BitConverter.ToShort(buff,15);
                MagZ = BitConverter.ToShort(buff,17);
                dh.addNewMag(btPort.getHandType().ordinal(),sid,new float[]{MagX, MagY, MagZ});
            }
            else if(buff.length == 37) {
                AccX = Float.intBitsToFloat(BitConverter.ToInt(buff, 1));
                AccY = Float.intBitsToFloat(BitConverter.ToInt(buff, 5));
                AccZ = Float.intBitsToFloat(BitConverter.ToInt(buff, 9));
                dh.AddNewAcc(btPort.getHandType().ordinal(),sid,new float[]{AccX, AccY, AccZ});
                GyrX = Float.intBitsToFloat(BitConverter.ToInt(buff, 13));
                GyrY = Float.intBitsToFloat(BitConverter.ToInt(buff, 17));
                GyrZ = Float.intBitsToFloat(BitConverter.ToInt(buff, 21));
                dh.AddNewGyro(btPort.getHandType().ordinal(),sid,new float[]{GyrX, GyrY, GyrZ});
                MagX = BitConverter.ToInt(buff, 25);
                MagY = BitConverter.ToInt(buff, 29);
                MagZ = BitConverter.ToInt(buff, 33);
                dh.addNewMag(btPort.getHandType().ordinal(),sid,new float[]{MagX,MagY,MagZ});
            }
        }
    }

}
