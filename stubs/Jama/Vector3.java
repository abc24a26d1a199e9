/*
 * Stand-in for the maker's Jama.Vector3: a float 3-vector with only the members this project
 * calls. add and sub change this vector and return it, so callers copy first (cpy).
 */
package Jama;

public class Vector3 {
    public static final Vector3 X = new Vector3(1, 0, 0);
    public static final Vector3 Y = new Vector3(0, 1, 0);
    public static final Vector3 Z = new Vector3(0, 0, 1);

    public float x, y, z;

    public Vector3() {
    }

    public Vector3(float x, float y, float z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public Vector3 cpy() {
        return new Vector3(x, y, z);
    }

    public Vector3 add(Vector3 v) {
        x += v.x;
        y += v.y;
        z += v.z;
        return this;
    }

    public Vector3 sub(Vector3 v) {
        x -= v.x;
        y -= v.y;
        z -= v.z;
        return this;
    }

    /**
     * The angle to v in degrees, 0 to 180; 0 when either vector has no length.
     */
    public float angleBetween(Vector3 v) {
        double lengths = Math.sqrt((x * x + y * y + z * z) * (double) (v.x * v.x + v.y * v.y + v.z * v.z));
        if (lengths == 0)
            return 0f;
        double cos = (x * v.x + y * v.y + z * v.z) / lengths;
        return (float) Math.toDegrees(Math.acos(Math.max(-1.0, Math.min(1.0, cos))));
    }

    @Override
    public String toString() {
        return "(" + x + "," + y + "," + z + ")";
    }
}
