// Native helpers for EllipsoidCalculator (magnetometer ellipsoid fit) and
// PoseEstimator (gesture classification).
//
// The gesture part is a plain rule-based classifier (finger bends and hand
// swing/roll compared with PoseEstimator's thresholds), because no served
// package recognises glove gestures and a full recogniser would outgrow its
// one caller.

#include <jni.h>

#include <Eigen/Dense>

#include <algorithm>
#include <cmath>
#include <mutex>
#include <numeric>
#include <vector>

namespace {

// ---------------------------------------------------------------- ellipsoid

struct Fit {
    Eigen::Vector3d radii = Eigen::Vector3d::Zero();
    Eigen::Vector3d centre = Eigen::Vector3d::Zero();
    Eigen::Matrix3d axes = Eigen::Matrix3d::Identity();  // columns are the eigenvectors
    Eigen::Matrix3d shape = Eigen::Matrix3d::Zero();     // (p - centre)^T shape (p - centre) = 1
};

// Least-squares fit of
// a x^2 + b y^2 + c z^2 + 2d xy + 2e xz + 2f yz + 2g x + 2h y + 2i z = 1.
Fit fitEllipsoid(const std::vector<Eigen::Vector3d>& pts) {
    Fit fit;
    const int n = static_cast<int>(pts.size());
    if (n < 9) return fit;

    // Fit on centred, scaled points to keep the system well conditioned.
    Eigen::Vector3d mean = Eigen::Vector3d::Zero();
    for (const auto& p : pts) mean += p;
    mean /= n;
    double scale = 0;
    for (const auto& p : pts) scale += (p - mean).squaredNorm();
    scale = std::sqrt(scale / n);
    if (!(scale > 0)) return fit;

    Eigen::MatrixXd D(n, 9);
    for (int k = 0; k < n; ++k) {
        const Eigen::Vector3d p = (pts[k] - mean) / scale;
        D.row(k) << p.x() * p.x(), p.y() * p.y(), p.z() * p.z(),
                    2 * p.x() * p.y(), 2 * p.x() * p.z(), 2 * p.y() * p.z(),
                    2 * p.x(), 2 * p.y(), 2 * p.z();
    }
    const Eigen::VectorXd v = D.colPivHouseholderQr().solve(Eigen::VectorXd::Ones(n));

    Eigen::Matrix3d Q;
    Q << v(0), v(3), v(4),
         v(3), v(1), v(5),
         v(4), v(5), v(2);
    const Eigen::Vector3d lin(v(6), v(7), v(8));

    // Centre solves Q c = -lin; the centred quadric is then p^T Q p = 1 + c^T Q c.
    const Eigen::Vector3d c = Q.fullPivLu().solve(-lin);
    const Eigen::Matrix3d M = Q / (1 + c.dot(Q * c));
    Eigen::SelfAdjointEigenSolver<Eigen::Matrix3d> es(M);
    const Eigen::Matrix3d& V = es.eigenvectors();
    const Eigen::Vector3d& lambda = es.eigenvalues();

    // Back to input units.
    fit.centre = mean + scale * c;
    fit.shape = M / (scale * scale);

    // Greedy ordering: column i is the eigenvector dominated by axis i, made positive there.
    bool usedVec[3] = {false, false, false}, usedAxis[3] = {false, false, false};
    for (int step = 0; step < 3; ++step) {
        int bv = 0, ba = 0;
        double best = -1;
        for (int j = 0; j < 3; ++j)
            for (int i = 0; i < 3; ++i)
                if (!usedVec[j] && !usedAxis[i] && std::abs(V(i, j)) > best) {
                    best = std::abs(V(i, j));
                    bv = j;
                    ba = i;
                }
        usedVec[bv] = usedAxis[ba] = true;
        fit.axes.col(ba) = (V(ba, bv) < 0 ? -1.0 : 1.0) * V.col(bv);
        fit.radii(ba) = lambda(bv) > 0 ? scale / std::sqrt(lambda(bv)) : 0.0;
    }
    return fit;
}

// Normalised radius of p in the fitted ellipsoid, minus 1 (0 on the surface).
double residual(const Fit& fit, const Eigen::Vector3d& p) {
    const Eigen::Vector3d d = p - fit.centre;
    return std::sqrt(std::max(0.0, d.dot(fit.shape * d))) - 1;
}

// Runs `passes` fits; between passes the worst 10% of the used samples are dropped.
// Returns [E, radii(3), centre(3), E errors, axes row by row(9), final error].
std::vector<float> fitPasses(std::vector<Eigen::Vector3d> pts, int passes) {
    passes = std::max(passes, 1);
    std::vector<double> errors;
    Fit fit;
    for (int pass = 0; pass < passes; ++pass) {
        fit = fitEllipsoid(pts);
        const size_t n = pts.size();
        std::vector<double> res(n);
        double sum = 0;
        for (size_t k = 0; k < n; ++k) {
            res[k] = std::abs(residual(fit, pts[k]));
            sum += res[k] * res[k];
        }
        errors.push_back(n ? std::sqrt(sum / n) : 0.0);

        const size_t drop = n / 10;
        if (pass + 1 < passes && drop > 0 && n - drop >= 10) {
            std::vector<size_t> idx(n);
            std::iota(idx.begin(), idx.end(), 0);
            std::sort(idx.begin(), idx.end(), [&](size_t a, size_t b) { return res[a] < res[b]; });
            std::vector<Eigen::Vector3d> kept;
            for (size_t k = 0; k < n - drop; ++k) kept.push_back(pts[idx[k]]);
            pts.swap(kept);
        }
    }

    std::vector<float> out;
    out.push_back(static_cast<float>(errors.size()));
    for (int i = 0; i < 3; ++i) out.push_back(static_cast<float>(fit.radii(i)));
    for (int i = 0; i < 3; ++i) out.push_back(static_cast<float>(fit.centre(i)));
    for (double e : errors) out.push_back(static_cast<float>(e));
    for (int i = 0; i < 3; ++i)
        for (int j = 0; j < 3; ++j) out.push_back(static_cast<float>(fit.axes(i, j)));
    out.push_back(static_cast<float>(errors.back()));
    return out;
}

// Reads the first `row` samples of a Java double[][]; rows shorter than 3 are skipped.
std::vector<Eigen::Vector3d> readSamples(JNIEnv* env, jobjectArray A, jint row, jint col) {
    std::vector<Eigen::Vector3d> pts;
    if (!A || col < 3) return pts;
    const jint n = std::min(row, env->GetArrayLength(A));
    for (jint k = 0; k < n; ++k) {
        auto r = static_cast<jdoubleArray>(env->GetObjectArrayElement(A, k));
        if (r && env->GetArrayLength(r) >= 3) {
            double p[3];
            env->GetDoubleArrayRegion(r, 0, 3, p);
            pts.emplace_back(p[0], p[1], p[2]);
        }
        env->DeleteLocalRef(r);
    }
    return pts;
}

jfloatArray toJava(JNIEnv* env, const std::vector<float>& v) {
    jfloatArray out = env->NewFloatArray(static_cast<jsize>(v.size()));
    if (out) env->SetFloatArrayRegion(out, 0, static_cast<jsize>(v.size()), v.data());
    return out;
}

// ----------------------------------------------------------------- gestures

// PoseEstimator's thresholds.
const int DYNAMIC_DURATION = 10;
const double STATIC_THRESH = 0.006;
const int STATIC_COUNT_THRESH = 10;
const double BEND_FIST_THRESH = -60;
const double BEND_AIM_THRESH = -30;
const double BEND_STRAIGHT_THRESH = -30;
const double DYNAMIC_HOR_GESTURE_THRESH = 0.9;
const double STATIC_GESTURE_THRESH = 0.5;

// Java Gesture ordinals used here.
enum Gesture { Aim = 0, Guard = 2, Palm = 3, AimRotate = 5,
               SliceR = 6, SliceL = 7, SweepR = 8, SweepL = 9, NotGesture = 10 };
enum Pose { NONE, FIST, AIM, PALM };

const int JOINTS = 19;       // SensorJointType count
const int JOINTS_USED = 15;  // Hand .. Little_2
const int FLOATS = 16;       // IniQ, IniQU, ThisQ, ThisQU as w, x, y, z

struct HandState {
    Eigen::Vector3d forward[DYNAMIC_DURATION];  // ring buffer of forward vectors
    int pos = 0, count = 0, still = 0;
    int last = NotGesture;
};

HandState hands[2];  // 0 right, 1 left
std::mutex handsMutex;

Eigen::Quaterniond quat(const float* q) { return Eigen::Quaterniond(q[0], q[1], q[2], q[3]); }

// Bend of one joint about x since reset, in degrees within (-180, 180].
double jointBend(const float* row) {
    const Eigen::Quaterniond d = quat(row + 4).conjugate() * quat(row + 12);
    double deg = 2 * std::atan2(d.x(), d.w()) * 180 / 3.14159265358979323846;
    if (deg > 180) deg -= 360;
    if (deg <= -180) deg += 360;
    return deg;
}

Pose classifyPose(const float v[][FLOATS]) {
    const int finger[4][2] = {{4, 5}, {7, 8}, {10, 11}, {13, 14}};  // index, middle, ring, little
    double b[4];
    for (int i = 0; i < 4; ++i) b[i] = jointBend(v[finger[i][0]]) + jointBend(v[finger[i][1]]);
    if (b[0] < BEND_FIST_THRESH && b[1] < BEND_FIST_THRESH && b[2] < BEND_FIST_THRESH && b[3] < BEND_FIST_THRESH)
        return FIST;
    if (b[0] > BEND_STRAIGHT_THRESH && b[1] < BEND_AIM_THRESH && b[2] < BEND_AIM_THRESH && b[3] < BEND_AIM_THRESH)
        return AIM;
    if (b[0] > BEND_STRAIGHT_THRESH && b[1] > BEND_STRAIGHT_THRESH && b[2] > BEND_STRAIGHT_THRESH && b[3] > BEND_STRAIGHT_THRESH)
        return PALM;
    return NONE;
}

// Classifies one frame of hand 0/1 and returns the gesture only when it begins.
int updateGesture(int hand, const float v[][FLOATS]) {
    const Pose pose = classifyPose(v);

    // Hand rotation since reset.
    Eigen::Quaterniond r = quat(v[0] + 8) * quat(v[0]).conjugate();
    if (r.squaredNorm() < 1e-12) r = Eigen::Quaterniond::Identity();
    r.normalize();
    const Eigen::Vector3d f = r * Eigen::Vector3d::UnitZ();
    const Eigen::Vector3d u = r * Eigen::Vector3d::UnitY();
    const bool rolled = std::abs(u.x()) > STATIC_GESTURE_THRESH;

    std::lock_guard<std::mutex> lock(handsMutex);
    HandState& s = hands[hand];
    const int newest = (s.pos + DYNAMIC_DURATION - 1) % DYNAMIC_DURATION;
    const double move = s.count ? (f - s.forward[newest]).norm() : 0.0;
    s.still = move < STATIC_THRESH ? s.still + 1 : 0;
    const bool still = s.still >= STATIC_COUNT_THRESH;

    s.forward[s.pos] = f;
    s.pos = (s.pos + 1) % DYNAMIC_DURATION;
    if (s.count < DYNAMIC_DURATION) ++s.count;
    // When full, pos points at the oldest entry.
    const double swing = s.count == DYNAMIC_DURATION ? f.x() - s.forward[s.pos].x() : 0.0;

    int g = NotGesture;
    if (swing > DYNAMIC_HOR_GESTURE_THRESH)
        g = pose == PALM ? SliceR : pose == FIST ? SweepR : NotGesture;
    else if (swing < -DYNAMIC_HOR_GESTURE_THRESH)
        g = pose == PALM ? SliceL : pose == FIST ? SweepL : NotGesture;
    else if (still)
        g = pose == FIST ? Guard : pose == AIM ? (rolled ? AimRotate : Aim) : pose == PALM ? Palm : NotGesture;

    const int reported = (g != NotGesture && g != s.last) ? g : NotGesture;
    s.last = g;
    return reported;
}

// Copies the Java float[][] into v; false if it is too small.
bool readJoints(JNIEnv* env, jobjectArray values, jint d1, jint d2, float v[][FLOATS]) {
    if (!values || d2 < FLOATS) return false;
    const jint n = std::min({d1, env->GetArrayLength(values), static_cast<jint>(JOINTS)});
    if (n < JOINTS_USED) return false;
    bool ok = true;
    for (jint j = 0; j < n && ok; ++j) {
        auto row = static_cast<jfloatArray>(env->GetObjectArrayElement(values, j));
        ok = row && env->GetArrayLength(row) >= FLOATS;
        if (ok) env->GetFloatArrayRegion(row, 0, FLOATS, v[j]);
        env->DeleteLocalRef(row);
    }
    return ok;
}

}  // namespace

// ---------------------------------------------------------------------- JNI

extern "C" JNIEXPORT jstring JNICALL
Java_com_example_android_glovecore_EllipsoidCalculator_stringFromJNI(JNIEnv* env, jobject) {
    return env->NewStringUTF("Hello from native-lib");
}

extern "C" JNIEXPORT jfloatArray JNICALL
Java_com_example_android_glovecore_EllipsoidCalculator_cppComputeEllipsoid(
        JNIEnv* env, jclass, jobjectArray A, jint row, jint col) {
    return toJava(env, fitPasses(readSamples(env, A, row, col), 1));
}

extern "C" JNIEXPORT jfloatArray JNICALL
Java_com_example_android_glovecore_EllipsoidCalculator_cppComputeEllipsoidIterate(
        JNIEnv* env, jclass, jint iter, jobjectArray A, jint row, jint col) {
    return toJava(env, fitPasses(readSamples(env, A, row, col), iter));
}

extern "C" JNIEXPORT jintArray JNICALL
Java_com_example_android_glove_PoseEstimator_cppUpdateData(
        JNIEnv* env, jclass, jint handType, jobjectArray values, jint d1, jint d2) {
    jint g = NotGesture;
    float v[JOINTS][FLOATS];
    if ((handType == 0 || handType == 1) && readJoints(env, values, d1, d2, v))
        g = updateGesture(handType, v);
    jintArray out = env->NewIntArray(1);
    if (out) env->SetIntArrayRegion(out, 0, 1, &g);
    return out;
}
