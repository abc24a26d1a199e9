/*
 * Holds one hand's joints in an array indexed by SensorJointType ordinal, and creates each joint
 * with the constant at its slot.
 */
package com.example.android.glove;

public class SensorJointUnion {
	private HandType handType;
	public SensorJoint[] sensorJoints;
	public SensorJointUnion(HandType handType){ 
		this.handType = handType;
		sensorJoints = new SensorJoint[Definition.JOINT_COUNT];
		for(int i = 0; i < sensorJoints.length; i++)
			sensorJoints[i] = new SensorJoint(this.getSensorJointType(i));
	}
	public SensorJoint getJoint(SensorJointType sensorJointType){
		return this.sensorJoints[sensorJointType.ordinal()];
	}
	public SensorJointType getSensorJointType(int sensorJointType)
	{
		SensorJointType types[] = SensorJointType.values();
		// Throws if the index reaches the number of constants, so Definition.JOINT_COUNT must not
		// exceed it.
		return types[sensorJointType] ;
	}
	public HandType getHandType(){return handType;}
	
}
