/*
 * Stand-in for libtun2socks.so, the native tun2socks (TUN device to SOCKS5/udpgw forwarder)
 * that com.welnelin.headertun.Tun2Socks loads over JNI. Nothing is forwarded: runTun2Socks
 * logs its arguments once through the static Java method logTun2Socks, then blocks until
 * terminateTun2Socks is called, closes the TUN descriptor it was handed, and returns 0.
 */
#include <jni.h>
#include <pthread.h>
#include <stdio.h>
#include <unistd.h>

static pthread_mutex_t mu = PTHREAD_MUTEX_INITIALIZER;
static pthread_cond_t cv = PTHREAD_COND_INITIALIZER;
/* Bumped by every terminate; a run ends when it changes, so a terminate with nothing
 * running has no effect on a later run. */
static unsigned long stop_gen;

static const char *chars(JNIEnv *env, jstring s) {
    return s ? (*env)->GetStringUTFChars(env, s, NULL) : NULL;
}

static void release(JNIEnv *env, jstring s, const char *c) {
    if (s && c) (*env)->ReleaseStringUTFChars(env, s, c);
}

static void java_log(JNIEnv *env, jclass cls, const char *level, const char *msg) {
    jmethodID m = (*env)->GetStaticMethodID(env, cls, "logTun2Socks",
            "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)V");
    if (!m) { (*env)->ExceptionClear(env); return; }
    jstring l = (*env)->NewStringUTF(env, level);
    jstring c = (*env)->NewStringUTF(env, "tun2socks");
    jstring t = (*env)->NewStringUTF(env, msg);
    (*env)->CallStaticVoidMethod(env, cls, m, l, c, t);
    if ((*env)->ExceptionCheck(env)) (*env)->ExceptionClear(env);
    (*env)->DeleteLocalRef(env, l);
    (*env)->DeleteLocalRef(env, c);
    (*env)->DeleteLocalRef(env, t);
}

JNIEXPORT jint JNICALL Java_com_welnelin_headertun_Tun2Socks_runTun2Socks(
        JNIEnv *env, jclass cls, jint fd, jint mtu, jstring ip, jstring mask,
        jstring socks, jstring udpgw, jint dns) {
    const char *cip = chars(env, ip), *cmask = chars(env, mask);
    const char *csocks = chars(env, socks), *cudpgw = chars(env, udpgw);
    char msg[1024];
    snprintf(msg, sizeof msg, "start fd=%d mtu=%d ip=%s mask=%s socks=%s udpgw=%s dns=%d",
             (int)fd, (int)mtu, cip ? cip : "null", cmask ? cmask : "null",
             csocks ? csocks : "null", cudpgw ? cudpgw : "null", (int)dns);
    release(env, ip, cip);
    release(env, mask, cmask);
    release(env, socks, csocks);
    release(env, udpgw, cudpgw);
    java_log(env, cls, "NOTICE", msg);

    pthread_mutex_lock(&mu);
    unsigned long gen = stop_gen;
    while (gen == stop_gen) pthread_cond_wait(&cv, &mu);
    pthread_mutex_unlock(&mu);

    if (fd >= 0) close(fd);  /* the Java side detached it, so it is ours */
    return 0;
}

JNIEXPORT void JNICALL Java_com_welnelin_headertun_Tun2Socks_terminateTun2Socks(
        JNIEnv *env, jclass cls) {
    (void)env;
    (void)cls;
    pthread_mutex_lock(&mu);
    stop_gen++;
    pthread_cond_broadcast(&cv);
    pthread_mutex_unlock(&mu);
}
