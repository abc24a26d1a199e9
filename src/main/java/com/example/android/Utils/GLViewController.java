package com.example.android.Utils;

import com.example.android.glove.DataWarehouse;
import com.example.android.glove.Definition;
import com.example.android.glove.HandType;
import com.example.android.glove.Helper;
import com.example.android.glove.SensorNode;

import Jama.Quaternion;
import Jama.Vector3;
import fr.arnaudguyon.smartgl.opengl.Object3D;
import fr.arnaudguyon.smartgl.opengl.SmartGLView;
import fr.arnaudguyon.smartgl.opengl.SmartGLViewController;

/**
 * Puts a cube in ShowCube's scene and turns it, on every tick, to the current orientation of the
 * node ShowCharts plots: the single node while the hand is undetermined, else sensor 0 of that
 * hand.
 */
public class GLViewController implements SmartGLViewController {
    private final DataWarehouse dw = DataWarehouse.GetSingleton();
    private Object3D cube;

    @Override
    public void onPrepareView(SmartGLView smartGLView) {
        cube = new Object3D();
        smartGLView.getSmartGLRenderer().addObject(cube);
    }

    @Override
    public void onTick(SmartGLView smartGLView) {
        SensorNode node;
        if (Definition.GloveType == HandType.Undetermined) {
            node = dw.singleSensorNode;
        } else if (Definition.GloveType == HandType.Right) {
            node = dw.SensorNodesRight[0];
        } else {
            node = dw.SensorNodesLeft[0];
        }
        Quaternion q = node.getCurrent_Quat();
        Vector3 euler = Helper.Quat2Euler(q, true);
        cube.setRotation(euler.x, euler.y, euler.z);
    }
}
