/*
 * Writes a timestamped dump of every sensor's quaternion for each connected glove to a stream on a
 * Timer. run schedules save every 1000/frequence ms, and once more than maxTime ms have passed
 * since run began, the task calls stopRecord instead. stopRecord cancels the timer and closes the
 * stream, and it can also be called from outside. Each tick builds one text block per matching
 * port: a header line with the formatted time and the hand, then one "type :quaternion" line per
 * sensor.
 */
package com.example.android.Utils;

import com.example.android.glove.BTPort;
import com.example.android.glove.DataTransferer;
import com.example.android.glove.DataWarehouse;
import com.example.android.glove.Definition;
import com.example.android.glove.HandType;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

//用来记录数据
//记录线程
//需要3个参数--传入时间，保存的位置，间隔
public class RecordData extends Thread
{
    /**
     * SimpleDateFormat is not thread-safe; here it is used only by save, which runs on the single
     * Timer thread.
     */
    DateFormat dateFormat = new SimpleDateFormat("yyyy年MM月dd日HH时mm分ss秒SSS毫秒");
    DataTransferer dt = DataTransferer.GetSingleton();//获得BTPort
    /**
     * Read once at construction; save walks this same array reference on every tick.
     */
    BTPort[] btPorts = dt.getBt_list();//获得BTPort列表
    private Timer t;
    private FileOutputStream os;
    private int frequence;
    private int maxTime;

    public RecordData(FileOutputStream os, int frequence, int maxTime)
    {
        this.os = os;
        this.frequence = frequence;
        this.maxTime = maxTime;
    }
    public void stopRecord(){
        if(t!=null){
            t.cancel();
        }
        try
        {
            os.close();
        } catch (IOException e)
        {
            e.printStackTrace();
        }
    }
    public void run()
    {
        // Taken when run executes, so the maxTime limit counts from thread start, not from
        // construction.
        final long start = System.currentTimeMillis();
        t = new Timer();
        TimerTask timerTask = new TimerTask()
        {
            @Override
            public void run()
            {
                if (System.currentTimeMillis() - start > maxTime)
                {
                    stopRecord();
                    return;
                }
                save();
            }

        };
        // Integer division: frequence 1 gives a 1000 ms delay and period. Zero throws
        // ArithmeticException, and values above 1000 give a period of 0, which Timer.schedule
        // rejects.
        t.schedule(timerTask, 1000 / frequence, 1000 / frequence);
    }


    private void save()
    {
        StringBuffer sb = new StringBuffer();


        // Each non-null port adds a block for its hand, and ports of any other hand type add
        // nothing. Two ports of the same hand write that hand twice.
        for (BTPort btport : btPorts)
        {
            if (btport != null && btport.getHandType() == HandType.Right)
            {
                sb.append("当前时间" + dateFormat.format(new Date()) + "右手信息：\n");
                // Assumes both node arrays hold at least SENSOR_COUNT entries.
                for (int i = 0; i < Definition.SENSOR_COUNT; i++)
                {
                    sb.append(
                            DataWarehouse.GetSingleton().SensorNodesRight[i].getType()
                                    + " :"
                                    + DataWarehouse.GetSingleton().SensorNodesRight[i].getCurrent_Quat()
                                    + "\n");
                }
            }else if (btport != null && btport.handType == HandType.Left)
            {
                sb.append("当前时间" + dateFormat.format(new Date()) + "左手信息：\n");
                for (int i = 0; i < Definition.SENSOR_COUNT; i++)
                {
                    sb.append(
                            DataWarehouse.GetSingleton().SensorNodesLeft[i].getType()
                                    + " :"
                                    + DataWarehouse.GetSingleton().SensorNodesLeft[i].getCurrent_Quat()
                                    + "\n");
                }
            }
        }

        // With no matching port the string is empty and the write adds no bytes.
        String result = new String(sb);
        try
        {
            os.write(result.getBytes());
            os.flush();
        } catch (FileNotFoundException e)
        {
            e.printStackTrace();
        } catch (IOException e)
        {
            e.printStackTrace();
        }
    }

}
