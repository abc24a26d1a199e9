package com.example.android.belnoza;

public class Sample {

    public void test(){
        
        /*use initRobot() to do any initialization*/
        BelnozaControl.initRobot();
        // moveByStep will move robot for a while(0.5s) in specific direction, the direction can be 
        // D_UP, D_DOWN, D_LEFT, D_RIGHT, D_NULL(do not move)
        BelnozaControl.moveByStep(BelnozaControl.Direction.D_DOWN); 
        
        //keepMoving will move robot in specific direction for given time(ms)
        BelnozaControl.keepMoving(BelnozaControl.Direction.D_UP, 3000);
        
        // setSpeed set the robot move speed, the range is 0~10
        BelnozaControl.setSpeed(3);
        
        /**
         * robotRayGunShoot to turn on/off the raygun 
         * parameter is boolean type, 
         * true to turn on raygun shoot 
         * false to turn off raygun shoot
        */
        
        
        BelnozaControl.robotRayGunShoot(true);
        
        
        BelnozaControl.robotRayGunShoot(false);
        
        // keepMoving will move robot until stop robot control
        // when move robot is finished, use stopRobot to stop final movement
        BelnozaControl.keepMoving(BelnozaControl.Direction.D_LEFT); 
        // Without this call, the previous keepMoving never stops.
        BelnozaControl.stopRobot();
        
        /*use disconnect to do any release job*/
        BelnozaControl.disconnect();
    }
}
