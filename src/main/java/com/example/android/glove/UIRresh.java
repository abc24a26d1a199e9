/*
 * Callback a component implements to be told new data has arrived.
 */
package com.example.android.glove;

public interface UIRresh
{
    void dataHasComing();
}
