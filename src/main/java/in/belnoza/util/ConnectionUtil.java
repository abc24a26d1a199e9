/*
 * Keeps one TCP link to the robot with three single-thread schedulers that share the static
 * socket: a receive task every 50 ms, a send task every 5 ms and a heartbeat every 5 s. Only
 * initialSocket is public among the starters; the receive task opens the socket, reads a 7-byte
 * status reply and, on "success", starts the sender and heartbeat. Outgoing packets go through
 * sendDataToRobot into a shared queue that the send task writes oldest first. Incoming frames are
 * decoded and stored in RobotControlHelper fields chosen by their second and third bytes. Failures
 * call disconnect, and the still-scheduled receive task reconnects on a later tick.
 */
package in.belnoza.util;

import android.util.Log;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.cocos2dx.javascript.AppActivity;

public class ConnectionUtil {
	
	private static final String ROBOT_CAMERA_ADDRESS = "http://192.168.1.1:8080/?action=stream";
	
	// The robot's address; the system property robot.address points the link elsewhere.
	public static final String ROBOT_COMMUNICATION_ADDRESS = System.getProperty("robot.address", "192.168.1.1");
	public static final int ROBOT_COMMUNICATION_PORT = 19331;

	public static final int STATUS_CONFLICT       = 0;
	public static final int STATUS_ONLINE         = 1;
	public static final int STATUS_OFFLINE        = 2;
	
	/**
	 * Filled once, on the first "success" status, and not reset by disconnect.
	 */
	private static String bssid = null;
	/**
	 * Shared by all three tasks; null means no link, and the receive task opens a new one whenever
	 * it finds it null.
	 */
	private static Socket socket = null;
	
	//用来接收数据的线程
	private static ScheduledExecutorService receiveByteService = null;
	private static ReceiveRunnable receiveRunnable = null;

	//用来发保持连接包的线程
	private static ScheduledExecutorService keepAliveService = null;
	private static KeepAliveRunnable keepAliveRunnable = null;

	//用来发数据的线程
	private static ScheduledExecutorService sendDataService = null;
	private static SendDataRunnable sendDataRunnable = null;
	/**
	 * Disconnect leaves this queue and its contents in place, so packets still queued are written
	 * once a later "success" restarts the send task.
	 */
	private static List<byte[]> dataToBeSentList = null;
	
	//Wifi连接状态
	private static int connectionStatus = STATUS_OFFLINE;
	
	//状态冲突时，重新连接延迟(ms)
	private static int STATUS_CONFLICT_RECONNECT_DELAY = 1 * 1000;
	
	/**
	 * 为Robot初始化Socket，并且开始读取数据
	 */
	public static synchronized void initialSocket() {
		//连接到Robot就开始一直读取各种通知与数据包
		if (receiveRunnable == null){
			// The null checks make repeated calls start only one receive schedule, and disconnect
			// does not stop it.
			receiveRunnable = new ReceiveRunnable();
		}
		if (receiveByteService == null){
			receiveByteService = Executors.newSingleThreadScheduledExecutor();
			// As a fixed-rate task, a tick that blocks on connect, read or sleep delays the next
			// tick instead of overlapping it.
			receiveByteService.scheduleAtFixedRate(receiveRunnable, 0, 50, TimeUnit.MILLISECONDS);
		}
	}
	
	/**
	 * 为Robot初始化Socket，开启一直发送心跳包状态的线程
	 */
	private static synchronized void initialKeepAliveSocket(){
		//连接到Robot就开始一直发送keep alive；
		if (keepAliveRunnable == null){
			keepAliveRunnable = new KeepAliveRunnable();
		}
		if (keepAliveService == null){
			keepAliveService = Executors.newSingleThreadScheduledExecutor();
			// Each run only queues a heartbeat; the send task writes it behind anything queued
			// earlier.
			keepAliveService.scheduleAtFixedRate(keepAliveRunnable, 0, 5, TimeUnit.SECONDS);
		}
	}
	
	/**
	 * 为Robot初始化发数据的socket，按顺序
	 */
	private static synchronized void initialSendDataService(){
		//连接成功的话就等待发送
		if(dataToBeSentList == null){
			// Synchronized: the heartbeat and callers add packets while the send thread takes them.
			dataToBeSentList = Collections.synchronizedList(new ArrayList<byte[]>());
		}
		// The queue is created before the runnable because addData writes straight into it.
		if (sendDataRunnable == null){
			sendDataRunnable = new SendDataRunnable();
		}
		if (sendDataService == null){
			sendDataService = Executors.newSingleThreadScheduledExecutor();
			// At most one queued packet is written per run, so a burst of 10 packets takes about
			// 50 ms to drain.
			sendDataService.scheduleAtFixedRate(sendDataRunnable, 0, 5, TimeUnit.MILLISECONDS);
		}
	}
	
	
	public static void setConnectionStatus(int connectionStatus) {
		ConnectionUtil.connectionStatus = connectionStatus;
	}

	public static int getConnectionStatus() {
		return connectionStatus;
	}
	
	public static Socket getSocket() {
		return socket;
	}

	/**
	 * 发给Socket的数据时要先放进队列，队列里的
	 * 数据发完后应该清空队列以防重发。
	 */
	public static void sendDataToRobot(byte[] encodeResult){
		// Packets given before the first "success" status or after disconnect are dropped, since
		// the runnable is null then.
		if(sendDataRunnable != null){
			sendDataRunnable.addData(encodeResult);
		}
	}
	
	public static synchronized void disconnect(){
		connectionStatus = STATUS_OFFLINE;
		if (keepAliveService != null){
			keepAliveService.shutdown();
			keepAliveService = null;
			// Nulling the runnables makes the next link build a fresh SendDataRunnable, which
			// fetches the output stream of the new socket.
			keepAliveRunnable = null;
		}
		if (sendDataService != null){
			sendDataService.shutdown();
			sendDataService = null;
			sendDataRunnable = null;
		}
		if (socket != null) {
			try {
				socket.close();
				socket = null;
			} catch (IOException e) {
				Log.d("RobotProtocol", "disconnect:IOException");
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * 发送保持联系包的线程
	 */
	private static class KeepAliveRunnable implements Runnable {

		@Override
		public void run() {
			byte[] data = RobotProtocol.robot_Heart_Pulse_Packet();//每次都要重新赋新值
			byte[] dataEncoded = RobotProtocol.robot_Encode_Protocol(data);
			ConnectionUtil.sendDataToRobot(dataEncoded);
		}
	}
	
	/**
	 * 按顺序发送Robot相关通信数据的线程
	 */
	private static class SendDataRunnable implements Runnable{

		/**
		 * Fetched from the socket on the first write and then reused for this runnable's lifetime.
		 */
		OutputStream ops = null;

		public void addData(byte[] dataToBeSent){
			dataToBeSentList.add(dataToBeSent);
		}

		@Override
		public void run() {
			if(dataToBeSentList != null && dataToBeSentList.size() != 0){
				try {
					if (ops == null) {
						ops = socket.getOutputStream();
					}
					//先进先发
					ops.write(dataToBeSentList.get(0));
					ops.flush();
					// Removed only after write and flush succeed, so a packet that fails stays at
					// the head and is tried again after the next link.
					dataToBeSentList.remove(0);

				}catch(UnknownHostException e){
					Log.d("RobotProtocol", "sendData:UnknownHostException");
					disconnect();
				}catch (IOException e) {
					Log.d("RobotProtocol", "sendData:IOException");
					disconnect();
				}
			}
		}
	}
	
	/**
	 * 读取来自Robot的所有数据的线程
	 */
	private static class ReceiveRunnable implements Runnable{
		
		/**
		 * Input stream of the socket this runnable opened most recently.
		 */
		InputStream is = null;

		/**
		 * Bytes received but not yet taken as a frame; carries partial frames across ticks.
		 */
		List<Byte> responseCombinedList = new ArrayList<Byte>();
		byte[] responseCombined = null;
		byte[] response = new byte[1024];
		byte[] socketStatusBytes = new byte[7];
		/**
		 * Kept across ticks: once it contains "success", later ticks on the same socket go
		 * straight to reading frames.
		 */
		String socketStatus = null;
		
		@Override
		public void run() {
			try {
				if(socket==null) {
					// A failed connect goes to the catch blocks, and the next tick tries again.
					socket = new Socket(ROBOT_COMMUNICATION_ADDRESS, ROBOT_COMMUNICATION_PORT);
					is = socket.getInputStream();
					// Bytes of a frame cut off with the last link are no part of this one.
					responseCombinedList.clear();
					//read方法没有接收数据时，进程会被阻塞，直到接收到数据为止
					new DataInputStream(is).readFully(socketStatusBytes);
					// DataInputStream reads straight from the socket stream without buffering
					// ahead, so frame bytes after the 7-byte status stay in is for the reads
					// below.
					socketStatus = new String(socketStatusBytes);
					Log.d("RobotProtocol", socketStatus);
				}

				if(socketStatus == null) {
					disconnect();
				}else if(socketStatus.contains("error")) {
					// An "error" reply is reported as a conflict; the socket is dropped and this
					// thread sleeps 1 s, after which the next tick reconnects.
					connectionStatus = STATUS_CONFLICT;
					socket.close();
					socket = null;
					Thread.sleep(STATUS_CONFLICT_RECONNECT_DELAY);
				}else if(socketStatus.contains("success")){
					connectionStatus = STATUS_ONLINE;
					//首次连接时获取一次MAC地址
					if(bssid == null){
						bssid = AppActivity.getMacAddress();
					}
					// Both starters do nothing after their first call, so calling them on every
					// tick only costs taking the class lock.
					initialSendDataService();
					initialKeepAliveSocket();
					
					// Reset every tick; it stays 0 unless this tick left the held bytes short of a
					// frame, and only 0 lets a frame be decoded.
					int anomalyCounter = 0;
					
					// Blocks until at least one byte arrives or the stream ends with -1; up to
					// 1024 bytes are taken at once.
					int tempBtyeLen = is.read(response);
					// Frames are 8 bytes. Short reads build up across ticks until 8 bytes are held,
					// e.g. 3 bytes then 5; bytes past the 8 are kept for the next frame.
					if(tempBtyeLen != -1 && tempBtyeLen <= 8){
						//没读满，继续读下一行
						for(int i=0; i<tempBtyeLen; i++){
							responseCombinedList.add(response[i]);
						}
						if(responseCombinedList.size()>=8){
							responseCombined = ListAndArrayConversionUtil.listToArray(responseCombinedList.subList(0, 8));
							anomalyCounter = 0;
							responseCombinedList.subList(0, 8).clear();
						}else{
							// Short of a frame, nothing is decoded this tick, e.g. 3 bytes held
							// plus 2 read gives 5.
							anomalyCounter ++;
						}
					}else if(tempBtyeLen > 8){
						//读的太多，直接处理
						for(int i=0; i<tempBtyeLen; i++){
							responseCombinedList.add(response[i]);
						}
						// Everything held, including bytes left from earlier ticks, is decoded as
						// one block, e.g. 2 held plus 12 read gives 14 bytes.
						responseCombined = ListAndArrayConversionUtil.listToArray(responseCombinedList);
						responseCombinedList.clear();
					}else{
						// End of stream: the robot closed the link.
						disconnect();
					}
					
					// Both conditions hold only on ticks that assigned responseCombined, so a
					// stale frame is not decoded again.
					if(tempBtyeLen != -1 && anomalyCounter == 0){
						//有数据
						byte[] dataDecoded = RobotProtocol.robot_Decode_Protocol(responseCombined);
						
						//传感器数据
						if(dataDecoded[1] == Constants.PROTOCOL_SENSOR_ECHO_CTL && dataDecoded[2] == Constants.PROTOCOL_SUB_PRESSURE) {
							// Each matching pair of bytes 1 and 2 overwrites one
							// RobotControlHelper field with the whole decoded frame, so readers
							// see only the latest of each kind; frames with any other pair are
							// dropped.
							RobotControlHelper.pressureDataFromRobot = dataDecoded;
						}else 
						if(dataDecoded[1] == Constants.PROTOCOL_SENSOR_ECHO_CTL && dataDecoded[2] == Constants.PROTOCOL_SUB_GETSHOT) {
							RobotControlHelper.getShotDataFromRobot = dataDecoded;
						}else
						
						//平台数据
						if(dataDecoded[1] == Constants.PLATFORM_ECHO_CTL && dataDecoded[2] == Constants.PLATFORM_GETWIFI_ECHO) {
							RobotControlHelper.wifiDataFromRobot = dataDecoded;
						}else
						if(dataDecoded[1] == Constants.PLATFORM_ECHO_CTL && dataDecoded[2] == Constants.PLATFORM_GETMODEL_ECHO) {
							RobotControlHelper.modelDataFromRobot = dataDecoded;
						}else
						if(dataDecoded[1] == Constants.PLATFORM_ECHO_CTL && dataDecoded[2] == Constants.PLATFORM_GETPROTOCOL_ECHO) {
							RobotControlHelper.protocolDataFromRobot = dataDecoded;
						}else
						
						//Echo控制
						if(dataDecoded[1] == Constants.PROTOCOL_SENSOR_ECHO_CTL && dataDecoded[2] == 0) {
							// Sensor control with sub-code 0 is stored as the normal echo.
							RobotControlHelper.normalDataFromRobot = dataDecoded;
						}
						
					}
					
				}
				
			} catch(UnknownHostException e){
				Log.d("RobotProtocol", "receiveByteRunnable:UnknownHostException");
				disconnect();
			} catch (IOException e) {
				// Connect refusals and read or write failures all end here; the receive schedule
				// keeps running and retries.
				disconnect();
			} catch (InterruptedException e) {
				// Raised by the sleep that follows an "error" status.
				Log.d("RobotProtocol", "receiveByteRunnable:InterruptedException");
				disconnect();
			}
			
		}
		
	}
	
}
