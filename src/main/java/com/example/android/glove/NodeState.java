/*
 * Two states for a sensor node: not found or valid.
 */
package com.example.android.glove;

enum NodeState {
    NotFound,
    Valid
}
