/*
 * Stand-in for the native library framework2: ExternalAPI.externalBinding hands on to the Java
 * replacement, com.dratalin.framework2.UnionBinding.create.
 */
#include <jni.h>

JNIEXPORT jlong JNICALL Java_com_dratalin_framework2_ExternalAPI_externalBinding(JNIEnv *env, jobject self, jlong ctx)
{
    jclass binding = (*env)->FindClass(env, "com/dratalin/framework2/UnionBinding");
    if (binding == NULL) {
        return 0;
    }
    jmethodID create = (*env)->GetStaticMethodID(env, binding, "create", "(J)J");
    return create == NULL ? 0 : (*env)->CallStaticLongMethod(env, binding, create, ctx);
}
