// Video filters and split-screen blends of JavanaNativeInterface on cv::Mat (each jlong is a cv::Mat*).
// Sources share one size and type (8-bit, the app passes RGBA); the destination is (re)allocated.
#include <jni.h>
#include <opencv2/core.hpp>
#include <algorithm>
#include <cmath>
#include <functional>
#include <vector>

#define JNI extern "C" JNIEXPORT
#define FN(name) JNICALL Java_com_soltavex_javana_nativejni_JavanaNativeInterface_##name
#define LAYOUT [](int x, int y, int W, int H, float *w)
#define HV float h = side(y, H, .5f), v = side(x, W, .5f) // 0 top/left half, 1 bottom/right

namespace {
float median = 0.5f;                                    // boundary of the two-part splits, 0..1
int threshold = 0;                                      // cross-fade width in px, 0 = hard edge
std::vector<float> tripleLin, tripleNonLin, quadNonLin; // median tables stepped by the caller

cv::Mat &M(jlong a) { return *reinterpret_cast<cv::Mat *>(a); }

// Share of the far side of a boundary at signed pixel distance d: 0 or 1, linear over threshold px.
float step(float d) { return threshold > 0 ? std::clamp(d / threshold + 0.5f, 0.f, 1.f) : d >= 0 ? 1.f : 0.f; }

// Far-side share for pixel i of a length n cut at fraction p.
float side(int i, int n, float p) { return step(i + 0.5f - p * n); }

// Two parts: w[1] = s, w[0] the rest.
void two(float *w, float s) { w[1] = s; w[0] = 1 - s; }

// n even parts along pixel i of length len, every boundary softened.
void strips(float *w, int i, int len, int n) {
    float rest = 1;
    for (int k = 0; k < n - 1; k++) { float s = side(i, len, float(k + 1) / n); w[k] = rest * (1 - s); rest *= s; }
    w[n - 1] = rest;
}

// Signed pixel distance from the line t = median, t = (a*u + b*v + c)/2 with u, v the pixel centre in 0..1.
float diag(int x, int y, int W, int H, float a, float b, float c) {
    float t = (a * (x + 0.5f) / W + b * (y + 0.5f) / H + c) / 2;
    return (t - median) / (0.5f * std::sqrt(1.f / (W * W) + 1.f / (H * H)));
}

using Weights = std::function<void(int x, int y, int W, int H, float *w)>;

// dst = per pixel sum of w[k] * source k.
void mix(std::initializer_list<jlong> addrs, jlong dst, const Weights &weights) {
    std::vector<const cv::Mat *> s;
    for (jlong a : addrs) s.push_back(&M(a));
    const cv::Mat &a = *s[0];
    cv::Mat out(a.size(), a.type());
    const int ch = a.channels(), n = (int)s.size();
    float w[4];
    for (int y = 0; y < a.rows; y++) {
        const uchar *in[4];
        for (int k = 0; k < n; k++) in[k] = s[k]->ptr<uchar>(y);
        uchar *o = out.ptr<uchar>(y);
        for (int x = 0; x < a.cols; x++) {
            weights(x, y, a.cols, a.rows, w);
            for (int c = x * ch; c < (x + 1) * ch; c++) {
                float v = 0;
                for (int k = 0; k < n; k++) v += w[k] * in[k][c];
                o[c] = cv::saturate_cast<uchar>(v);
            }
        }
    }
    out.copyTo(M(dst));
}

// Table of n medians 0..1: even steps, or log-spaced in base b: (b^(i/(n-1)) - 1) / (b - 1).
void fill(std::vector<float> &t, float b, int n, bool log) {
    t.assign(std::max(n, 0), 0.5f);
    for (int i = 0; n > 1 && i < n; i++) {
        float f = float(i) / (n - 1);
        t[i] = log && b > 0 && b != 1 ? (std::pow(b, f) - 1) / (b - 1) : f;
    }
}

// Entry i of a table, the default median 0.5 when out of range.
float get(const std::vector<float> &t, int i) { return i >= 0 && i < (int)t.size() ? t[i] : 0.5f; }
} // namespace

// Black (RGBA: opaque black) frame of src's size and type.
JNI void FN(SetNull)(JNIEnv *, jclass, jlong src, jlong dst) {
    M(dst).create(M(src).size(), M(src).type());
    M(dst).setTo(M(src).channels() == 4 ? cv::Scalar(0, 0, 0, 255) : cv::Scalar::all(0));
}

// src1 = src1 * (1 - alpha/255) + src2 * alpha/255.
JNI void FN(AddTransparency)(JNIEnv *, jclass, jlong src1, jlong src2, jint alpha) {
    double a = alpha / 255.0;
    cv::addWeighted(M(src1), 1 - a, M(src2), a, 0, M(src1));
}

// Colour channels inverted, alpha (4th channel) kept.
JNI void FN(Negative)(JNIEnv *, jclass, jlong src, jlong dst) {
    cv::Mat out;
    cv::bitwise_not(M(src), out);
    if (out.channels() == 4) { int ft[] = {3, 3}; cv::mixChannels(&M(src), 1, &out, 1, ft, 1); }
    out.copyTo(M(dst));
}

// src1 top, src2 bottom; boundary at median of the height.
JNI void FN(SplitHorizontal)(JNIEnv *, jclass, jlong a, jlong b, jlong d) {
    mix({a, b}, d, LAYOUT { two(w, side(y, H, median)); });
}

// src1 left, src2 right; boundary at median of the width.
JNI void FN(SplitVertical)(JNIEnv *, jclass, jlong a, jlong b, jlong d) {
    mix({a, b}, d, LAYOUT { two(w, side(x, W, median)); });
}

// Cut along the bottom-left to top-right diagonal: src1 top-left, src2 bottom-right; median moves it.
JNI void FN(SplitDiagonal)(JNIEnv *, jclass, jlong a, jlong b, jlong d) {
    mix({a, b}, d, LAYOUT { two(w, step(diag(x, y, W, H, 1, 1, 0))); });
}

// Cut along the top-left to bottom-right diagonal: src1 top-right, src2 bottom-left; median moves it.
JNI void FN(SplitDiagonal2)(JNIEnv *, jclass, jlong a, jlong b, jlong d) {
    mix({a, b}, d, LAYOUT { two(w, step(diag(x, y, W, H, -1, 1, 1))); });
}

// Top half src1; bottom half src2 left, src3 right.
JNI void FN(SplitHorizontal1Vertical2)(JNIEnv *, jclass, jlong a, jlong b, jlong c, jlong d) {
    mix({a, b, c}, d, LAYOUT { HV; w[0] = 1 - h; w[1] = h * (1 - v); w[2] = h * v; });
}

// Top half src1 left, src2 right; bottom half src3.
JNI void FN(SplitHorizontal2Vertical1)(JNIEnv *, jclass, jlong a, jlong b, jlong c, jlong d) {
    mix({a, b, c}, d, LAYOUT { HV; w[0] = (1 - h) * (1 - v); w[1] = (1 - h) * v; w[2] = h; });
}

// Left half src1; right half src2 top, src3 bottom.
JNI void FN(SplitVertical1Horizontal2)(JNIEnv *, jclass, jlong a, jlong b, jlong c, jlong d) {
    mix({a, b, c}, d, LAYOUT { HV; w[0] = 1 - v; w[1] = v * (1 - h); w[2] = v * h; });
}

// Left half src1 top, src2 bottom; right half src3.
JNI void FN(SplitVertical2Horizontal1)(JNIEnv *, jclass, jlong a, jlong b, jlong c, jlong d) {
    mix({a, b, c}, d, LAYOUT { HV; w[0] = (1 - v) * (1 - h); w[1] = (1 - v) * h; w[2] = v; });
}

// Three even bands stacked top to bottom.
JNI void FN(SplitHorizontal3)(JNIEnv *, jclass, jlong a, jlong b, jlong c, jlong d) {
    mix({a, b, c}, d, LAYOUT { strips(w, y, H, 3); });
}

// Four even bands stacked top to bottom.
JNI void FN(SplitHorizontal4)(JNIEnv *, jclass, jlong a, jlong b, jlong c, jlong f, jlong d) {
    mix({a, b, c, f}, d, LAYOUT { strips(w, y, H, 4); });
}

// Three even columns left to right.
JNI void FN(SplitVertical3)(JNIEnv *, jclass, jlong a, jlong b, jlong c, jlong d) {
    mix({a, b, c}, d, LAYOUT { strips(w, x, W, 3); });
}

// Four even columns left to right.
JNI void FN(SplitVertical4)(JNIEnv *, jclass, jlong a, jlong b, jlong c, jlong f, jlong d) {
    mix({a, b, c, f}, d, LAYOUT { strips(w, x, W, 4); });
}

// 2x2 grid: src1 top-left, src2 top-right, src3 bottom-left, src4 bottom-right.
JNI void FN(SplitSquare4)(JNIEnv *, jclass, jlong a, jlong b, jlong c, jlong f, jlong d) {
    mix({a, b, c, f}, d, LAYOUT { HV;
        w[0] = (1 - h) * (1 - v); w[1] = (1 - h) * v; w[2] = h * (1 - v); w[3] = h * v; });
}

// Blend state.
JNI void FN(SetBlendMedian)(JNIEnv *, jclass, jfloat v) { median = v; }
JNI void FN(SetBlendThreshold)(JNIEnv *, jclass, jint px) { threshold = px; }
JNI void FN(SetBlendMedianTripleLinear)(JNIEnv *, jclass, jfloat b, jint n) { fill(tripleLin, b, n, false); }
JNI void FN(SetBlendMedianTripleNonLinear)(JNIEnv *, jclass, jfloat b, jint n) { fill(tripleNonLin, b, n, true); }
JNI void FN(SetBlendMedianQuadNonLinear)(JNIEnv *, jclass, jfloat b, jint n) { fill(quadNonLin, b, n, true); }
JNI jfloat FN(GetBlendMedianTripleLinear)(JNIEnv *, jclass, jint i) { return get(tripleLin, i); }
JNI jfloat FN(GetBlendMedianTripleNonLinear)(JNIEnv *, jclass, jint i) { return get(tripleNonLin, i); }
JNI jfloat FN(GetBlendMedianQuadNonLinear)(JNIEnv *, jclass, jint i) { return get(quadNonLin, i); }

// Defaults: median 0.5, hard edges, empty tables.
JNI void FN(ResetState)(JNIEnv *, jclass) {
    median = 0.5f; threshold = 0;
    tripleLin.clear(); tripleNonLin.clear(); quadNonLin.clear();
}
