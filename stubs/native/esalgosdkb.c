/*
 * Stand-in for the vendor's native library libESAlgoSDKB, which cannot be had here. It
 * implements the native methods of com.welnelix.esalgosdkb.ESAlgoSDKB. All its numbers live in
 * the profile bytes it is handed; cal works them out from the spectrum (one bin a hertz):
 * attention from the beta share of theta+alpha+beta, meditation from the alpha share, fatigue
 * from the (theta+alpha)/beta ratio, drowsiness from the theta share, and the feedback from the
 * numerator/denominator bands set by the caller. Each new value is smoothed with the last one.
 */
#include <jni.h>
#include <string.h>

#define MAGIC 0x45534231
#define FIELDS 14

enum { F_MAGIC, F_COUNT, F_ATTENTION, F_MEDITATION, F_FATIGUE, F_DROWSINESS, F_VIGILANCE,
       F_FEEDBACK, F_NUM_START, F_NUM_END, F_DEN_START, F_DEN_END };

typedef struct { jint v[FIELDS]; } profile_t;

static int get(JNIEnv *env, jbyteArray bytes, jint len, profile_t *p) {
    memset(p, 0, sizeof(*p));
    if (bytes == NULL || len < (jint) sizeof(*p)) return 0;
    (*env)->GetByteArrayRegion(env, bytes, 0, sizeof(*p), (jbyte *) p);
    return p->v[F_MAGIC] == MAGIC;
}

static void put(JNIEnv *env, jbyteArray bytes, const profile_t *p) {
    (*env)->SetByteArrayRegion(env, bytes, 0, sizeof(*p), (const jbyte *) p);
}

static jobject to_profile(JNIEnv *env, jbyteArray bytes, jint len, const profile_t *p) {
    jbyteArray copy = (*env)->NewByteArray(env, len);
    jbyte *all = (*env)->GetByteArrayElements(env, bytes, NULL);
    (*env)->SetByteArrayRegion(env, copy, 0, len, all);
    (*env)->ReleaseByteArrayElements(env, bytes, all, JNI_ABORT);
    put(env, copy, p);
    jclass cls = (*env)->FindClass(env, "com/welnelix/esalgosdkb/Profile");
    jmethodID ctor = (*env)->GetMethodID(env, cls, "<init>", "([BI)V");
    return (*env)->NewObject(env, cls, ctor, copy, p->v[F_FATIGUE]);
}

static void defaults(profile_t *p) {
    memset(p, 0, sizeof(*p));
    p->v[F_MAGIC] = MAGIC;
    p->v[F_NUM_START] = 7;   /* alpha */
    p->v[F_NUM_END] = 11;
    p->v[F_DEN_START] = 15;  /* beta */
    p->v[F_DEN_END] = 30;
}

static float band(const float *s, jint n, jint from, jint to) {
    float sum = 0;
    for (jint i = from; i < to && i < n; i++) if (i >= 0) sum += s[i];
    return sum;
}

static jint percent(float part, float whole) {
    if (whole <= 0) return 0;
    float r = 100.0f * part / whole;
    return (jint) (r < 0 ? 0 : r > 100 ? 100 : r + 0.5f);
}

static void smooth(profile_t *p, int field, jint value) {
    p->v[field] = p->v[F_COUNT] == 0 ? value : (p->v[field] + value + 1) / 2;
}

JNIEXPORT jint JNICALL Java_com_welnelix_esalgosdkb_ESAlgoSDKB_nativeGetFatigueProfileSize(JNIEnv *env, jobject self) {
    return sizeof(profile_t);
}

JNIEXPORT jobject JNICALL Java_com_welnelix_esalgosdkb_ESAlgoSDKB_nativeFatigueWorkingSpaceInit(JNIEnv *env, jobject self, jbyteArray bytes, jint len) {
    profile_t p;
    defaults(&p);
    return to_profile(env, bytes, len, &p);
}

JNIEXPORT jobject JNICALL Java_com_welnelix_esalgosdkb_ESAlgoSDKB_nativeCal(JNIEnv *env, jobject self, jfloatArray spectrum, jintArray raw, jint rawLen, jbyteArray bytes, jint len) {
    profile_t p;
    if (!get(env, bytes, len, &p)) defaults(&p);
    jint n = (*env)->GetArrayLength(env, spectrum);
    float *s = (*env)->GetFloatArrayElements(env, spectrum, NULL);
    float theta = band(s, n, 3, 7), alpha = band(s, n, 7, 11), beta = band(s, n, 15, 30);
    float num = band(s, n, p.v[F_NUM_START], p.v[F_NUM_END]);
    float den = band(s, n, p.v[F_DEN_START], p.v[F_DEN_END]);
    (*env)->ReleaseFloatArrayElements(env, spectrum, s, JNI_ABORT);
    float total = theta + alpha + beta;
    smooth(&p, F_ATTENTION, percent(beta, total));
    smooth(&p, F_MEDITATION, percent(alpha, total));
    smooth(&p, F_FATIGUE, percent(theta + alpha, total + beta));
    smooth(&p, F_DROWSINESS, percent(theta, total));
    p.v[F_VIGILANCE] = 100 - p.v[F_FATIGUE];
    smooth(&p, F_FEEDBACK, percent(num, num + den));
    p.v[F_COUNT]++;
    return to_profile(env, bytes, len, &p);
}

#define GETTER(name, field) \
JNIEXPORT jint JNICALL Java_com_welnelix_esalgosdkb_ESAlgoSDKB_##name(JNIEnv *env, jobject self, jbyteArray bytes, jint len) { \
    profile_t p; get(env, bytes, len, &p); return p.v[field]; }

#define SETTER(name, field) \
JNIEXPORT void JNICALL Java_com_welnelix_esalgosdkb_ESAlgoSDKB_##name(JNIEnv *env, jobject self, jbyteArray bytes, jint len, jint value) { \
    profile_t p; if (get(env, bytes, len, &p)) { p.v[field] = value; put(env, bytes, &p); } }

GETTER(nativeGetAttention, F_ATTENTION)
GETTER(nativeGetMeditation, F_MEDITATION)
GETTER(nativeGetFatigue, F_FATIGUE)
GETTER(nativeGetDrowsiness, F_DROWSINESS)
GETTER(nativeGetVigilanceResult, F_VIGILANCE)
GETTER(nativeGetFeedback, F_FEEDBACK)
GETTER(nativeGetNumeratorStart, F_NUM_START)
GETTER(nativeGetNumeratorEnd, F_NUM_END)
GETTER(nativeGetDenominatorStart, F_DEN_START)
GETTER(nativeGetDenominatorEnd, F_DEN_END)
SETTER(nativeSetNumeratorStart, F_NUM_START)
SETTER(nativeSetNumeratorEnd, F_NUM_END)
SETTER(nativeSetDenominatorStart, F_DEN_START)
SETTER(nativeSetDenominatorEnd, F_DEN_END)

JNIEXPORT jintArray JNICALL Java_com_welnelix_esalgosdkb_ESAlgoSDKB_nativeGetAllFeatures(JNIEnv *env, jobject self, jbyteArray bytes, jint len) {
    profile_t p;
    get(env, bytes, len, &p);
    jint all[4] = { p.v[F_ATTENTION], p.v[F_MEDITATION], p.v[F_FATIGUE], p.v[F_DROWSINESS] };
    jintArray ret = (*env)->NewIntArray(env, 4);
    (*env)->SetIntArrayRegion(env, ret, 0, 4, all);
    return ret;
}

JNIEXPORT void JNICALL Java_com_welnelix_esalgosdkb_ESAlgoSDKB_nativeResetFeatureCharisristic(JNIEnv *env, jobject self, jbyteArray bytes, jint len) {
    profile_t p;
    if (get(env, bytes, len, &p)) {
        for (int f = F_COUNT; f <= F_FEEDBACK; f++) p.v[f] = 0;
        put(env, bytes, &p);
    }
}
