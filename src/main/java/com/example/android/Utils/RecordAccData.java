/*
 * Records one sensor node's acceleration as x,y,z CSV lines on a Timer. run writes the header,
 * then schedules save every 1000/frequence ms. Each tick appends the current reading unless more
 * than maxTime ms have passed since run started, in which case it calls stopRecord instead.
 * stopRecord cancels the timer and closes the stream, and it can also be called from outside, so
 * the stream passed to the constructor belongs to this object from then on.
 */
package com.example.android.Utils;

import com.example.android.glove.BTPort;
import com.example.android.glove.DataTransferer;
import com.example.android.glove.DataWarehouse;
import com.example.android.glove.Definition;
import com.example.android.glove.HandType;
import com.example.android.glove.SensorNode;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

//用来记录数据
//记录线程
//需要3个参数--传入时间，保存的位置，间隔
public class RecordAccData extends Thread
{
    private DataWarehouse dw = DataWarehouse.GetSingleton();
    /**
     * Chosen once, when the object is built: Undetermined uses the single node, Right uses the
     * first right-hand node, and any other type uses the first left-hand node.
     */
    private SensorNode sensorNode = Definition.GloveType == HandType.Undetermined
            ? dw.singleSensorNode: (Definition.GloveType == HandType.Right ?
            dw.SensorNodesRight[0]: dw.SensorNodesLeft[0]);
    DataTransferer dt = DataTransferer.GetSingleton();//获得BTPort
    BTPort[] btPorts = dt.getBt_list();//获得BTPort列表
    private Timer t;
    private FileOutputStream os;
    private int frequence;
    private int maxTime;

    public RecordAccData(FileOutputStream os, int frequence, int maxTime)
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
        // Write failures here and in save are only printed; the timer is still scheduled
        // afterwards.
        String result = "x,y,z\n";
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
        // Taken when run executes, not at construction, so maxTime counts from the moment the
        // thread starts.
        final long start = System.currentTimeMillis();
        t = new Timer();
        TimerTask timerTask = new TimerTask()
        {
            @Override
            public void run()
            {
                // The time check comes before save, so the tick that finds the limit passed writes
                // nothing; cancelling from inside a task lets that task finish and stops the later
                // ones.
                if (System.currentTimeMillis() - start > maxTime)
                {
                    stopRecord();
                    return;
                }
                save();
            }

        };
        // First delay and period are 1000/frequence ms by integer division, so 3 gives 333 ms.
        // Zero throws ArithmeticException, and values above 1000 give 0, which Timer.schedule
        // rejects.
        t.schedule(timerTask, 1000 / frequence, 1000 / frequence);
    }


    /**
     * Synchronized on this recorder; the three components come from three separate getCurrent_Acc
     * calls.
     */
    private synchronized void save()
    {

                String result = sensorNode.getCurrent_Acc().x+"," + sensorNode.getCurrent_Acc().y +"," + sensorNode.getCurrent_Acc().z + "\n";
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
