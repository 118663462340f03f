/*
 * Plain stand-in for the native renderer libdhx, which is not in this repository. It gives
 * QuestActivity's five native methods something to bind to, so the activity can start and run under
 * Robolectric; each of them does nothing. The Maven build compiles it into target/native/libdhx.so.
 */
#include <jni.h>

JNIEXPORT void JNICALL Java_com_telbetec_quest_QuestActivity_prepareVr(JNIEnv *env, jobject self) {}

JNIEXPORT void JNICALL Java_com_telbetec_quest_QuestActivity_runVr(JNIEnv *env, jobject self, jobject assets) {}

JNIEXPORT void JNICALL Java_com_telbetec_quest_QuestActivity_pauseVr(JNIEnv *env, jobject self, jboolean paused) {}

JNIEXPORT void JNICALL Java_com_telbetec_quest_QuestActivity_stopVr(JNIEnv *env, jobject self) {}

JNIEXPORT void JNICALL Java_com_telbetec_quest_QuestActivity_spawn(JNIEnv *env, jobject self, jfloat x, jfloat z,
        jfloat yaw, jboolean fluid) {}
