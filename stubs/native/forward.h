/* The stand-ins' JNI forwarding: each native hands on to the static Java method of the same name
 * and signature on a stand-in class in stubs/, which does the plain work. */
#include <jni.h>
#include <stdarg.h>

static jmethodID find(JNIEnv *e, const char *cls, const char *name, const char *sig, jclass *out) {
    *out = (*e)->FindClass(e, cls);
    return *out ? (*e)->GetStaticMethodID(e, *out, name, sig) : NULL;
}
#define CALL(T, J, zero) \
    static J call##T(JNIEnv *e, const char *cls, const char *name, const char *sig, ...) { \
        jclass c; jmethodID m = find(e, cls, name, sig, &c); J r; va_list a; \
        if (!m) return zero; \
        va_start(a, sig); r = (*e)->CallStatic##T##MethodV(e, c, m, a); va_end(a); return r; }
CALL(Boolean, jboolean, JNI_FALSE)
CALL(Int, jint, 0)
CALL(Long, jlong, 0)
CALL(Float, jfloat, 0)
CALL(Double, jdouble, 0)
CALL(Object, jobject, NULL)
static void callVoid(JNIEnv *e, const char *cls, const char *name, const char *sig, ...) {
    jclass c; jmethodID m = find(e, cls, name, sig, &c); va_list a;
    if (!m) return;
    va_start(a, sig); (*e)->CallStaticVoidMethodV(e, c, m, a); va_end(a);
}
