/*
 * Stand-in for the NCNN model runtime (libxfx_yolo.so) that PaddleOcrOps and YoloOps call
 * through JNI; the runtime and its models can't be had here. nativeInit opens each file it is
 * given and fails (handle 0) when one can't be opened; otherwise it hands back a handle that
 * nativeRelease frees. nativeGetVersion says what this is, and nativeDetect finds nothing.
 */
#include <jni.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>

typedef struct {
    int target_size;
} model;

static int files_open(JNIEnv *env, jstring *paths, int count) {
    for (int i = 0; i < count; i++) {
        const char *path = (*env)->GetStringUTFChars(env, paths[i], NULL);
        FILE *file = fopen(path, "rb");
        (*env)->ReleaseStringUTFChars(env, paths[i], path);
        if (file == NULL) return 0;
        fclose(file);
    }
    return 1;
}

static jlong new_model(int target_size) {
    model *m = malloc(sizeof *m);
    if (m == NULL) return 0;
    m->target_size = target_size;
    return (jlong) (intptr_t) m;
}

static jstring version(JNIEnv *env) {
    return (*env)->NewStringUTF(env, "ncnn stand-in 0 (no model runtime)");
}

JNIEXPORT jlong JNICALL Java_com_renvora_plugin_ops_PaddleOcrOps_nativeInit(
        JNIEnv *env, jobject self, jstring detParam, jstring recParam, jstring detBin, jstring recBin, jstring keys) {
    jstring paths[] = {detParam, recParam, detBin, recBin, keys};
    return files_open(env, paths, 5) ? new_model(0) : 0;
}

JNIEXPORT jstring JNICALL Java_com_renvora_plugin_ops_PaddleOcrOps_nativeDetect(
        JNIEnv *env, jobject self, jlong handle, jobject bitmap, jfloat boxThreshold, jfloat unclipRatio,
        jfloat recScoreThreshold, jint maxRecWidth) {
    return (*env)->NewStringUTF(env, "[]");
}

JNIEXPORT void JNICALL Java_com_renvora_plugin_ops_PaddleOcrOps_nativeRelease(JNIEnv *env, jobject self, jlong handle) {
    free((void *) (intptr_t) handle);
}

JNIEXPORT jstring JNICALL Java_com_renvora_plugin_ops_PaddleOcrOps_nativeGetVersion(JNIEnv *env, jobject self) {
    return version(env);
}

JNIEXPORT jlong JNICALL Java_com_renvora_plugin_ops_YoloOps_nativeInit(
        JNIEnv *env, jobject self, jstring labels, jstring bin, jstring param, jint targetSize, jboolean isGPU) {
    jstring paths[] = {labels, bin, param};
    return files_open(env, paths, 3) ? new_model(targetSize) : 0;
}

JNIEXPORT jstring JNICALL Java_com_renvora_plugin_ops_YoloOps_nativeDetect(
        JNIEnv *env, jobject self, jlong handle, jobject bitmap, jfloat probThreshold, jfloat nmsThreshold) {
    return (*env)->NewStringUTF(env, "[]");
}

JNIEXPORT void JNICALL Java_com_renvora_plugin_ops_YoloOps_nativeRelease(JNIEnv *env, jobject self, jlong handle) {
    free((void *) (intptr_t) handle);
}

JNIEXPORT jint JNICALL Java_com_renvora_plugin_ops_YoloOps_nativeGetTargetSize(JNIEnv *env, jobject self, jlong handle) {
    return ((model *) (intptr_t) handle)->target_size;
}

JNIEXPORT jstring JNICALL Java_com_renvora_plugin_ops_YoloOps_nativeGetVersion(JNIEnv *env, jobject self) {
    return version(env);
}
