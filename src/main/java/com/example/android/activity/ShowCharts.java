/*
 * Plots live glove sensor readings as scrolling line charts. A spinner picks quaternion,
 * accelerometer or gyroscope data. Each pick stops the refresh timer, builds a new LineChart
 * seeded by initData, asks every open Bluetooth port to stream, and restarts the timer. Every 100
 * ms the timer has refreshData append the current reading of one SensorNode, chosen in onCreate
 * from the glove's hand type, to each series. mode and mChart are shared state and must be set
 * before initData or refreshData runs. In accelerometer mode readings are also written to a CSV
 * file through RecordAccData, which the other modes and onDestroy stop.
 */
package com.example.android.activity;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.Toast;

import com.example.android.Utils.RecordAccData;
import com.example.android.bluetoothchat.R;
import com.example.android.common.logger.Log;
import com.example.android.glove.BTPort;
import com.example.android.glove.DataReceivedListener;
import com.example.android.glove.DataTransferer;
import com.example.android.glove.DataWarehouse;
import com.example.android.glove.Definition;
import com.example.android.glove.HandType;
import com.example.android.glove.HostCommander;
import com.example.android.glove.RawDataHandler;
import com.example.android.glove.SensorNode;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class ShowCharts extends Activity{
	//quaternion 数字代表BTPort实例索引
	private LineChart mChart;
	/**
	 * Process-wide store of sensor nodes; only the node picked in onCreate is read here.
	 */
	private DataWarehouse dw = DataWarehouse.GetSingleton();
	/**
	 * Node whose current quaternion, acceleration and gyroscope values feed every chart; chosen
	 * once in onCreate and never changed.
	 */
	private SensorNode sensorNode;
	/**
	 * Refresh timer: null until the first spinner selection, cancelled by chartStop and replaced
	 * by chartStart.
	 */
	private Timer t;
	private RelativeLayout chartArea;
	private Spinner spinner;
	/**
	 * Number of seed points per series: initData fills x = 0..9 with the same current reading.
	 */
	private static final int XNUM = 10;
	/**
	 * Selected data kind, read by initData and refreshData, so it must be set before either runs.
	 */
	private DataMode mode;
	/**
	 * Active CSV recorder, or null when none runs; initData tests it to avoid starting a second
	 * one.
	 */
	RecordAccData recordData;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_show_charts);
		chartArea = (RelativeLayout)this.findViewById(R.id.chartArea);
		DataReceivedListener.addListener(RawDataHandler.getInstance());
		spinner = (Spinner)findViewById(R.id.dataType);
		final DataTransferer dt = DataTransferer.GetSingleton();
		// An Undetermined hand type reads the single node, Right the first right-hand node,
		// anything else the first left-hand node.
		if(Definition.GloveType == HandType.Undetermined){
			sensorNode = dw.singleSensorNode;
		}else if(Definition.GloveType == HandType.Right){
			sensorNode = dw.SensorNodesRight[0];
		}else{
			sensorNode = dw.SensorNodesLeft[0];
		}
		// Read once here and reused by every later spinner selection.
		final BTPort[] btPorts = dt.getBt_list();
		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				TableLayout.LayoutParams lp = new TableLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
				int i;
				BTPort btport;
				// Positions 0, 1 and 2 select quaternion, accelerometer and gyroscope; any other
				// position does nothing. Each case stops the timer first, so refreshData never
				// touches a chart that is being replaced.
				switch(position){
					case 0:
						chartStop();
						mode = DataMode.QUATERNION;
						chartArea.removeAllViews();
						// A new chart per selection, so no series from the previous mode survive.
						mChart = new LineChart(ShowCharts.this);
						mChart.setLayoutParams(lp);
						mChart.setSaveEnabled(true);
						mChart.getXAxis().setPosition(XAxis.XAxisPosition.BOTTOM);
						initData();
						chartArea.addView(mChart);
						initData();
						for( i = 0;i<btPorts.length;i++){
							 btport = btPorts[i];
							 //开启某端口的流式传输功能
							 if(btport!=null&&btport.IsOpen){
								 // The port's hand type maps to an index, and an index of 2 is
								 // sent as 0.
								 int index = DataTransferer.GetSingleton().getIndexByHandType(btport.handType);
								 if(index==2)index = 0;
								 HostCommander.sendQuaternion(index,0);
							 }
						}
						// Started only after mode and mChart are set, since every tick reads both.
						chartStart();
						break;
					case 1:
						chartStop();
						mode = DataMode.ACCELERATOR;
						chartArea.removeAllViews();
						mChart = new LineChart(ShowCharts.this);
						mChart.setLayoutParams(lp);
						mChart.setSaveEnabled(true);
						mChart.getXAxis().setPosition(XAxis.XAxisPosition.BOTTOM);
						initData();
						chartArea.addView(mChart);
						initData();
						for( i = 0;i<btPorts.length;i++){
							btport = btPorts[i];
							//开启某端口的流式传输功能
							if(btport!=null&&btport.IsOpen){
								int index = DataTransferer.GetSingleton().getIndexByHandType(btport.handType);
								if(index==2)index = 0;
								// Accelerometer and gyroscope both request the same raw stream;
								// only mode decides which values the chart shows.
								HostCommander.sendRaw(index,0, true);
							}
						}
						chartStart();
						break;
					case 2:
						chartStop();
						mode = DataMode.GYROSCOPE;
						chartArea.removeAllViews();
						mChart = new LineChart(ShowCharts.this);
						mChart.setLayoutParams(lp);
						mChart.setSaveEnabled(true);
						mChart.getXAxis().setPosition(XAxis.XAxisPosition.BOTTOM);
						initData();
						chartArea.addView(mChart);
						initData();
						for( i = 0;i<btPorts.length;i++){
							btport = btPorts[i];
							//开启某端口的流式传输功能
							if(btport!=null&&btport.IsOpen){
								int index = DataTransferer.GetSingleton().getIndexByHandType(btport.handType);
								if(index==2)index = 0;
								HostCommander.sendRaw(index,0, true);
							}
						}
						chartStart();
						break;
				}
			}
			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});
	}

	/**
	 * Replaces the chart data with fresh series for the current mode. Needs mChart and mode set.
	 * Also starts CSV recording in accelerometer mode, unless one runs, and stops it in the others.
	 */
	public void initData(){
		// One list per series; the fourth is used only for the quaternion's z component.
		List<Entry> entries = new ArrayList<Entry>();
		List<Entry> entries1 = new ArrayList<Entry>();
		List<Entry> entries2 = new ArrayList<Entry>();
		List<Entry> entries3 = new ArrayList<Entry>();
		LineData lineData = new LineData();
		switch (mode){
			case QUATERNION:
				// Seeds a flat line: if w is 0.7, the w series gets (0, 0.7) through (9, 0.7).
				for(int i = 0;i<XNUM;i++){
					entries.add(new Entry(i,sensorNode.getCurrent_Quat().w));
					entries1.add(new Entry(i,sensorNode.getCurrent_Quat().x));
					entries2.add(new Entry(i,sensorNode.getCurrent_Quat().y));
					entries3.add(new Entry(i,sensorNode.getCurrent_Quat().z));
				}
				LineDataSet dataSet = new LineDataSet(entries,"quaternion.w");
				dataSet.setColor(Color.RED);
				dataSet.setValueTextColor(Color.BLUE);
				LineDataSet dataSet1 = new LineDataSet(entries1,"quaternion.x");
				dataSet1.setColor(Color.BLACK);
				dataSet1.setValueTextColor(Color.BLUE);
				LineDataSet dataSet2 = new LineDataSet(entries2,"quaternion.y");
				dataSet2.setColor(Color.YELLOW);
				dataSet2.setValueTextColor(Color.BLUE);
				LineDataSet dataSet3 = new LineDataSet(entries3,"quaternion.z");
				dataSet3.setColor(Color.GREEN);
				dataSet3.setValueTextColor(Color.BLUE);
				lineData.addDataSet(dataSet);
				lineData.addDataSet(dataSet1);
				lineData.addDataSet(dataSet2);
				lineData.addDataSet(dataSet3);
				// Leaving accelerometer mode ends any recording.
				stopRecord();
				break;
			case ACCELERATOR:
				for(int i = 0;i<XNUM;i++){
					entries.add(new Entry(i,sensorNode.getCurrent_Acc().x));
					entries1.add(new Entry(i,sensorNode.getCurrent_Acc().y));
					entries2.add(new Entry(i,sensorNode.getCurrent_Acc().z));
				}
				dataSet = new LineDataSet(entries,"accelerator.x");
				dataSet.setColor(Color.RED);
				dataSet.setValueTextColor(Color.BLUE);
				dataSet1 = new LineDataSet(entries1,"accelerator.y");
				dataSet1.setColor(Color.BLACK);
				dataSet1.setValueTextColor(Color.BLUE);
				dataSet2 = new LineDataSet(entries2,"accelerator.z");
				dataSet2.setColor(Color.YELLOW);
				dataSet2.setValueTextColor(Color.BLUE);
				lineData.addDataSet(dataSet);
				lineData.addDataSet(dataSet1);
				lineData.addDataSet(dataSet2);
				// initData runs twice per selection; the second call keeps the running recorder.
				if(recordData==null)
					recordAccData();
				break;
			case GYROSCOPE:
				for(int i = 0;i<XNUM;i++){
					entries.add(new Entry(i,sensorNode.getCurrent_gyro().x));
					entries1.add(new Entry(i,sensorNode.getCurrent_gyro().y));
					entries2.add(new Entry(i,sensorNode.getCurrent_gyro().z));
				}
				dataSet = new LineDataSet(entries,"gyroscope.x");
				dataSet.setColor(Color.RED);
				dataSet.setValueTextColor(Color.BLUE);
				dataSet1 = new LineDataSet(entries1,"gyroscope.y");
				dataSet1.setColor(Color.BLACK);
				dataSet1.setValueTextColor(Color.BLUE);
				dataSet2 = new LineDataSet(entries2,"gyroscope.z");
				dataSet2.setColor(Color.YELLOW);
				dataSet2.setValueTextColor(Color.BLUE);
				lineData.addDataSet(dataSet);
				lineData.addDataSet(dataSet1);
				lineData.addDataSet(dataSet2);
				stopRecord();
				break;
		}
		// Replaces whatever data the chart held, so earlier points are dropped.
		mChart.setData(lineData);
		mChart.invalidate();
	}

	/**
	 * Runs on the main thread, posted there by the Timer, so it never changes the chart while the
	 * chart is drawn or replaced.
	 */
	public synchronized void refreshData(){
		LineData data = mChart.getData();
		// Skips the tick when the chart has no data.
		if(data!=null){
			ILineDataSet set = data.getDataSetByIndex(0);
			ILineDataSet set1 = data.getDataSetByIndex(1);
			ILineDataSet set2 = data.getDataSetByIndex(2);
			switch(mode){
				case QUATERNION:
					ILineDataSet set3 = data.getDataSetByIndex(3);
					// The null checks skip the append when the chart has fewer series than the
					// mode needs.
					if(set3 != null&&set != null&&set1!=null&&set2!=null){
						// New x is the series' entry count plus one: after the 10 seed points at x
						// 0..9 the first appended point gets x 11, the next x 12.
						set3.addEntry(new Entry((set3.getEntryCount()+1),sensorNode.getCurrent_Quat().z));
						set.addEntry(new Entry(set.getEntryCount()+1,sensorNode.getCurrent_Quat().w));
						set1.addEntry(new Entry(set1.getEntryCount()+1,sensorNode.getCurrent_Quat().x));
						set2.addEntry(new Entry(set2.getEntryCount()+1,sensorNode.getCurrent_Quat().y));
					}
					break;
				case ACCELERATOR:
					if(set !=null &&set1 != null&&set2 != null){
						set.addEntry(new Entry((set.getEntryCount()+1),sensorNode.getCurrent_Acc().x));
						set1.addEntry(new Entry(set1.getEntryCount()+1,sensorNode.getCurrent_Acc().y));
						set2.addEntry(new Entry(set2.getEntryCount()+1,sensorNode.getCurrent_Acc().z));
					}
					break;
				case GYROSCOPE:
					if(set !=null &&set1 != null&&set2 != null){
						set.addEntry(new Entry((set.getEntryCount()+1),sensorNode.getCurrent_gyro().x));
						set1.addEntry(new Entry(set1.getEntryCount()+1,sensorNode.getCurrent_gyro().y));
						set2.addEntry(new Entry(set2.getEntryCount()+1,sensorNode.getCurrent_gyro().z));
					}
					break;
			}

			// Recomputes the data bounds and then the chart's, so the new points count in the axis
			// ranges.
			data.notifyDataChanged();
			// let the chart know it's data has changed
			mChart.notifyDataSetChanged();

			// limit the number of visible entries
			mChart.setVisibleXRangeMaximum(20);
			// Scrolls toward the newest points so the view follows incoming data.
			mChart.moveViewToX(data.getEntryCount());
			// Posts to handler, which redraws the chart after this tick has finished.
			Message m = new Message();
			handler.sendMessage(m);
		}
	}
	@Override
	protected void onPause() {
		// Stops refreshing while hidden; only a new spinner selection starts the timer again.
		chartStop();
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		chartStop();
		// Ends any running CSV recording along with the activity.
		stopRecord();
		super.onDestroy();
	}

	public void chartStop(){
		if(t!=null)
			t.cancel();
	}

	public void chartStart(){
		// A cancelled java.util.Timer accepts no new tasks, so every start makes a fresh one.
		t = new Timer();
		TimerTask timeTask = new TimerTask() {
			@Override
			public void run() {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						refreshData();
					}
				});
			}
		};
		// First tick after 100 ms, then one every 100 ms, about ten points per second.
		t.schedule(timeTask,100,100);
	}
	/**
	 * Created with the activity on the main thread, so handleMessage runs there too.
	 */
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			mChart.invalidate();
		}
	};

	public void recordAccData() {

		int REQUEST_EXTERNAL_STORAGE = 1;
		String[] PERMISSIONS_STORAGE = {
				Manifest.permission.READ_EXTERNAL_STORAGE,
				Manifest.permission.WRITE_EXTERNAL_STORAGE
		};
		// Checked once: if a request is shown, its answer arrives later, so this call still sees
		// the old state and shows the toast.
		int permission = ActivityCompat.checkSelfPermission(this,Manifest.permission.WRITE_EXTERNAL_STORAGE);

		if(permission != PackageManager.PERMISSION_GRANTED){
			//权限不到那就向用户去要权限
			//没有权限需要申请，最后的参数为要申请权限的requestCode
			ActivityCompat.requestPermissions(this,PERMISSIONS_STORAGE,REQUEST_EXTERNAL_STORAGE);
		}
		// checkSelfPermission returns only GRANTED or DENIED, so this needs the permission granted
		// and the storage mounted.
		if(permission!=PackageManager.PERMISSION_DENIED&&Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
			// Without emulated storage nothing is recorded and no message is shown; recordData
			// stays null, so the next accelerometer initData tries again.
			if(Environment.isExternalStorageEmulated()){
				File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS),"Acclerate.csv") ;

				if(!file.exists())
					try {
						file.createNewFile();
					} catch (IOException e) {
						e.printStackTrace();
					}
				FileOutputStream os = null;
				try {
					// Opening the stream truncates the file, so every recording overwrites the
					// previous CSV.
					os = new FileOutputStream(file);
				} catch (FileNotFoundException e) {
					e.printStackTrace();
					// Leaves recordData null when the file cannot be opened.
					return;
				}
				recordData = new RecordAccData(os,10,600000);
				recordData.start();
				Log.i("start record","");
			}
		}else{
			Toast.makeText(this, "SD不存在或权限不足", Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Clearing the field lets the next accelerometer selection start a new recorder.
	 */
	private void stopRecord() {
		if(recordData!=null) {
			recordData.stopRecord();
			recordData = null;
		}
	}
	/**
	 * Kinds of reading the chart can show, set from the spinner position.
	 */
	private static enum DataMode{
		QUATERNION,ACCELERATOR,GYROSCOPE
	}
}
