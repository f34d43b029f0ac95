/*
 * Stand-in for the native library of log4j's org.apache.log4j.nt.NTEventLogAppender,
 * the Windows event log, which these machines lack. It writes each reported event
 * as one line "source<TAB>level<TAB>message" to standard error, or appends it to
 * the file that the environment variable IPF_EVENTLOG_FILE names.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define MAX_SOURCES 64

static char *sources[MAX_SOURCES];
static int sourceCount = 0;

/* The handle of an event source is its place in sources, from 1; 0 is none. */
JNIEXPORT jint JNICALL
Java_org_apache_log4j_nt_NTEventLogAppender_registerEventSource(JNIEnv *env, jobject self,
                                                                 jstring server, jstring source)
{
    const char *name;
    int handle = 0;
    int i;

    if (source == NULL)
        return 0;
    name = (*env)->GetStringUTFChars(env, source, NULL);
    for (i = 0; i < sourceCount && handle == 0; i++)
        if (strcmp(sources[i], name) == 0)
            handle = i + 1;
    if (handle == 0 && sourceCount < MAX_SOURCES)
    {
        sources[sourceCount] = strdup(name);
        handle = ++sourceCount;
    }
    (*env)->ReleaseStringUTFChars(env, source, name);
    return handle;
}

JNIEXPORT void JNICALL
Java_org_apache_log4j_nt_NTEventLogAppender_reportEvent(JNIEnv *env, jobject self,
                                                         jint handle, jstring message, jint level)
{
    const char *fileName = getenv("IPF_EVENTLOG_FILE");
    const char *text;
    size_t length;
    FILE *out = (fileName != NULL) ? fopen(fileName, "a") : stderr;

    if (out == NULL || message == NULL)
        return;
    text = (*env)->GetStringUTFChars(env, message, NULL);
    /* one line an event: the layout's line end is left off */
    length = strlen(text);
    while (length > 0 && (text[length - 1] == '\n' || text[length - 1] == '\r'))
        length--;
    fprintf(out, "%s\t%d\t%.*s\n", (handle > 0 && handle <= sourceCount) ? sources[handle - 1] : "",
            (int) level, (int) length, text);
    (*env)->ReleaseStringUTFChars(env, message, text);
    if (out != stderr)
        fclose(out);
    else
        fflush(out);
}

JNIEXPORT void JNICALL
Java_org_apache_log4j_nt_NTEventLogAppender_deregisterEventSource(JNIEnv *env, jobject self, jint handle)
{
    /* sources are kept for the life of the process */
}
