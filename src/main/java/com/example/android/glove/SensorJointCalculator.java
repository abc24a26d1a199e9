/*
 * Turns per-node sensor quaternions into per-joint orientations, keeping one joint set per hand
 * inside a single shared instance. resetJoints stores each joint's initial reading and
 * setCurrentJoints stores its current one. Both then derive a value for every joint relative to
 * its parent by multiplying the parent's getIniQT or getThisQT result by the joint's own value.
 * The static model type, set or changed through getSingleton, decides which joint the forearm
 * hangs off and whether the hand has a parent at all. That type is read on each call rather than
 * stored with the joints.
 */
package com.example.android.glove;

import Jama.Quaternion;

public class SensorJointCalculator {
	/**
	 * Private, so the only way to get an instance is through one of the getSingleton overloads.
	 */
	private SensorJointCalculator(){}
	private static SensorJointCalculator instance = null;
	/**
	 * Static and shared by both hands. The private set methods read it on every call, so changing
	 * it between resetJoints and setCurrentJoints makes the initial and current values follow
	 * different parent chains.
	 */
	private static ModelType modelType = null;
	/**
	 * One joint set per hand, built once with the instance and updated in place by resetJoints and
	 * setCurrentJoints; getSensorJointsUnion hands out these same objects.
	 */
	private SensorJointUnion sj_right = new SensorJointUnion(HandType.Right);
	private SensorJointUnion sj_left = new SensorJointUnion(HandType.Left);
	/**
	 * Defaults the model type to Body only at the moment it creates the instance; on later calls
	 * it leaves whatever type an earlier getSingleton(ModelType) set.
	 */
	public static SensorJointCalculator getSingleton(){
		if(instance == null)
		{
			modelType = ModelType.Body;
			instance = new SensorJointCalculator();

		}
		return instance;
	}
	/**
	 * Unlike the no-argument form, this always overwrites the static model type, even when the
	 * instance already exists, so the new type applies to the next reset or update of either hand.
	 */
	public static SensorJointCalculator getSingleton(ModelType modelType){
		if(instance == null)
		{
			SensorJointCalculator.modelType = modelType;
			instance = new SensorJointCalculator();
		}
		SensorJointCalculator.modelType = modelType;
		return instance;
	}
	/**
	 * Records the initial pose for one hand; a HandType other than Right or Left leaves both joint
	 * sets untouched. nodes must hold an entry at every NodeType ordinal the mapping below reads.
	 */
	public void resetJoints(HandType h, SensorNodeUnion nodes){
		if(h == HandType.Right)
    		this.setIniQAndIniQU(sj_right, nodes);
    	if(h == HandType.Left)
    		this.setIniQAndIniQU(sj_left, nodes);
	}
	/**
	 * Uses the same node mapping as resetJoints but writes the current values (ThisQ and ThisQU),
	 * leaving the initial values from the last reset in place.
	 */
	public void setCurrentJoints(HandType h, SensorNodeUnion nodes){

      if(h == HandType.Right)
    		this.setThisQAndThisQU(sj_right, nodes);
      if(h == HandType.Left)
    		this.setThisQAndThisQU(sj_left, nodes);
	}
	/**
	 * Returns the live per-hand object, not a copy, and null for any HandType other than Right or
	 * Left.
	 */
	public SensorJointUnion getSensorJointsUnion(HandType h){
		if(h == HandType.Right)
    		return sj_right;
    	if(h == HandType.Left)
    		return sj_left;
    	return null;
	}
	/**
	 * Works in two passes: first every joint's initial value is copied from its sensor node, then
	 * each relative value is built from those. The second pass must follow the first because each
	 * relative value reads a parent's getIniQT(). Each third finger segment copies the second
	 * segment's result, so the second segment must be set before it.
	 */
	private void setIniQAndIniQU(SensorJointUnion sensorJointUnion, SensorNodeUnion sensorNodeUnion){
		
		// The Hand joint takes the Palm node; in each finger, joints _1 and _2 take nodes _0 and
		// _1.
		sensorJointUnion.sensorJoints[SensorJointType.Hand.ordinal()].setIniQ(sensorNodeUnion.nodes[NodeType.Palm.ordinal()]);
		
		sensorJointUnion.sensorJoints[SensorJointType.Thumb_1.ordinal()].setIniQ(sensorNodeUnion.nodes[NodeType.Thumb_0.ordinal()]);
		sensorJointUnion.sensorJoints[SensorJointType.Thumb_2.ordinal()].setIniQ(sensorNodeUnion.nodes[NodeType.Thumb_1.ordinal()]);
		// Thumb_3 gets a freshly constructed Quaternion instead of any node reading, so sensor
		// input never reaches it.
		sensorJointUnion.sensorJoints[SensorJointType.Thumb_3.ordinal()].setIniQ(new Quaternion());
		
		// Each finger's third segment (Index_3, Middle_3, Ring_3, Little_3) reads the same _1 node
		// as its second segment.
		sensorJointUnion.sensorJoints[SensorJointType.Index_1.ordinal()].setIniQ(sensorNodeUnion.nodes[NodeType.Index_0.ordinal()]);
		sensorJointUnion.sensorJoints[SensorJointType.Index_2.ordinal()].setIniQ(sensorNodeUnion.nodes[NodeType.Index_1.ordinal()]);
		sensorJointUnion.sensorJoints[SensorJointType.Index_3.ordinal()].setIniQ(sensorNodeUnion.nodes[NodeType.Index_1.ordinal()]);
		sensorJointUnion.sensorJoints[SensorJointType.Middle_1.ordinal()].setIniQ(sensorNodeUnion.nodes[NodeType.Middle_0.ordinal()]);
		sensorJointUnion.sensorJoints[SensorJointType.Middle_2.ordinal()].setIniQ(sensorNodeUnion.nodes[NodeType.Middle_1.ordinal()]);
		sensorJointUnion.sensorJoints[SensorJointType.Middle_3.ordinal()].setIniQ(sensorNodeUnion.nodes[NodeType.Middle_1.ordinal()]);
		sensorJointUnion.sensorJoints[SensorJointType.Ring_1.ordinal()].setIniQ(sensorNodeUnion.nodes[NodeType.Ring_0.ordinal()]);
		sensorJointUnion.sensorJoints[SensorJointType.Ring_2.ordinal()].setIniQ(sensorNodeUnion.nodes[NodeType.Ring_1.ordinal()]);
		sensorJointUnion.sensorJoints[SensorJointType.Ring_3.ordinal()].setIniQ(sensorNodeUnion.nodes[NodeType.Ring_1.ordinal()]);
		sensorJointUnion.sensorJoints[SensorJointType.Little_1.ordinal()].setIniQ(sensorNodeUnion.nodes[NodeType.Little_0.ordinal()]);
		sensorJointUnion.sensorJoints[SensorJointType.Little_2.ordinal()].setIniQ(sensorNodeUnion.nodes[NodeType.Little_1.ordinal()]);
		sensorJointUnion.sensorJoints[SensorJointType.Little_3.ordinal()].setIniQ(sensorNodeUnion.nodes[NodeType.Little_1.ordinal()]);
		
		// Arm joints are offset by one name: ForeArm reads the Wrist node, MiddleArm the Forearm
		// node and UpperArm the Upperarm node.
		sensorJointUnion.sensorJoints[SensorJointType.ForeArm.ordinal()].setIniQ(sensorNodeUnion.nodes[NodeType.Wrist.ordinal()]);
		sensorJointUnion.sensorJoints[SensorJointType.MiddleArm.ordinal()].setIniQ(sensorNodeUnion.nodes[NodeType.Forearm.ordinal()]);
		sensorJointUnion.sensorJoints[SensorJointType.UpperArm.ordinal()].setIniQ(sensorNodeUnion.nodes[NodeType.Upperarm.ordinal()]);
		
		// UpperArm is the root of the arm chain, so its relative value is just its own initial
		// value.
		sensorJointUnion.sensorJoints[SensorJointType.UpperArm.ordinal()].setIniQU(sensorJointUnion.sensorJoints[SensorJointType.UpperArm.ordinal()].getIniQ());
		sensorJointUnion.sensorJoints[SensorJointType.MiddleArm.ordinal()].setIniQU((sensorJointUnion.sensorJoints[SensorJointType.UpperArm.ordinal()].getIniQT()).mul(sensorJointUnion.sensorJoints[SensorJointType.MiddleArm.ordinal()].getIniQ()));
		// With HandArm the forearm is measured against MiddleArm, giving the chain UpperArm,
		// MiddleArm, ForeArm. With any other type it is measured against UpperArm directly.
		if(modelType == ModelType.HandArm)
			sensorJointUnion.sensorJoints[SensorJointType.ForeArm.ordinal()].setIniQU((sensorJointUnion.sensorJoints[SensorJointType.MiddleArm.ordinal()].getIniQT()).mul(sensorJointUnion.sensorJoints[SensorJointType.ForeArm.ordinal()].getIniQ()));
		else
			sensorJointUnion.sensorJoints[SensorJointType.ForeArm.ordinal()].setIniQU((sensorJointUnion.sensorJoints[SensorJointType.UpperArm.ordinal()].getIniQT()).mul(sensorJointUnion.sensorJoints[SensorJointType.ForeArm.ordinal()].getIniQ()));
		// HandOnly makes the hand a root like UpperArm, while any other type measures it against
		// ForeArm. For example, with HandOnly the hand's relative value equals its Palm reading.
		// Each finger's first joint is still Hand's getIniQT() times that joint's own value.
		if(modelType == ModelType.HandOnly)
			sensorJointUnion.sensorJoints[SensorJointType.Hand.ordinal()].setIniQU(sensorJointUnion.sensorJoints[SensorJointType.Hand.ordinal()].getIniQ());
		else
			sensorJointUnion.sensorJoints[SensorJointType.Hand.ordinal()].setIniQU((sensorJointUnion.sensorJoints[SensorJointType.ForeArm.ordinal()].getIniQT()).mul(sensorJointUnion.sensorJoints[SensorJointType.Hand.ordinal()].getIniQ()));		
		
		// Each _1 joint is relative to Hand and each _2 joint to its _1 joint, always built from
		// the parents' initial values, never from their relative values.
		sensorJointUnion.sensorJoints[SensorJointType.Thumb_1.ordinal()].setIniQU((sensorJointUnion.sensorJoints[SensorJointType.Hand.ordinal()].getIniQT()).mul(sensorJointUnion.sensorJoints[SensorJointType.Thumb_1.ordinal()].getIniQ()));
		sensorJointUnion.sensorJoints[SensorJointType.Thumb_2.ordinal()].setIniQU((sensorJointUnion.sensorJoints[SensorJointType.Thumb_1.ordinal()].getIniQT()).mul(sensorJointUnion.sensorJoints[SensorJointType.Thumb_2.ordinal()].getIniQ()));
		// Thumb_3 again gets a new Quaternion rather than a product, matching how its initial
		// value was set.
		sensorJointUnion.sensorJoints[SensorJointType.Thumb_3.ordinal()].setIniQU(new Quaternion());
		
		sensorJointUnion.sensorJoints[SensorJointType.Index_1.ordinal()].setIniQU((sensorJointUnion.sensorJoints[SensorJointType.Hand.ordinal()].getIniQT()).mul(sensorJointUnion.sensorJoints[SensorJointType.Index_1.ordinal()].getIniQ()));
		sensorJointUnion.sensorJoints[SensorJointType.Index_2.ordinal()].setIniQU((sensorJointUnion.sensorJoints[SensorJointType.Index_1.ordinal()].getIniQT()).mul(sensorJointUnion.sensorJoints[SensorJointType.Index_2.ordinal()].getIniQ()));
		// The third segment copies the second segment's relative value instead of computing its
		// own, so this line must come after the one that sets Index_2.
		sensorJointUnion.sensorJoints[SensorJointType.Index_3.ordinal()].setIniQU(sensorJointUnion.sensorJoints[SensorJointType.Index_2.ordinal()].getIniQU());
		sensorJointUnion.sensorJoints[SensorJointType.Middle_1.ordinal()].setIniQU((sensorJointUnion.sensorJoints[SensorJointType.Hand.ordinal()].getIniQT()).mul(sensorJointUnion.sensorJoints[SensorJointType.Middle_1.ordinal()].getIniQ()));
		sensorJointUnion.sensorJoints[SensorJointType.Middle_2.ordinal()].setIniQU((sensorJointUnion.sensorJoints[SensorJointType.Middle_1.ordinal()].getIniQT()).mul(sensorJointUnion.sensorJoints[SensorJointType.Middle_2.ordinal()].getIniQ()));
		sensorJointUnion.sensorJoints[SensorJointType.Middle_3.ordinal()].setIniQU(sensorJointUnion.sensorJoints[SensorJointType.Middle_2.ordinal()].getIniQU());
		sensorJointUnion.sensorJoints[SensorJointType.Ring_1.ordinal()].setIniQU((sensorJointUnion.sensorJoints[SensorJointType.Hand.ordinal()].getIniQT()).mul(sensorJointUnion.sensorJoints[SensorJointType.Ring_1.ordinal()].getIniQ()));
		sensorJointUnion.sensorJoints[SensorJointType.Ring_2.ordinal()].setIniQU((sensorJointUnion.sensorJoints[SensorJointType.Ring_1.ordinal()].getIniQT()).mul(sensorJointUnion.sensorJoints[SensorJointType.Ring_2.ordinal()].getIniQ()));
		sensorJointUnion.sensorJoints[SensorJointType.Ring_3.ordinal()].setIniQU(sensorJointUnion.sensorJoints[SensorJointType.Ring_2.ordinal()].getIniQU());
		sensorJointUnion.sensorJoints[SensorJointType.Little_1.ordinal()].setIniQU((sensorJointUnion.sensorJoints[SensorJointType.Hand.ordinal()].getIniQT()).mul(sensorJointUnion.sensorJoints[SensorJointType.Little_1.ordinal()].getIniQ()));
		sensorJointUnion.sensorJoints[SensorJointType.Little_2.ordinal()].setIniQU((sensorJointUnion.sensorJoints[SensorJointType.Little_1.ordinal()].getIniQT()).mul(sensorJointUnion.sensorJoints[SensorJointType.Little_2.ordinal()].getIniQ()));
		sensorJointUnion.sensorJoints[SensorJointType.Little_3.ordinal()].setIniQU(sensorJointUnion.sensorJoints[SensorJointType.Little_2.ordinal()].getIniQU());

	}
	/**
	 * Mirrors setIniQAndIniQU on the current values, with the same node mapping, the same
	 * model-type branches and the same ordering constraints. Each third finger segment copies the
	 * freshly computed second-segment value.
	 */
	private void setThisQAndThisQU(SensorJointUnion sensorJointUnion, SensorNodeUnion sensorNodeUnion){
		
		sensorJointUnion.sensorJoints[SensorJointType.Hand.ordinal()].setThisQ(sensorNodeUnion.nodes[NodeType.Palm.ordinal()]);
		
		sensorJointUnion.sensorJoints[SensorJointType.Thumb_1.ordinal()].setThisQ(sensorNodeUnion.nodes[NodeType.Thumb_0.ordinal()]);
		sensorJointUnion.sensorJoints[SensorJointType.Thumb_2.ordinal()].setThisQ(sensorNodeUnion.nodes[NodeType.Thumb_1.ordinal()]);
		sensorJointUnion.sensorJoints[SensorJointType.Thumb_3.ordinal()].setThisQ(new Quaternion());
		
		sensorJointUnion.sensorJoints[SensorJointType.Index_1.ordinal()].setThisQ(sensorNodeUnion.nodes[NodeType.Index_0.ordinal()]);
		sensorJointUnion.sensorJoints[SensorJointType.Index_2.ordinal()].setThisQ(sensorNodeUnion.nodes[NodeType.Index_1.ordinal()]);
		sensorJointUnion.sensorJoints[SensorJointType.Index_3.ordinal()].setThisQ(sensorNodeUnion.nodes[NodeType.Index_1.ordinal()]);
		sensorJointUnion.sensorJoints[SensorJointType.Middle_1.ordinal()].setThisQ(sensorNodeUnion.nodes[NodeType.Middle_0.ordinal()]);
		sensorJointUnion.sensorJoints[SensorJointType.Middle_2.ordinal()].setThisQ(sensorNodeUnion.nodes[NodeType.Middle_1.ordinal()]);
		sensorJointUnion.sensorJoints[SensorJointType.Middle_3.ordinal()].setThisQ(sensorNodeUnion.nodes[NodeType.Middle_1.ordinal()]);
		sensorJointUnion.sensorJoints[SensorJointType.Ring_1.ordinal()].setThisQ(sensorNodeUnion.nodes[NodeType.Ring_0.ordinal()]);
		sensorJointUnion.sensorJoints[SensorJointType.Ring_2.ordinal()].setThisQ(sensorNodeUnion.nodes[NodeType.Ring_1.ordinal()]);
		sensorJointUnion.sensorJoints[SensorJointType.Ring_3.ordinal()].setThisQ(sensorNodeUnion.nodes[NodeType.Ring_1.ordinal()]);
		sensorJointUnion.sensorJoints[SensorJointType.Little_1.ordinal()].setThisQ(sensorNodeUnion.nodes[NodeType.Little_0.ordinal()]);
		sensorJointUnion.sensorJoints[SensorJointType.Little_2.ordinal()].setThisQ(sensorNodeUnion.nodes[NodeType.Little_1.ordinal()]);
		sensorJointUnion.sensorJoints[SensorJointType.Little_3.ordinal()].setThisQ(sensorNodeUnion.nodes[NodeType.Little_1.ordinal()]);
		
		sensorJointUnion.sensorJoints[SensorJointType.ForeArm.ordinal()].setThisQ(sensorNodeUnion.nodes[NodeType.Wrist.ordinal()]);
		sensorJointUnion.sensorJoints[SensorJointType.MiddleArm.ordinal()].setThisQ(sensorNodeUnion.nodes[NodeType.Forearm.ordinal()]);
		sensorJointUnion.sensorJoints[SensorJointType.UpperArm.ordinal()].setThisQ(sensorNodeUnion.nodes[NodeType.Upperarm.ordinal()]);
		
		// Roots and parents follow the modelType read now, which need not match the one in force
		// at the last reset.
		sensorJointUnion.sensorJoints[SensorJointType.UpperArm.ordinal()].setThisQU(sensorJointUnion.sensorJoints[SensorJointType.UpperArm.ordinal()].getThisQ());
		sensorJointUnion.sensorJoints[SensorJointType.MiddleArm.ordinal()].setThisQU((sensorJointUnion.sensorJoints[SensorJointType.UpperArm.ordinal()].getThisQT()).mul(sensorJointUnion.sensorJoints[SensorJointType.MiddleArm.ordinal()].getThisQ()));
		// This is the same HandArm split as in setIniQAndIniQU; the two methods have to be edited
		// together for initial and current values to use the same chain.
		if(modelType == ModelType.HandArm)
			sensorJointUnion.sensorJoints[SensorJointType.ForeArm.ordinal()].setThisQU((sensorJointUnion.sensorJoints[SensorJointType.MiddleArm.ordinal()].getThisQT()).mul(sensorJointUnion.sensorJoints[SensorJointType.ForeArm.ordinal()].getThisQ()));
		else
			sensorJointUnion.sensorJoints[SensorJointType.ForeArm.ordinal()].setThisQU((sensorJointUnion.sensorJoints[SensorJointType.UpperArm.ordinal()].getThisQT()).mul(sensorJointUnion.sensorJoints[SensorJointType.ForeArm.ordinal()].getThisQ()));
		if(modelType == ModelType.HandOnly)
			sensorJointUnion.sensorJoints[SensorJointType.Hand.ordinal()].setThisQU(sensorJointUnion.sensorJoints[SensorJointType.Hand.ordinal()].getThisQ());
		else
			sensorJointUnion.sensorJoints[SensorJointType.Hand.ordinal()].setThisQU((sensorJointUnion.sensorJoints[SensorJointType.ForeArm.ordinal()].getThisQT()).mul(sensorJointUnion.sensorJoints[SensorJointType.Hand.ordinal()].getThisQ()));
		
		// Finger and thumb joints read Hand's getThisQT() and their own ThisQ, so all setThisQ
		// calls above must already have run.
		sensorJointUnion.sensorJoints[SensorJointType.Thumb_1.ordinal()].setThisQU((sensorJointUnion.sensorJoints[SensorJointType.Hand.ordinal()].getThisQT()).mul(sensorJointUnion.sensorJoints[SensorJointType.Thumb_1.ordinal()].getThisQ()));
		sensorJointUnion.sensorJoints[SensorJointType.Thumb_2.ordinal()].setThisQU((sensorJointUnion.sensorJoints[SensorJointType.Thumb_1.ordinal()].getThisQT()).mul(sensorJointUnion.sensorJoints[SensorJointType.Thumb_2.ordinal()].getThisQ()));
		sensorJointUnion.sensorJoints[SensorJointType.Thumb_3.ordinal()].setThisQU(new Quaternion());
		
		sensorJointUnion.sensorJoints[SensorJointType.Index_1.ordinal()].setThisQU((sensorJointUnion.sensorJoints[SensorJointType.Hand.ordinal()].getThisQT()).mul(sensorJointUnion.sensorJoints[SensorJointType.Index_1.ordinal()].getThisQ()));
		sensorJointUnion.sensorJoints[SensorJointType.Index_2.ordinal()].setThisQU((sensorJointUnion.sensorJoints[SensorJointType.Index_1.ordinal()].getThisQT()).mul(sensorJointUnion.sensorJoints[SensorJointType.Index_2.ordinal()].getThisQ()));
		// Must follow the Index_2 line above, as it copies that result.
		sensorJointUnion.sensorJoints[SensorJointType.Index_3.ordinal()].setThisQU(sensorJointUnion.sensorJoints[SensorJointType.Index_2.ordinal()].getThisQU());
		sensorJointUnion.sensorJoints[SensorJointType.Middle_1.ordinal()].setThisQU((sensorJointUnion.sensorJoints[SensorJointType.Hand.ordinal()].getThisQT()).mul(sensorJointUnion.sensorJoints[SensorJointType.Middle_1.ordinal()].getThisQ()));
		sensorJointUnion.sensorJoints[SensorJointType.Middle_2.ordinal()].setThisQU((sensorJointUnion.sensorJoints[SensorJointType.Middle_1.ordinal()].getThisQT()).mul(sensorJointUnion.sensorJoints[SensorJointType.Middle_2.ordinal()].getThisQ()));
		sensorJointUnion.sensorJoints[SensorJointType.Middle_3.ordinal()].setThisQU(sensorJointUnion.sensorJoints[SensorJointType.Middle_2.ordinal()].getThisQU());
		sensorJointUnion.sensorJoints[SensorJointType.Ring_1.ordinal()].setThisQU((sensorJointUnion.sensorJoints[SensorJointType.Hand.ordinal()].getThisQT()).mul(sensorJointUnion.sensorJoints[SensorJointType.Ring_1.ordinal()].getThisQ()));
		sensorJointUnion.sensorJoints[SensorJointType.Ring_2.ordinal()].setThisQU((sensorJointUnion.sensorJoints[SensorJointType.Ring_1.ordinal()].getThisQT()).mul(sensorJointUnion.sensorJoints[SensorJointType.Ring_2.ordinal()].getThisQ()));
		sensorJointUnion.sensorJoints[SensorJointType.Ring_3.ordinal()].setThisQU(sensorJointUnion.sensorJoints[SensorJointType.Ring_2.ordinal()].getThisQU());
		sensorJointUnion.sensorJoints[SensorJointType.Little_1.ordinal()].setThisQU((sensorJointUnion.sensorJoints[SensorJointType.Hand.ordinal()].getThisQT()).mul(sensorJointUnion.sensorJoints[SensorJointType.Little_1.ordinal()].getThisQ()));
		sensorJointUnion.sensorJoints[SensorJointType.Little_2.ordinal()].setThisQU((sensorJointUnion.sensorJoints[SensorJointType.Little_1.ordinal()].getThisQT()).mul(sensorJointUnion.sensorJoints[SensorJointType.Little_2.ordinal()].getThisQ()));
		// Copies rather than computes, so after this call Little_3 holds the current relative
		// value just set on Little_2.
		sensorJointUnion.sensorJoints[SensorJointType.Little_3.ordinal()].setThisQU(sensorJointUnion.sensorJoints[SensorJointType.Little_2.ordinal()].getThisQU());		

	}
}
