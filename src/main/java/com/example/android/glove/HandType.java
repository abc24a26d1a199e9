package com.example.android.glove;

/**
 * being used for marking which hand's sensors/models/robot to be used
 */
public enum HandType {
    Right, Left, Undetermined
}
