/*
 * Enumerates three model kinds, from hand only up to full body.
 */
package com.example.android.glove;

enum ModelType {
    HandOnly,
    HandArm,
    Body
}
