/* Stand-in for the native opensl-speex library (OpenSL ES audio with Speex echo cancelling),
 * which this machine cannot have. It carries the audio it is given: setPlayData queues the samples
 * to "play", and while playNRecord runs, a thread "records" one frame every frame period
 * (frameSize samples at 8000 Hz) and hands it to OpenSLSpeexVoiceService.callback(short[]):
 * the queued play samples come back as the recording (silence when none are queued). */
#include <jni.h>
#include <pthread.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>

#define SAMPLE_RATE 8000
#define QUEUE_MAX (SAMPLE_RATE * 10)

static JavaVM *vm;
static jobject service;
static pthread_t thread;
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static volatile int running;
static int frame_size = 160;
static short queue[QUEUE_MAX];
static int queued;
static int playing = 1;

JNIEXPORT void JNICALL Java_com_belvenix_echocancelling_OpenSLSpeexVoiceService_create(JNIEnv *env, jobject obj,
        jint frameSize, jint delay, jint fremove, jfloat reducePlay, jfloat reduceRecord, jfloat processVolumeRatio,
        jint inputThres, jint blackThres, jfloat blackRatio) {
    (*env)->GetJavaVM(env, &vm);
    pthread_mutex_lock(&lock);
    if (service != NULL)
        (*env)->DeleteGlobalRef(env, service);
    service = (*env)->NewGlobalRef(env, obj);
    frame_size = frameSize > 0 ? frameSize : 160;
    queued = 0;
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_com_belvenix_echocancelling_OpenSLSpeexVoiceService_setPlayData(JNIEnv *env, jobject obj,
        jshortArray data, jint len) {
    pthread_mutex_lock(&lock);
    if (len > QUEUE_MAX - queued)
        len = QUEUE_MAX - queued;
    if (len > 0) {
        (*env)->GetShortArrayRegion(env, data, 0, len, queue + queued);
        queued += len;
    }
    pthread_mutex_unlock(&lock);
}

static void *record_loop(void *arg) {
    JNIEnv *env;
    (*vm)->AttachCurrentThread(vm, (void **) &env, NULL);
    short *frame = malloc(sizeof(short) * frame_size);
    while (running) {
        usleep(1000000L * frame_size / SAMPLE_RATE);
        pthread_mutex_lock(&lock);
        int n = queued < frame_size ? queued : frame_size;
        memset(frame, 0, sizeof(short) * frame_size);
        if (playing)
            memcpy(frame, queue, sizeof(short) * n);
        memmove(queue, queue + n, sizeof(short) * (queued - n));
        queued -= n;
        jobject obj = service != NULL ? (*env)->NewLocalRef(env, service) : NULL;
        pthread_mutex_unlock(&lock);
        if (obj == NULL || !running)
            break;
        jshortArray arr = (*env)->NewShortArray(env, frame_size);
        (*env)->SetShortArrayRegion(env, arr, 0, frame_size, frame);
        jmethodID cb = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, obj), "callback", "([S)V");
        (*env)->CallVoidMethod(env, obj, cb, arr);
        if ((*env)->ExceptionCheck(env))
            (*env)->ExceptionClear(env);
        (*env)->DeleteLocalRef(env, arr);
        (*env)->DeleteLocalRef(env, obj);
    }
    free(frame);
    (*vm)->DetachCurrentThread(vm);
    return NULL;
}

JNIEXPORT void JNICALL Java_com_belvenix_echocancelling_OpenSLSpeexVoiceService_playNRecord(JNIEnv *env, jobject obj) {
    if (running || vm == NULL)
        return;
    running = 1;
    pthread_create(&thread, NULL, record_loop, NULL);
}

static void stop_loop(void) {
    if (running) {
        running = 0;
        if (!pthread_equal(pthread_self(), thread))
            pthread_join(thread, NULL);
        else
            pthread_detach(thread);
    }
}

JNIEXPORT void JNICALL Java_com_belvenix_echocancelling_OpenSLSpeexVoiceService_stop(JNIEnv *env, jobject obj) {
    stop_loop();
}

JNIEXPORT void JNICALL Java_com_belvenix_echocancelling_OpenSLSpeexVoiceService_shutdown(JNIEnv *env, jobject obj) {
    stop_loop();
    pthread_mutex_lock(&lock);
    queued = 0;
    if (service != NULL)
        (*env)->DeleteGlobalRef(env, service);
    service = NULL;
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_com_belvenix_echocancelling_OpenSLSpeexVoiceService_playback(JNIEnv *env, jobject obj, jint on) {
    playing = on != 0;
}
