/*
 * Defines three constant choices, visible only to classes inside this package.
 */
package com.example.android.glove;

enum AlgorithmType {
    MADGWICK,
    RTIMULIB2,
    MPL
}
