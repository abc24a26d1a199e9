/*
 * Feeds PoseEstimator made-up left-hand frames. frames sets every sensor to identity, places the
 * palm and bends fingers by pose, then passes them through SensorJointCalculator's
 * setCurrentJoints and getSensorJointsUnion into UpdateData. It returns the gestures latest to
 * fire. Both are singletons that keep state between frames, so each test starts after
 * noGestureYet's 12 NO_POSE frames, and each assertion depends on the poses fed before it.
 */
package com.example.android.glove;

import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.stream.Collectors;

import Jama.Quaternion;

/**
 * PoseEstimator's gesture rules (native-lib), fed the left hand's sensor poses frame by frame the
 * way its polling thread feeds them from the warehouse.
 */
@RunWith(RobolectricTestRunner.class)
public class GestureRulesTest {
    /**
     * Hand poses local to this test, used only by frames to choose which fingers bend.
     */
    private static final int FIST = 0, AIM = 1, PALM = 2, NO_POSE = 3;

    private final PoseEstimator pe = PoseEstimator.GetSingleton();
    private final SensorJointCalculator sjc = SensorJointCalculator.getSingleton();

    /** A sensor turned by deg about its own axis (x, y, z). */
    private static Quaternion turn(double deg, int ax, int ay, int az) {
        // A rotation of deg about a unit axis has vector part sin(deg/2)·axis and w = cos(deg/2).
        // For 50° that gives sin 25° ≈ 0.423 and cos 25° ≈ 0.906.
        double h = Math.toRadians(deg) / 2;
        return new Quaternion((float) (Math.sin(h) * ax), (float) (Math.sin(h) * ay), (float) (Math.sin(h) * az), (float) Math.cos(h));
    }

    /** n frames of one hand pose with the palm sensor at palm; the gestures fired, in order. */
    private String frames(int n, int pose, Quaternion palm) {
        for (int frame = 0; frame < n; frame++) {
            Quaternion[] sensors = new Quaternion[Definition.SENSOR_COUNT];
            for (int i = 0; i < sensors.length; i++)
                sensors[i] = new Quaternion();
            sensors[NodeType.Palm.ordinal()] = palm.cpy();
            // Fingers are the sensor pairs (2,3), (4,5), (6,7) and (8,9), with 2 the index finger.
            // A bent finger turns 50° at its first sensor and 100° at its second, about x. FIST
            // bends all four, AIM all but the index, NO_POSE only the index, and PALM none.
            for (int finger = 2; finger <= 8; finger += 2) {
                boolean index = finger == 2;
                boolean bent = pose == FIST || (pose == AIM && !index) || (pose == NO_POSE && index);
                if (bent) {
                    sensors[finger] = turn(50, 1, 0, 0);
                    sensors[finger + 1] = turn(100, 1, 0, 0);
                }
            }
            sjc.setCurrentJoints(HandType.Left, new SensorNodeUnion(HandType.Left, Definition.MODEL, sensors));
            pe.UpdateData(sjc.getSensorJointsUnion(HandType.Left));
        }
        return Arrays.stream(pe.getLatestGesture2fire()).map(Enum::name).collect(Collectors.joining(" "));
    }

    @Before
    public void noGestureYet() {
        frames(12, NO_POSE, new Quaternion());
    }

    @Test
    public void stillPosesFireOnceWhenTheyBegin() {
        Quaternion level = new Quaternion();
        // A still pose fires once as it begins. Thirty more fist frames fire nothing.
        assertEquals("Guard", frames(30, FIST, level));
        assertEquals("", frames(30, FIST, level));
        assertEquals("Aim", frames(15, AIM, level));
        // Turning the aiming palm 40° about y gives AimRotate, and at 20° it reads as Aim again.
        assertEquals("AimRotate", frames(15, AIM, turn(40, 0, 1, 0)));
        assertEquals("Aim", frames(15, AIM, turn(20, 0, 1, 0)));
        assertEquals("Palm", frames(15, PALM, level));
        assertEquals("", frames(15, NO_POSE, level));
    }

    @Test
    public void swingsOfTheOpenHandSliceAndOfTheFistSweep() {
        // The palm is yawed ±35° about z. Moving from one side to the other is the swing that the
        // gestures below detect.
        Quaternion left = turn(35, 0, 0, 1), right = turn(-35, 0, 0, 1);
        assertEquals("Palm", frames(15, PALM, left));
        // A swing right with the open hand fires SliceR, then Palm once the hand is still.
        assertEquals("SliceR Palm", frames(15, PALM, right));
        assertEquals("SliceL Palm", frames(15, PALM, left));
        assertEquals("Guard", frames(15, FIST, left));
        assertEquals("SweepR Guard", frames(15, FIST, right));
        assertEquals("SweepL Guard", frames(15, FIST, left));
        // a swing of the aiming hand is no gesture
        assertEquals("Aim", frames(15, AIM, right));
        assertEquals("Aim", frames(15, AIM, left));
    }
}
