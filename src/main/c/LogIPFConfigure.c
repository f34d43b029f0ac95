/*
 * Native part of com.norbevia.indications.LogIPFConfigure: the operating
 * system's id of the running process (the dispatcher's PID).
 */
#include <jni.h>
#include <unistd.h>

JNIEXPORT jint JNICALL
Java_com_norbevia_indications_LogIPFConfigure_getDispatcherPID(JNIEnv *env, jclass cls)
{
    return (jint) getpid();
}
