package com.example.android.belnoza;

import android.view.KeyEvent;

import com.example.android.activity.GloveSetting;
import com.example.android.bluetoothchat.R;
import com.example.android.common.logger.Log;
import com.example.android.glove.PoseEstimator;

import java.util.concurrent.TimeUnit;

import in.belnoza.util.ConnectionUtil;
import in.belnoza.util.Constants;
import in.belnoza.util.RobotControlHelper;

public class BelnozaControl {
    /**
     * The ordinal is what gets sent to the robot, so constant order is the wire value: D_NULL is
     * 0, D_UP is 1, D_CLOCKWISE is 9. Reordering changes what the robot receives.
     */
    public static enum Direction {
        D_NULL, D_UP, D_DOWN, D_LEFT, D_RIGHT,
        D_LEFT_UP, D_RIGHT_UP, D_LEFT_DOWN, D_RIGHT_DOWN,
        D_CLOCKWISE, D_ANTI_CLOCKWISE
    };

    /**
     * This is the direction of the currently held key. It suppresses repeated moves on key
     * auto-repeat, and it makes a release stop the robot only for the matching key.
     */
    private static Direction current_d = Direction.D_NULL;

    /**
     * Set while a freezeMotion timer runs; robotCastSkill ignores gestures while it is true.
     */
    private static volatile boolean inAction = false;

    /**
     * Starts the robot link; calling it again while the link runs does nothing.
     */
    public static void initRobot() {
        ConnectionUtil.initialSocket();
    }

    /**
     * Ends the robot link; the link's receive loop connects again on its next tick.
     */
    public static void disconnect() {
        ConnectionUtil.disconnect();
    }

    /**
     * Keep moving for some time,
     *  and stop automatically when this time is up
     * @param direction: moving direction
     * @param time: time to keep moving
     */
    public static void keepMoving(Direction direction, int time) {
        // This returns at once; the stop fires from another thread after time ms.
        RobotControlHelper.robotMove(direction.ordinal());
        stopBy(time);
    }

    /*handle onKeyDown event for key press*/
    public static void KeyDown(int code, KeyEvent event){
        // R1 and unmapped keys leave d as D_NULL. If a direction was held, D_NULL is then sent as
        // a move and current_d is cleared.
        Direction d = Direction.D_NULL;
        Log.d("keydo", "" + code);
        switch(code) {
            case      KeyEvent.KEYCODE_DPAD_UP:
                d = Direction.D_UP;
                break;
            case  KeyEvent.KEYCODE_DPAD_DOWN:
                d = Direction.D_DOWN;
                break;
            case  KeyEvent.KEYCODE_DPAD_LEFT:
                d = Direction.D_LEFT;
                break;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                d = Direction.D_RIGHT;
                break;
            case KeyEvent.KEYCODE_BUTTON_R2:
                d = Direction.D_ANTI_CLOCKWISE;
                break;
            case KeyEvent.KEYCODE_BUTTON_A:
                d = Direction.D_CLOCKWISE;
                break;
            case KeyEvent.KEYCODE_BUTTON_R1:
                BelnozaControl.robotRayGunShoot(true);
                break;
            case KeyEvent.KEYCODE_BUTTON_Y:
                // The Y key is ignored entirely and leaves current_d unchanged.
                return;
            default:
                break;
        }
        // Auto-repeated KeyDown events for the held key send the move only once.
        if (d != current_d) {
            BelnozaControl.keepMoving(d);
            Log.i("move", d.toString());
        }
        current_d = d;
    }

    /*handle onKeyUp event for key up*/
    public static void KeyUp(int code, KeyEvent event){
        Direction d = Direction.D_NULL;
        switch(code) {
            case      KeyEvent.KEYCODE_DPAD_UP:
                d = Direction.D_UP;
                break;
            case  KeyEvent.KEYCODE_DPAD_DOWN:
                d = Direction.D_DOWN;
                break;
            case  KeyEvent.KEYCODE_DPAD_LEFT:
                d = Direction.D_LEFT;
                break;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                d = Direction.D_RIGHT;
                break;
            case KeyEvent.KEYCODE_BUTTON_R2:
                d = Direction.D_ANTI_CLOCKWISE;
                break;
            case KeyEvent.KEYCODE_BUTTON_A:
                d = Direction.D_CLOCKWISE;
                break;
            case KeyEvent.KEYCODE_BUTTON_R1:
                BelnozaControl.robotRayGunShoot(false);
                break;
            case KeyEvent.KEYCODE_BUTTON_Y:
                return;
            default:
                break;
        }
        // Releasing a key other than the current one does nothing, so after switching direction
        // the old key's release does not stop the new movement.
        if (d != Direction.D_NULL && d == current_d) {
            BelnozaControl.stopRobot();
            //immediately set current_d to D_NULL when keyup event happens
            current_d = Direction.D_NULL;
            Log.i("move", "stop");
        }
    }
    /**
     * One step of moving for 500 ms,
     * and will stop automatically when this time is up
     * @param direction: moving direction
     */
    public static void moveByStep(Direction direction) {
        RobotControlHelper.robotMove(direction.ordinal());
        // Fixed 500 ms; use keepMoving(direction, time) for other durations.
        stopBy(500);
    }

    /**
     * Keep moving, and NOT stop at all
     * @param direction: moving direction
     */
    public static void keepMoving(Direction direction) {
        // No stop is scheduled; the caller must call stopRobot.
        RobotControlHelper.robotMove(direction.ordinal());
    }

    /**
     * set the speed of moving
     * @param speed: clamped to 0~10
     */
    public static void setSpeed(int speed) {
        // Example: 15 becomes 10 and -3 becomes 0.
        if(speed < 0) speed = 0;
        else if (speed > 10) speed = 10;

        RobotControlHelper.robotSpeedControl(speed);
    }

    /**
     * Each call starts its own thread and nothing cancels it. A pending timer stops whatever
     * movement is running when it fires.
     */
    private static void stopBy(final int milli) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    TimeUnit.MILLISECONDS.sleep(milli);
                    BelnozaControl.stopRobot();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    public void shoot() {
        RobotControlHelper.robotRayGunShoot(true);
    }

    /**
     * Stop the robot moving
     */
    public static void stopRobot() {
        RobotControlHelper.robotStop();
    }

    /**
     * call the raygun
     * @param shooting: open/close raygun control
     */
    public static int robotRayGunShoot(boolean shooting) {
        return RobotControlHelper.robotRayGunShoot(shooting);
    }

    /**
     * control robot cast skill according to recognized gesture from glove
     * @param g
     */
    public static void robotCastSkill(PoseEstimator.Gesture g) {
        // Gestures arriving during a freeze are dropped, not queued.
        if (inAction) return;
        // Indexes 0, 1, 2, 3, 6 and 7 are used, so the array needs at least 8 entries.
        String[] skills = GloveSetting.getContext().getResources().getStringArray(R.array.defaultSkills);
        switch (g) {
            case Guard:
                robotCustomizeSkill(skills[3], Constants.EXECUTE_SKILL_ONCE);
                freezeMotion(500);
                break;
            case Aim:
                robotCustomizeSkill(skills[2], Constants.EXECUTE_SKILL_ONCE);
                freezeMotion(500);
                break;
            case SliceR:
                robotCustomizeSkill(skills[0], Constants.EXECUTE_SKILL_ONCE);
                freezeMotion(500);
                break;
            case SliceL:
                robotCustomizeSkill(skills[1], Constants.EXECUTE_SKILL_ONCE);
                freezeMotion(500);
                break;
            case AimRotate:
                robotCustomizeSkill(skills[6], Constants.EXECUTE_SKILL_ONCE);
                robotRayGunShoot(true);
                freezeMotion(300);
                // The gun stays on for 500 ms, longer than the 300 ms freeze.
                delayStopAim(500);
                break;
            case SweepR:
                robotCustomizeSkill(skills[7], Constants.EXECUTE_SKILL_ONCE);
                robotRayGunShoot(true);
                // rotateShoot turns the gun off itself after rotating.
                rotateShoot(Direction.D_CLOCKWISE);
                freezeMotion(500);
                break;
            case SweepL:
                robotCustomizeSkill(skills[7], Constants.EXECUTE_SKILL_ONCE);
                robotRayGunShoot(true);
                rotateShoot(Direction.D_ANTI_CLOCKWISE);
                freezeMotion(500);
                break;
            case Palm:
                robotCustomizeSkill(skills[0], Constants.EXECUTE_SKILL_ONCE);
                freezeMotion(500);
                break;
            default:
                break;
        }
    }

    /**
     * control robot joint movement to a target position
     * @param servoNum: the serial number of servo motor
     * @param servoPos target position
     */
    public static void robotJointCtl(int servoNum, int servoPos) {
        RobotControlHelper.robotJointCtl(servoNum, servoPos);
        Log.i("Servo #", "" + servoNum + "=" + servoPos);
    }

    /**
     * rotate to aim shoot object, and stop
     * @param d: rotating direction
     */
    public static void rotateShoot(final Direction d) {
        // Only rotation directions start the thread; any other direction does nothing, and the gun
        // stays as the caller left it.
        if (d == Direction.D_CLOCKWISE || d == Direction.D_ANTI_CLOCKWISE) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // The rotation starts 50 ms later and lasts 500 ms, then the robot stops
                        // and the gun turns off, about 550 ms in all.
                        TimeUnit.MILLISECONDS.sleep(50);
                        BelnozaControl.keepMoving(d);
                        TimeUnit.MILLISECONDS.sleep(500);
                        BelnozaControl.stopRobot();
                        BelnozaControl.robotRayGunShoot(false);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }).start();
        }
        return;
    }

    /**
     * parameterized auto stop aim-shoot operation
     * @param d: delay in milliseconds
     */
    private static void delayStopAim(final int d) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    TimeUnit.MILLISECONDS.sleep(d);
                    BelnozaControl.robotRayGunShoot(false);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    // blocks further skill casts for d milliseconds
    private static void freezeMotion(final int d) {
        inAction = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    TimeUnit.MILLISECONDS.sleep(d);
                    inAction = false;
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * cast robot skill according to skill string
     * @param skillObjectString
     * @param type
     */
    public static int robotCustomizeSkill(String skillObjectString, int type) {
        return RobotControlHelper.robotCustomizeSkill(skillObjectString, type);
    }

    /**
     * stop customized skill execution
     */
    public static int stopRobotCustomizeSkillTestLoop() {
        return RobotControlHelper.stopRobotCustomizeSkillTestLoop();
    }

    /**
     * cast custom action
     * @param actionObjString: skill string
     * @param actionExecuteTime: clamped to 10~50
     */
    public static int robotCustomizeAction(String actionObjString, int actionExecuteTime) {
        // Example: 5 becomes 10 and 80 becomes 50.
        if(actionExecuteTime < 10) actionExecuteTime = 10;
        else if (actionExecuteTime > 50) actionExecuteTime = 50;

        return RobotControlHelper.robotCustomizeAction(actionObjString, actionExecuteTime);
    }
}
