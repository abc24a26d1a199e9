/*
 * Shared static settings read across the package: the detected glove hand, the node, joint and
 * bone counts, and the model type.
 */
package com.example.android.glove;

public class Definition {
    public static HandType GloveType = HandType.Undetermined;
    public static int SENSOR_COUNT = 14;
    public static int JOINT_COUNT = 19;
    public static int BONE_COUNT = 21;
    public static ModelType MODEL = ModelType.Body;
}
