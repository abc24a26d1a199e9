/*
 * Answers a device's firmware-update request by streaming a firmware file from the public
 * Documents/Firmware folder over the Bluetooth port, 64 bytes per request. DataReceivedHandler
 * checks the 9-byte request, picks the file, parses its version from the file name and chooses the
 * start offset. sendFileFromPosition then sends one block from that offset, and when a read
 * returns fewer than 64 bytes it follows with an 8-bit CRC of the whole file. No state is kept
 * between requests, so the device drives progress by asking for each next offset.
 */
package com.example.android.glove;

import android.os.Environment;

import com.example.android.common.logger.Log;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class OtaHandler implements DataReceivedListener.DataRecivedEvent {
    private static final int CMD_OTA_REQ = 2;
    /**
     * Eagerly created shared instance that getInstance returns.
     */
    private static OtaHandler otaHandler = new OtaHandler();

    public static OtaHandler getInstance() {
        return otaHandler;
    }
    /**
     * Sends at most 64 bytes starting at filePos together with the version; a full 64-byte block
     * returns early so the device asks for the next offset. For a 150-byte file, offsets 0 and 64
     * return early, while offset 128 sends 22 bytes and then the CRC; an offset at or past the end
     * reads -1, so only the CRC goes out.
     */
    private void sendFileFromPosition(BTPort btPort, byte bigver, byte subver, File file, int filePos){
        byte[] buff = new byte[64];
        FileInputStream fin = null;
        try{
            fin = new FileInputStream(file);
            fin.skip(filePos);

            int size = fin.read(buff,0, 64);
            DataTransferer dt = DataTransferer.GetSingleton();
            dt.getBt_list();
            Log.d("sent OTA File " + file.getName()+ "from " + filePos +"size="+ size,"");

            if(size>0)
                HostCommander.SendOTAFile(dt.getIndexByHandType(btPort.handType), bigver, subver, filePos, buff,size);
            if(size >= 64)
                return;

            // last block sent: send the CRC of the whole file
            byte[] data = new byte[(int)file.length()];
            // Reopens the file so the CRC covers every byte from the start rather than from
            // filePos.
            fin.close();
            fin = new FileInputStream(file);
            fin.read(data, 0, (int)file.length());
            byte crc = Helper.CRC8_Table(data, (int)file.length());
            Log.d("CRC="+crc,"");

            HostCommander.SendOTAFileCRC(dt.getIndexByHandType(btPort.handType), bigver, subver, crc);

        }
        catch(FileNotFoundException ex){
            ex.printStackTrace();
        }
        catch(IOException ex){
            ex.printStackTrace();
        }
        finally{
            try{
                if (fin != null)
                    fin.close();
            }
            catch(IOException ex){
                ex.printStackTrace();
            }
        }
    }

    @Override
    public void DataReceivedHandler(byte[] buff, BTPort btPort) {
        // Packets whose first byte is not command 2 are ignored here.
        if(buff.length == 0 || buff[0] != CMD_OTA_REQ)
            return;

        // An accepted request must be exactly 9 bytes: command, two current-version bytes, two
        // version bytes compared with the file, and a 4-byte offset.
        if(buff.length != 9) {
            Log.e("ERR len", "" + buff.length);
            return;
        }
        Log.d("firmware request upgrade OTA","{"+buff[1]+"},{"+buff[2]+"}->{"+buff[3]+"},{"+buff[4]+"}");
        //1. check firmware version ; exist?

        File dirPath = new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_DOCUMENTS), "Firmware");

        FileFilter fileFilter = new FileFilter() {
            @Override
            public boolean accept(File pathname) {

                // find() matches anywhere in the name, so any name containing sf, then word
                // characters, then one more character and bin passes.
                String regEx="sf\\w*.bin";
                Pattern pat = Pattern.compile(regEx);
                String name = pathname.getName();
                Matcher mat=pat.matcher(name);
                return mat.find();
            }
        };

        File[] fileList = dirPath.listFiles(fileFilter);

        if(fileList == null || fileList.length <= 0) {
            Log.e("no file named *.bin in current directory", "");
            return;
        }
        // Splitting on underscore or dot turns sf_1_3.bin into sf, 1, 3, bin, giving major 1 and
        // minor 3. A name without both numeric parts throws and lands in the catch below. Only the
        // first entry that listFiles returns is used.
        String[] filename = fileList[0].getName().split("_|\\.");
        try{
            byte bigver = (byte)Integer.parseInt(filename[1]);
            byte subver = (byte)Integer.parseInt(filename[2]);

            // A file version that differs from bytes 3 and 4 restarts the transfer at offset 0; a
            // matching version resumes at the offset the device reports.
            if(bigver != buff[3] || subver != buff[4])
            {
                Log.d("Has different version than firmware's(" + buff[3]+"."+buff[4] +")."
                        + " upgrading" +buff[1]+ "." +buff[2]+" --> " + bigver +"." +subver, "");
                sendFileFromPosition(btPort, bigver, subver, fileList[0], 0);
            }
            else {
                Log.wtf("upgrading", "{" + buff[1] + "},{" + buff[2] + "}->{" + bigver + "},{" + subver + "}");
                // Builds a little-endian 32-bit offset from bytes 5 to 8, so bytes 40 01 00 00
                // give 320. A set top bit in byte 8 makes the value negative, and it is rejected
                // below.
                int otaFilePos = (buff[5] & 0xff) | ((buff[6] & 0xff) << 8) | ((buff[7] << 24) >>> 8) | (buff[8] << 24);
                if(otaFilePos < 0) {
                    Log.e("ERR file position", "" + otaFilePos);
                    return;
                }
                sendFileFromPosition(btPort, bigver, subver, fileList[0], otaFilePos);
            }
        }catch (Exception e){
            Log.e("version error", "");
        }

    }
}
