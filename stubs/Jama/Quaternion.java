/*
 * Stand-in for the maker's Jama.Quaternion: a rotation quaternion with float components, holding
 * only the members this project calls. The constructors take x, y, z, w, in that order.
 */
package Jama;

public class Quaternion {
    public float x, y, z, w;

    /**
     * The identity rotation.
     */
    public Quaternion() {
        this(0f, 0f, 0f, 1f);
    }

    public Quaternion(float x, float y, float z, float w) {
        set(x, y, z, w);
    }

    public Quaternion cpy() {
        return new Quaternion(x, y, z, w);
    }

    public Quaternion set(Quaternion q) {
        return set(q.x, q.y, q.z, q.w);
    }

    public Quaternion set(float x, float y, float z, float w) {
        this.x = x;
        this.y = y;
        this.z = z;
        this.w = w;
        return this;
    }

    /**
     * Hamilton product this * q, as a new quaternion; both operands stay as they are.
     */
    public Quaternion mul(Quaternion q) {
        return new Quaternion(
                w * q.x + x * q.w + y * q.z - z * q.y,
                w * q.y - x * q.z + y * q.w + z * q.x,
                w * q.z + x * q.y - y * q.x + z * q.w,
                w * q.w - x * q.x - y * q.y - z * q.z);
    }

    /**
     * The inverse, as a new quaternion: the conjugate divided by the squared norm.
     */
    public Quaternion Inv() {
        float n = x * x + y * y + z * z + w * w;
        return new Quaternion(-x / n, -y / n, -z / n, w / n);
    }

    @Override
    public String toString() {
        return "[" + x + "|" + y + "|" + z + "|" + w + "]";
    }
}
