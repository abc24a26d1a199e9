/*
 * Turns app-level robot commands (moves, speed, servo poses, lights, ray gun, status queries,
 * Wi-Fi setup) into RobotProtocol packets, encodes each with robot_Encode_Protocol and sends it
 * through ConnectionUtil.sendDataToRobot. Replies arrive in the public byte-array fields, and the
 * getter methods parse them. Multi-action skills run on a single-thread scheduled executor through
 * one reused SkillRunnable. Joystick key events and glove gestures (polled every 10 ms) are both
 * mapped onto these commands. A separate BLE path scans for a named central device, connects over
 * GATT, enables notifications and writes integers to it as text. All state is static, and
 * setContext and setBluetoothAdapter must run before connectGlove and scanCentralDevice
 * dereference them.
 */
package in.belnoza.util;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;

import com.example.android.glove.PoseEstimator;
import com.example.android.glove.SensorCalibrator;
import com.example.android.glovecontrol.GloveController;

import in.belnoza.R;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class for control the robot.
 */

public class RobotControlHelper {
    /**
     * Return codes of the int-returning commands. FAILED means the protocol builder returned null,
     * the JSON input could not be parsed, or (for the query methods) no request was sent.
     */
    public static final int SUCCESS = 0;
    public static final int FAILED = 1;

    //BLE descriptor, service and characteristic uuids of the central device
    public static final String BLE_CONFIG_DESCRIPTOR = "00002902-0000-1000-8000-00805F9B34FB";
    /**
     * Looked up in onServicesDiscovered; the characteristic below is the one both notified and
     * written by sendDataToCentral.
     */
    public static final String BLE_CENTRAL_SERVICE_UUID = "0000ffff-0000-1000-8000-00805F9B34FB";
    public static final String BLE_CENTRAL_CHARACTERISTICS_TEST_UUID = "0000ff01-0000-1000-8000-00805F9B34FB";

    /**
     * Types for robotCustomizeSkill: LOOP schedules the skill at a fixed rate, SINGLE runs it
     * once.
     */
    private static final int EXECUTE_SKILL_TYPE_LOOP = 0;
    private static final int EXECUTE_SKILL_TYPE_SINGLE = 1;

    /**
     * Last direction and speed sent; robotMove and robotSpeedControl skip sending when the value
     * is unchanged. robotStop resets the direction to 0 so the next move is sent again.
     */
    private static int oldDirection = 0;
    private static int oldSpeed = 0;
    private static JSONObject oldActionObj = null;
    /**
     * Reply buffers. The getters below treat null as "no reply yet", and the clear methods reset a
     * buffer to null so the same reply is not read twice.
     */
    public static byte[] normalDataFromRobot = null;
    public static byte[] pressureDataFromRobot = null;
    public static byte[] getShotDataFromRobot = null;
    public static byte[] wifiDataFromRobot = null;
    public static byte[] modelDataFromRobot = null;
    public static byte[] protocolDataFromRobot = null;

    /**
     * Makes L1/R1 key repeats send only one shoot-on at key-down and one shoot-off at key-up.
     */
    private static boolean isShooting = false;
    /**
     * Gates joystick key-down and glove gesture handling. Key-up is not gated, so a stop is still
     * sent after the robot is marked not alive.
     */
    private static boolean isAlive = true;

    /**
     * scanCentralDevice reads the adapter and connectGlove/connectCentralGATT read the context, so
     * both setters must be called first.
     */
    private static BluetoothAdapter bluetoothAdapter = null;
    private static Context context = null;
    /**
     * One SkillRunnable is reused and refreshed with new JSON. The executor is set to null after
     * shutdownNow, because a shut-down executor rejects new tasks; the next robotCustomizeSkill
     * then creates a fresh one.
     */
    private static ScheduledExecutorService skillService = null;
    private static SkillRunnable skillRunnable = null;
    /**
     * Set true by SkillRunnable only after its last action runs without interruption. getGesture
     * reads it to decide whether to repeat a skill, and clears it at the end of every poll.
     */
    private static boolean isSkillFinished = false;

    /**
     * Created lazily by connectGlove, which also starts the single 10 ms gesture poll on
     * gestureService.
     */
    private static GloveController gloveController = null;
    private static ScheduledExecutorService gestureService = null;
    /**
     * Loaded from R.array.gloveSkills; indexes 0 to 4 are the skills for SliceR, SliceL, Aim,
     * AimRotate and Guard, in that order.
     */
    private static String[] gloveSkillJsonArray = null;
    /**
     * Remember the last gesture and its skill, so that holding a gesture repeats its skill only
     * after the previous run has finished.
     */
    private static PoseEstimator.Gesture previousGloveGesture = null;
    private static String previousGloveSkill = null;
    /**
     * Latched by joyStickKeyDown on a rotate move and cleared by joyStickKeyUp.
     */
    private static boolean isRotating = false;

    /**
     * Calibration callbacks passed to doCalibrate by calibrateGlove; each one only logs.
     */
    private static SensorCalibrator.CaliCallBack cal_end_cb = new SensorCalibrator.CaliCallBack() {
        @Override
        public void caliCallBack() {
            Log.d("glove", "数据采集完毕");
        }
    };
    private static SensorCalibrator.CaliCallBack send_end_cb = new SensorCalibrator.CaliCallBack() {
        @Override
        public void caliCallBack() {
            Log.d("glove", "校准成功！");
        }
    };
    private static SensorCalibrator.CaliCallBack fail_end_cb = new SensorCalibrator.CaliCallBack() {
        @Override
        public void caliCallBack() {
            Log.d("glove", "校准失败");
        }
    };


    public static void setBluetoothAdapter(BluetoothAdapter ba) {
        bluetoothAdapter = ba;
    }

    public static void setContext(Context appContext) {
        context = appContext;
    }

    /**
     * Sends only when the direction differs from oldDirection and returns SUCCESS when nothing is
     * sent. The cache is updated before the packet is built, so if the builder returns null, a
     * later call with the same direction returns SUCCESS without retrying. Example:
     * robotMove(FORWARD) twice sends one packet.
     */
    public static int robotMove(int direction) {
        int result = SUCCESS;

        if (oldDirection != direction) {
            oldDirection = direction;

            byte[] data = RobotProtocol.robot_Move(direction);
            if (data != null) {
                byte[] dataEncoded = RobotProtocol.robot_Encode_Protocol(data);
                ConnectionUtil.sendDataToRobot(dataEncoded);
            } else {
                result = FAILED;
            }
        }

        return result;
    }

    /**
     * Same change-only rule as robotMove, keyed on oldSpeed. A repeated speed is not re-sent and
     * still returns SUCCESS.
     */
    public static int robotSpeedControl(int speed) {
        int result = SUCCESS;

        if (oldSpeed != speed) {
            oldSpeed = speed;

            byte[] data = RobotProtocol.robot_Speed_CTL(speed);
            if (data != null) {
                byte[] dataEncoded = RobotProtocol.robot_Encode_Protocol(data);
                ConnectionUtil.sendDataToRobot(dataEncoded);
            } else {
                result = FAILED;
            }
        }

        return result;
    }

    /**
     * Always sends, even if already stopped. oldDirection is reset only when the packet could be
     * built.
     */
    public static int robotStop() {
        int result = SUCCESS;

        byte[] data = RobotProtocol.robot_Move_Stop();
        if (data != null) {
            oldDirection = 0;

            byte[] dataEncoded = RobotProtocol.robot_Encode_Protocol(data);

            ConnectionUtil.sendDataToRobot(dataEncoded);
        } else {
            result = FAILED;
        }

        return result;
    }

    /**
     * Reads keys servo_0 up to servo_(CURRENT_SERVO_NUM − 1) from the JSON. Any missing or
     * non-integer key returns FAILED before anything is sent. Each position is narrowed to a byte,
     * so 200 goes out with the bit pattern of −56. The builder is called with true and time 0.
     */
    public static int robotLaunchAction(String actionObjString) {
        int result = SUCCESS;

        List<Byte> servoNumList = new ArrayList<>();
        List<Byte> servoPosList = new ArrayList<>();
        try {
            JSONObject actionObj = new JSONObject(actionObjString);

            // Builds two parallel lists: entry i holds servo number i and its position.
            for (int servoIndex = 0; servoIndex < Constants.CURRENT_SERVO_NUM; servoIndex++) {
                servoNumList.add((byte) servoIndex);
                servoPosList.add((byte) actionObj.getInt("servo_" + servoIndex));
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return FAILED;
        }

        byte[] servoNumBytes = ListAndArrayConversionUtil.listToArray(servoNumList);
        byte[] servoPosBytes = ListAndArrayConversionUtil.listToArray(servoPosList);

        byte[] data = RobotProtocol.robot_Customize(true, 0, servoNumBytes, servoPosBytes);
        if (data != null) {
            byte[] dataEncoded = RobotProtocol.robot_Encode_Protocol(data);

            ConnectionUtil.sendDataToRobot(dataEncoded);
        } else {
            result = FAILED;
        }

        return result;
    }

    /**
     * Same parsing as robotLaunchAction, but the builder gets false and the caller's execute time.
     * SkillRunnable sends each skill action through here, and keys other than servo_i in the
     * action object are ignored.
     */
    public static int robotCustomizeAction(String actionObjString, int actionExecuteTime) {
        int result = SUCCESS;

        List<Byte> servoNumList = new ArrayList<>();
        List<Byte> servoPosList = new ArrayList<>();
        try {
            JSONObject actionObj = new JSONObject(actionObjString);

            for (int servoIndex = 0; servoIndex < Constants.CURRENT_SERVO_NUM; servoIndex++) {
                servoNumList.add((byte) servoIndex);
                servoPosList.add((byte) actionObj.getInt("servo_" + servoIndex));
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return FAILED;
        }

        byte[] servoNumBytes = ListAndArrayConversionUtil.listToArray(servoNumList);
        byte[] servoPosBytes = ListAndArrayConversionUtil.listToArray(servoPosList);
        byte[] data = RobotProtocol.robot_Customize(false, actionExecuteTime,
                servoNumBytes, servoPosBytes);
        if (data != null) {
            byte[] dataEncoded = RobotProtocol.robot_Encode_Protocol(data);

            ConnectionUtil.sendDataToRobot(dataEncoded);
        } else {
            result = FAILED;
        }

        return result;
    }

    /**
     * True between the end of a completed SkillRunnable run and the next reset by getGesture or by
     * the caller.
     */
    public static boolean getSkillFinishedStatus() {
        return isSkillFinished;
    }

    public static void setSkillFinishedStatusFalse() {
        isSkillFinished = false;
    }

    /**
     * Replaces the shared runnable's JSON; a run already in progress keeps the string it parsed at
     * its start. LOOP uses the runnable's current totalDelayTime as the period: 1 ms on a fresh or
     * cleared runnable, otherwise the sum accumulated by earlier runs. On one thread, runs never
     * overlap, so a run longer than the period makes the next one start right after it. Any other
     * type schedules nothing. The JSON is not checked here, so the result is always SUCCESS.
     */
    public static int robotCustomizeSkill(String skillObjString, int type) {
        if (skillRunnable == null) {
            skillRunnable = new SkillRunnable(skillObjString);
        } else {
            skillRunnable.refreshSkill(skillObjString);
        }

        if (skillService == null) {
            skillService = Executors.newSingleThreadScheduledExecutor();
        }

        if (type == EXECUTE_SKILL_TYPE_LOOP) {
            int totalDelayTime = skillRunnable.getTotalDelayTime();
            skillService.scheduleAtFixedRate(skillRunnable, 0, totalDelayTime, TimeUnit.MILLISECONDS);
        } else if (type == EXECUTE_SKILL_TYPE_SINGLE) {
            skillService.execute(skillRunnable);
        }

        return SUCCESS;
    }

    /**
     * shutdownNow interrupts a sleeping SkillRunnable. It then returns without setting
     * isSkillFinished, and later actions are not sent. The delay total goes back to 1 for the next
     * LOOP schedule.
     */
    public static int stopRobotCustomizeSkillTestLoop() {
        if (skillService != null) {
            skillService.shutdownNow();
            skillService = null;
        }

        if (skillRunnable != null) {
            skillRunnable.clearTotalDelayTime();
        }

        return SUCCESS;
    }

    /**
     * Moves a single servo, with no change check.
     */
    public static int robotJointCtl(int servoNum, int servoPos) {
        byte[] data = RobotProtocol.robot_Joint_Ctl(servoNum, servoPos);
        int result;
        if (data != null) {
            byte[] dataEncoded = RobotProtocol.robot_Encode_Protocol(data);

            ConnectionUtil.sendDataToRobot(dataEncoded);

            result = SUCCESS;
        } else {
            result = FAILED;
        }

        return result;
    }

    /**
     * Sends the stunt for ledIndex after logging the index.
     */
    public static int robotStunt(int ledIndex) {
        Log.i("JSB", ledIndex + "");
        byte[] data = RobotProtocol.robot_Stunt(ledIndex);
        int result;
        if (data != null) {
            byte[] dataEncoded = RobotProtocol.robot_Encode_Protocol(data);

            ConnectionUtil.sendDataToRobot(dataEncoded);

            result = SUCCESS;
        } else {
            result = FAILED;
        }

        return result;
    }

    /**
     * Both packets are built before anything is sent; if either is null, nothing is sent and the
     * result is FAILED. With hp > 0, a new thread sends red, waits 250 ms, then sends blue, so the
     * caller does not block. With hp ≤ 0, only red is sent.
     */
    public static int robotGetDamageLight(int hp) {
        int result = FAILED;

        byte[] redLightData = RobotProtocol.robot_Stunt(Constants.PROTOCOL_SUB_LED_RED);
        byte[] blueLightData = RobotProtocol.robot_Stunt(Constants.PROTOCOL_SUB_LED_BLUE);
        if (redLightData != null && blueLightData != null) {
            byte[] redLightDataEncoded = RobotProtocol.robot_Encode_Protocol(redLightData);
            byte[] blueLightDataEncoded = RobotProtocol.robot_Encode_Protocol(blueLightData);

            if (hp > 0) {
                Runnable showDamageLightRunnable =
                        new ShowDamageLightRunnable(redLightDataEncoded, blueLightDataEncoded);
                Thread thread = new Thread(showDamageLightRunnable);
                thread.start();
            } else {
                ConnectionUtil.sendDataToRobot(redLightDataEncoded);
            }

            result = SUCCESS;
        }

        return result;
    }

    /**
     * Called by the joystick L1/R1 handlers with true on press and false on release.
     */
    public static int robotRayGunShoot(boolean shooting) {
        byte[] data = RobotProtocol.robot_Ray_Gun(shooting);
        int result;
        if (data != null) {
            byte[] dataEncoded = RobotProtocol.robot_Encode_Protocol(data);
            ConnectionUtil.sendDataToRobot(dataEncoded);

            result = SUCCESS;
        } else {
            result = FAILED;
        }

        return result;
    }

    /**
     * Returns false when no reply is stored. The buffer is not cleared here, so the same hit is
     * seen again until clearShotData runs.
     */
    public static boolean robotGetShot() {
        boolean isShot = false;

        if (getShotDataFromRobot != null) {
            isShot = RobotProtocol.robot_Get_Shot(getShotDataFromRobot);
        }

        return isShot;
    }

    public static void clearShotData() {
        getShotDataFromRobot = null;
    }

    /**
     * Sends the request only while no model reply is stored. It returns FAILED both when a reply
     * is already cached and when the packet cannot be built. Call clearRobotModel to query again.
     */
    public static int robotGetModel() {
        int result = FAILED;

        if (modelDataFromRobot == null) {
            byte[] data = RobotProtocol.robot_Get_Model();
            if (data != null) {
                byte[] dataEncoded = RobotProtocol.robot_Encode_Protocol(data);
                ConnectionUtil.sendDataToRobot(dataEncoded);

                result = SUCCESS;
            }
        }

        return result;
    }

    public static void clearRobotModel() {
        modelDataFromRobot = null;
    }

    /**
     * Same cache-gated request as robotGetModel. There is no clear method for
     * protocolDataFromRobot here, so once it is set, the only way to re-query is to null the
     * public field.
     */
    public static int robotGetProtocol() {
        int result = FAILED;

        if (protocolDataFromRobot == null) {
            byte[] data = RobotProtocol.robot_Get_Protocol();
            if (data != null) {
                byte[] dataEncoded = RobotProtocol.robot_Encode_Protocol(data);
                ConnectionUtil.sendDataToRobot(dataEncoded);

                result = SUCCESS;
            }
        }

        return result;
    }

    /**
     * Returns "" until a model reply is stored.
     */
    public static String robotParseModel() {
        String robotModel = "";

        if (modelDataFromRobot != null) {
            robotModel = RobotProtocol.robot_Parse_Get_Model(modelDataFromRobot);
        }

        return robotModel;
    }

    /**
     * Returns "" until a protocol reply is stored.
     */
    public static String robotParseProtocol() {
        String robotProtocol = "";

        if (protocolDataFromRobot != null) {
            robotProtocol = RobotProtocol.robot_Parse_Get_Protocol(protocolDataFromRobot);
        }

        return robotProtocol;
    }

    public static boolean robotIsSupport(String version) {
        return RobotProtocol.robot_Is_Support(version);
    }

    /**
     * Keep-alive packet, sent unconditionally whenever called.
     */
    public static int robotHeartPulse() {
        byte[] data = RobotProtocol.robot_Heart_Pulse_Packet();
        int result;
        if (data != null) {
            byte[] dataEncoded = RobotProtocol.robot_Encode_Protocol(data);
            ConnectionUtil.sendDataToRobot(dataEncoded);

            result = SUCCESS;
        } else {
            result = FAILED;
        }

        return result;
    }

    /**
     * Clears the previous reply first, so robotGetWifiInfo returns "" until a fresh reply arrives.
     */
    public static int robotGetWifi() {
        wifiDataFromRobot = null;
        byte[] data = RobotProtocol.robot_Get_Wifi();
        int result;
        if (data != null) {
            byte[] dataEncoded = RobotProtocol.robot_Encode_Protocol(data);
            ConnectionUtil.sendDataToRobot(dataEncoded);

            result = SUCCESS;
        } else {
            result = FAILED;
        }

        return result;
    }

    /**
     * Maps both "no reply" and a null parse result to "", so callers never get null.
     */
    public static String robotGetWifiInfo() {
        String wifiInfo = null;

        if (wifiDataFromRobot != null) {
            wifiInfo = RobotProtocol.robot_Parse_Get_Wifi(wifiDataFromRobot);
        }

        if (wifiInfo == null) {
            wifiInfo = "";
        }

        return wifiInfo;
    }

    /**
     * Returns −1 when no status reply is stored. Otherwise it takes the reading's position between
     * VOLTAGE_MIN and VOLTAGE_MAX. Values above 1 become 1.0 (100), and values below 0 become 0.01
     * (1). The ratio is rounded to two decimals, scaled by 100 and truncated; for example 0.456
     * becomes "0.46", then 46.
     */
    public static int robotGetVoltage() {
        int voltage = -1;

        if (normalDataFromRobot != null) {
            double voltagePercentage =
                    ((RobotProtocol.robot_Get_Voltage(normalDataFromRobot) - Constants.VOLTAGE_MIN) / (Constants.VOLTAGE_MAX - Constants.VOLTAGE_MIN));
            if (voltagePercentage > 1.0) {
                voltagePercentage = 1.0;
            } else if (voltagePercentage < 0.0) {
                voltagePercentage = 0.01;
            }

            // A point as decimal separator in any locale, so that parseDouble reads the text back.
            DecimalFormat df = new DecimalFormat("#.##", DecimalFormatSymbols.getInstance(Locale.US));
            voltage = (int) (Double.parseDouble(df.format(voltagePercentage)) * 100);
        }

        return voltage;
    }

    /**
     * Returns false until a pressure reply is stored; clearPressureData must be called to stop
     * reporting the same hit.
     */
    public static boolean robotGetPressure() {
        boolean beHited = false;

        if (pressureDataFromRobot != null) {
            beHited = RobotProtocol.robot_Get_Pressure(pressureDataFromRobot);
        }

        return beHited;
    }

    public static void clearPressureData() {
        pressureDataFromRobot = null;
    }

    /**
     * Sends the platform reboot packet.
     */
    public static int robotReset() {
        byte[] data = RobotProtocol.robot_Platform_Reboot();
        int result;
        if (data != null) {
            byte[] dataEncoded = RobotProtocol.robot_Encode_Protocol(data);
            ConnectionUtil.sendDataToRobot(dataEncoded);

            result = SUCCESS;
        } else {
            result = FAILED;
        }

        return result;
    }

    /**
     * Both wifiName and wifiPw are required; if either is missing, the method returns FAILED and
     * nothing is sent. Empty strings are passed through unchanged.
     */
    public static int robotSetWifi(String wifiInfoJsonString) {
        String wifiName = "";
        String wifiPw = "";

        try {
            JSONObject wifiObj = new JSONObject(wifiInfoJsonString);
            wifiName = wifiObj.getString("wifiName");
            wifiPw = wifiObj.getString("wifiPw");
        } catch (JSONException e) {
            e.printStackTrace();
            return FAILED;
        }

        byte[] data = RobotProtocol.robot_Set_Wifi(wifiName, wifiPw);
        int result;
        if (data != null) {
            byte[] dataEncoded = RobotProtocol.robot_Encode_Protocol(data);
            ConnectionUtil.sendDataToRobot(dataEncoded);

            result = SUCCESS;
        } else {
            result = FAILED;
        }

        return result;
    }

    public static void setAliveStatus(boolean aliveStatus) {
        isAlive = aliveStatus;
    }

    public static boolean getAliveStatus() {
        return isAlive;
    }

    /**
     * direction starts as the cached oldDirection, so unmapped keys and L1/R1 lead to a robotMove
     * that sends nothing. For example, pressing R1 while moving forward starts shooting and leaves
     * the move untouched.
     */
    public static void joyStickKeyDown(int code, KeyEvent event) {
        if (isAlive) {
            int direction = oldDirection;
            switch (code) {
                case KeyEvent.KEYCODE_DPAD_UP:
                    direction = RobotProtocol.ROBOT_MOVE_FORWARD;
                    break;

                case KeyEvent.KEYCODE_DPAD_DOWN:
                    direction = RobotProtocol.ROBOT_MOVE_BACK;
                    break;

                case KeyEvent.KEYCODE_DPAD_LEFT:
                    direction = RobotProtocol.ROBOT_MOVE_LEFT;
                    break;

                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    direction = RobotProtocol.ROBOT_MOVE_RIGHT;
                    break;

                case KeyEvent.KEYCODE_BUTTON_A:
                    direction = RobotProtocol.ROBOT_MOVE_ClOCKWISE;
                    break;

                case KeyEvent.KEYCODE_BUTTON_Y:
                    direction = RobotProtocol.ROBOT_MOVE_ANTICLOCKWISE;
                    break;

                case KeyEvent.KEYCODE_BUTTON_L1:
                case KeyEvent.KEYCODE_BUTTON_R1:
                    if (!isShooting) {
                        isShooting = true;
                        robotRayGunShoot(true);
                    }
                    break;
            }

            // The clockwise and anticlockwise turns latch isRotating, so no other move is sent
            // until one of the mapped keys is released.
            if (!isRotating) {
                // Not reached for new moves while isRotating is set, so a second direction key
                // pressed during a rotation is ignored.
                robotMove(direction);
                if ((direction == RobotProtocol.ROBOT_MOVE_ClOCKWISE || direction == RobotProtocol.ROBOT_MOVE_ANTICLOCKWISE)) {
                    isRotating = true;
                }
            }
        }
    }

    /**
     * Releasing any of the six movement keys sends a stop, even if another direction key is still
     * held. It also clears the rotation latch. This method is not gated by isAlive.
     */
    public static void joyStickKeyUp(int code, KeyEvent event) {
        switch (code) {
            case KeyEvent.KEYCODE_DPAD_UP:
            case KeyEvent.KEYCODE_DPAD_DOWN:
            case KeyEvent.KEYCODE_DPAD_LEFT:
            case KeyEvent.KEYCODE_DPAD_RIGHT:
            case KeyEvent.KEYCODE_BUTTON_A:
            case KeyEvent.KEYCODE_BUTTON_Y:
                robotStop();
                isRotating = false;
                break;

            case KeyEvent.KEYCODE_BUTTON_L1:
            case KeyEvent.KEYCODE_BUTTON_R1:
                if (isShooting) {
                    isShooting = false;
                    robotRayGunShoot(false);
                }
                break;
        }
    }

    /**
     * Requires setContext first. The skill array and controller are created once; later calls only
     * reconnect, because gestureService stays non-null and the poll is not started twice.
     */
    public static void connectGlove() {
        if (gloveSkillJsonArray == null) {
            gloveSkillJsonArray = context.getResources().getStringArray(R.array.gloveSkills);
        }

        if (gloveController == null) {
            gloveController = GloveController.getInstance();
        }

        gloveController.connectGlove();

        // The glove's gestures cast the gloveSkills: poll them every 10 ms from now on.
        if (gestureService == null) {
            gestureService = Executors.newSingleThreadScheduledExecutor();
            gestureService.scheduleAtFixedRate(new Runnable() {
                @Override
                public void run() {
                    getGesture();
                }
            }, 0, 10, TimeUnit.MILLISECONDS);
        }
    }

    /**
     * Only disconnects; the gesture poll started by connectGlove keeps running.
     */
    public static void disconnectGlove() {
        if (gloveController != null) {
            gloveController.disconnectGlove();
        }
    }

    /**
     * Reports GLOVE_STATUS_NONE until connectGlove has created the controller.
     */
    public static int getGloveStatus() {
        // Reports GLOVE_STATUS_NONE before connectGlove has ever been called.
        return (gloveController != null ? gloveController.getGloveStatus(): Constants.GLOVE_STATUS_NONE);
    }

    /**
     * Takes the last entry of latestGestures() as the current gesture. On a change, it stops any
     * unfinished skill, casts the mapped skill once and records the gesture. A gesture outside the
     * switch is recorded but leaves previousGloveSkill unchanged. On the same gesture, the
     * previous skill is cast again only if the last run finished. Example: while Aim is held, the
     * first poll starts skill 2, later polls wait, and the first poll after the run ends recasts
     * it.
     */
    private static void getGesture() {
        if (isAlive) {
            PoseEstimator.Gesture[] gestures = gloveController.latestGestures();
            if (gestures != null && gestures.length != 0) {
                if (gloveSkillJsonArray != null) {
                    PoseEstimator.Gesture currentGesture = gestures[gestures.length - 1];
                    Log.d("glove","" + currentGesture);
                    if (previousGloveGesture != currentGesture) {
                        if (!isSkillFinished) {
                            stopRobotCustomizeSkillTestLoop();
                        }

                        switch (currentGesture) {
                            case SliceR:
                                robotCustomizeSkill(gloveSkillJsonArray[0],
                                        EXECUTE_SKILL_TYPE_SINGLE);
                                previousGloveSkill = gloveSkillJsonArray[0];
                                break;

                            case SliceL:
                                robotCustomizeSkill(gloveSkillJsonArray[1],
                                        EXECUTE_SKILL_TYPE_SINGLE);
                                previousGloveSkill = gloveSkillJsonArray[1];
                                break;

                            case Aim:
                                robotCustomizeSkill(gloveSkillJsonArray[2],
                                        EXECUTE_SKILL_TYPE_SINGLE);
                                previousGloveSkill = gloveSkillJsonArray[2];
                                break;

                            case AimRotate:
                                robotCustomizeSkill(gloveSkillJsonArray[3],
                                        EXECUTE_SKILL_TYPE_SINGLE);
                                previousGloveSkill = gloveSkillJsonArray[3];
                                break;

                            case Guard:
                                robotCustomizeSkill(gloveSkillJsonArray[4],
                                        EXECUTE_SKILL_TYPE_SINGLE);
                                previousGloveSkill = gloveSkillJsonArray[4];
                                break;
                        }

                        previousGloveGesture = currentGesture;
                    } else {
                        if (isSkillFinished) {
                            robotCustomizeSkill(previousGloveSkill, EXECUTE_SKILL_TYPE_SINGLE);
                        }
                    }

                    // Runs on every poll that has gestures, so the finished flag is seen by at
                    // most one poll before it is reset.
                    setSkillFinishedStatusFalse();
                }
            }
        }
    }

    /**
     * Needs connectGlove to have created gloveController first.
     */
    public static void calibrateGlove() {
        Log.d("glove", "开始校准");
        gloveController.doCalibrate(cal_end_cb, send_end_cb, fail_end_cb);
    }

    /**
     * NOT_FOUND allows a new scan, SCANNING blocks repeated scans, and FOUND marks a matched
     * device.
     */
    private static int BLE_DEVICE_FOUND = 0;
    private static int BLE_DEVICE_NOT_FOUND = 1;
    private static int BLE_DEVICE_SCANNING = 2;
    private static BluetoothDevice centralDevice = null;
    private static BluetoothLeScanner bleScanner = null;
    private static BluetoothGatt bleGatt = null;
    private static BluetoothGattCharacteristic bleGattCharacteristic = null;
    private static Handler handler = null;
    private static int bleDeviceStatus = BLE_DEVICE_NOT_FOUND;

    /**
     * Runs only from NOT_FOUND. new Handler() binds to the calling thread's Looper, so the first
     * call must come from a Looper thread. The timeout stops the scan and resets the status to
     * NOT_FOUND after BLE_SCAN_EXPIRE. It is not cancelled on a match, so it fires in that case
     * too.
     */
    public static void scanCentralDevice() {
        if (bleDeviceStatus == BLE_DEVICE_NOT_FOUND) {
            bleDeviceStatus = BLE_DEVICE_SCANNING;
            Log.d("ble", "scanCentralDevice");
            if (handler == null) {
                handler = new Handler();
            }

            if (bleScanner == null) {
                bleScanner = bluetoothAdapter.getBluetoothLeScanner();
            }

            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    bleScanner.stopScan(bleScanCallback);
                    bleDeviceStatus = BLE_DEVICE_NOT_FOUND;
                }
            }, Constants.BLE_SCAN_EXPIRE);

            bleScanner.startScan(bleScanCallback);
        }
    }

    /**
     * Devices without a name are skipped, and names are matched exactly against BLE_CENTRAL_NAME.
     */
    private static ScanCallback bleScanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                String bleName = result.getDevice().getName();
                if (bleName != null) {
                    if (bleName.equals(Constants.BLE_CENTRAL_NAME)) {
                        // Only the first device advertising the name "belnoza" is taken. The scan
                        // stops before the GATT connection starts.
                        if (bleDeviceStatus != BLE_DEVICE_FOUND) {
                            bleDeviceStatus = BLE_DEVICE_FOUND;
                            Log.d("ble", "" + bleName);
                            centralDevice = result.getDevice();
                            bleScanner.stopScan(this);
                            connectCentralGATT();
                        }
                    }
                }
            }
        }

        @Override
        public void onScanFailed(int errorCode) {
            super.onScanFailed(errorCode);
            Log.d("ble", "errorCode: " + errorCode);
        }
    };

    /**
     * Connects only once while bleGatt is null. With autoConnect set to false, this is a direct
     * connection attempt; the outcome arrives in bleGattCallback.
     */
    private static void connectCentralGATT() {
        if (bleGatt == null) {
            bleGatt = centralDevice.connectGatt(context, false,
                    bleGattCallback);
        }
    }

    /**
     * On success with state CONNECTED, service discovery starts. Any other state or error status
     * closes the GATT and resets the scan status, so the next sendDataToCentral scans again.
     */
    private static BluetoothGattCallback bleGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            Log.d("ble", "onConnectionStateChange status: " + status);
            Log.d("ble", "onConnectionStateChange newStats: " + newState);
            if(status == BluetoothGatt.GATT_SUCCESS) {
                if(newState == BluetoothProfile.STATE_CONNECTED) {
                    gatt.discoverServices();
                } else {
                    closeBLEGatt();
                }
            } else {
                closeBLEGatt();
            }
        }

        // Notifications need both the local setCharacteristicNotification call and a write of
        // ENABLE_NOTIFICATION_VALUE to the remote 0x2902 configuration descriptor. If the service
        // or characteristic is missing, bleGattCharacteristic stays null and sendDataToCentral
        // drops its values.
        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            if(status == BluetoothGatt.GATT_SUCCESS) {
                BluetoothGattService service = gatt.getService(UUID.fromString(BLE_CENTRAL_SERVICE_UUID));
                if(service != null) {
                    bleGattCharacteristic = service.getCharacteristic(UUID.fromString(BLE_CENTRAL_CHARACTERISTICS_TEST_UUID));
                    if(bleGattCharacteristic != null) {
                        gatt.setCharacteristicNotification(bleGattCharacteristic, true);
                        BluetoothGattDescriptor descriptor = bleGattCharacteristic.getDescriptor(UUID.fromString(BLE_CONFIG_DESCRIPTOR));
                        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                        gatt.writeDescriptor(descriptor);
                    }
                }
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicRead(gatt, characteristic, status);
        }

        // Decodes the notified bytes with the platform default charset and only logs them.
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            super.onCharacteristicChanged(gatt, characteristic);
            byte[] dataByte = characteristic.getValue();
            String data = new String(dataByte);
            Log.d("ble", "read characteristic: " + data);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicWrite(gatt, characteristic, status);
            Log.d("ble", "write characteristic: " + status);
        }
    };

    /**
     * Writes the value as decimal text, so 42 goes out as the characters "42". With a GATT but no
     * discovered characteristic, the value is dropped. With no GATT, a scan starts and the value
     * is not queued.
     */
    public static void sendDataToCentral(int value) {
        if(bleGatt != null) {
            if(bleGattCharacteristic != null) {
                String valueString = value + "";
                bleGattCharacteristic.setValue(valueString);
                bleGatt.writeCharacteristic(bleGattCharacteristic);
            }
        } else {
            scanCentralDevice();
        }
    }

    /**
     * Resets bleDeviceStatus so scanCentralDevice can run again; it does nothing when no GATT is
     * open.
     */
    public static void closeBLEGatt() {
        if(bleGatt != null) {
            bleGattCharacteristic = null;
            bleGatt.close();
            bleGatt = null;
            bleDeviceStatus = BLE_DEVICE_NOT_FOUND;
        }
    }

    /**
     * Holds a skill JSON of the form {"actions":[{action_execute_time, servo_i…}, …]}.
     * totalDelayTime starts at 1 and grows by every action's time on every run, until
     * clearTotalDelayTime resets it. For example, actions of 20 and 30 give 51 after one run and
     * 101 after two.
     */
    private static class SkillRunnable implements Runnable {
        private String skillObjString;
        private int totalDelayTime = 1;

        public SkillRunnable(String skillObjString) {
            this.skillObjString = skillObjString;
        }

        public void refreshSkill(String skillObjString) {
            this.skillObjString = skillObjString;
        }

        public int getTotalDelayTime() {
            return totalDelayTime;
        }

        public void clearTotalDelayTime() {
            totalDelayTime = 1;
        }

        /**
         * Sends each action in order and sleeps after each one before the next. A JSON error logs
         * the stack trace and ends the run without setting isSkillFinished; any actions already
         * sent stay sent.
         */
        @Override
        public void run() {
            try {
                JSONObject skillObj = new JSONObject(skillObjString);
                JSONArray actionJsonArray = skillObj.getJSONArray("actions");
                for (int actionIndex = 0; actionIndex < actionJsonArray.length();
                     actionIndex++) {
                    JSONObject actionObj = actionJsonArray.getJSONObject(actionIndex);
                    int actionExecuteTime = actionObj.getInt("action_execute_time");
                    robotCustomizeAction(actionObj.toString(), actionExecuteTime);
                    totalDelayTime += actionExecuteTime;

                    try {
                        // Runs as actionExecuteTime × 45 ms, so 20 waits 900 ms. An interrupt
                        // means the skill was stopped: no more actions go out and it does not end
                        // as finished.
                        TimeUnit.MILLISECONDS.sleep(actionExecuteTime * Constants.ACTION_DELAY_FACTOR);
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                        return;
                    }
                }

                isSkillFinished = true;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Sends red, waits 250 ms, then sends blue. An interrupt is only logged, and blue is still
     * sent.
     */
    private static class ShowDamageLightRunnable implements Runnable {
        private byte[] redLightDataEncoded = null;
        private byte[] blueLightDataEncoded = null;

        public ShowDamageLightRunnable(byte[] redLightDataEncoded,
                                       byte[] blueLightDataEncoded) {
            this.redLightDataEncoded = redLightDataEncoded;
            this.blueLightDataEncoded = blueLightDataEncoded;
        }

        @Override
        public void run() {
            ConnectionUtil.sendDataToRobot(redLightDataEncoded);
            try {
                TimeUnit.MILLISECONDS.sleep(250);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            ConnectionUtil.sendDataToRobot(blueLightDataEncoded);
        }
    }
}
