/*
 * Builds model-ready orientations for one hand from raw sensor quaternions. The constructor first
 * applies a fixed per-segment correction to the input array through rotateNode. It then copies
 * each result and remaps the copy's components into the axis convention chosen by the model type
 * and hand.
 */
package com.example.android.glove;

import Jama.Quaternion;

public class SensorNodeUnion {
    private HandType handType;
    private ModelType modelType;
    public Quaternion[] nodes ;

    public SensorNodeUnion(HandType hand,ModelType model,Quaternion[] q){
        this.handType = hand;
        this.modelType = model;

        nodes = new Quaternion[Definition.SENSOR_COUNT];
        // A missing or wrongly sized input fills each slot with a default-constructed quaternion
        // and skips both transforms.
        if(q==null||q.length!=nodes.length){
            for (int i = 0; i < nodes.length; i++) {
                nodes[i] = new Quaternion();
            }
            return;
        }

        // Runs before the copies are taken, so the corrections are written through set into the
        // caller's own array elements.
        rotateNode(q);

        for (int i = 0; i < nodes.length ; i++) {
            nodes[i] = q[i].cpy();
            sensorToModel(nodes[i]);
        }

    }

    private void rotateNode(Quaternion[] q) {
        Quaternion qtmp = q[NodeType.Upperarm.ordinal()];qtmp.set(qtmp.mul(Helper.deltaArm));
        qtmp = q[NodeType.Forearm.ordinal()];qtmp.set(qtmp.mul(Helper.deltaArm));
        // Indices 2 to 11 get a finger correction chosen by parity: index 7 uses deltaFingerOdd,
        // index 8 deltaFingerEven.
        for (int i = 2; i < 12; i++) {
            if(i%2==1){
                // 3 5 7 9 11
                q[i].set(q[i].mul(Helper.deltaFingerOdd));
            }else {
                // 2 4 6 8 10
                q[i].set(q[i].mul(Helper.deltaFingerEven));
            }
        }
        qtmp = q[NodeType.Wrist.ordinal()];qtmp.set(qtmp.mul(Helper.deltaWrist));
    }

    private void sensorToModel(Quaternion q)
    {
        // Each case swaps and negates components through set. Body uses the same mapping for both
        // hands, and a model type with no case leaves q as it was.
        switch (modelType){
            case HandOnly:
                if (handType == HandType.Right){
                    q.set(-q.y,q.z,q.x,-q.w);
                }else {
                    q.set(q.y,-q.z,q.x,-q.w);
                }
                break;
            case HandArm:
                if (handType == HandType.Right){
                    q.set(-q.y,q.z,q.x,-q.w);
                }else {
                    q.set(-q.x,-q.z,q.y,-q.w);
                }
                break;
            case Body:
                if (handType == HandType.Right){
                    q.set(q.x,q.z,q.y,-q.w);
                }else {
                    q.set(q.x,q.z,q.y,-q.w);
                }
                break;
        }
    }

    public void transformToModelAxis(){

    }
}
