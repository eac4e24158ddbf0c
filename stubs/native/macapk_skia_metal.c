/* Stand-in for libmacapk-skia-metal.dylib (the Metal device, command queue and autorelease
 * pools for Skia): each native hands on to the static Java method of the same name on
 * com.calvebex.graphics.MetalDevice in stubs/. Built by the pom to
 * target/native/libmacapk-skia-metal.so, which CalveBexSkia loads. */
#include <jni.h>
#include <stdarg.h>

/* Each native hands on to the static method of the same name and signature on the stand-in class. */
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

#undef HOST
#define HOST "com/calvebex/graphics/MetalDevice"
JNIEXPORT jlong JNICALL Java_com_calvebex_graphics_NativeSkiaMetal_openPool(JNIEnv *e, jclass k) { return (jlong) callLong(e, HOST, "openPool", "()J"); }
JNIEXPORT void JNICALL Java_com_calvebex_graphics_NativeSkiaMetal_closePool(JNIEnv *e, jclass k, jlong pool) { callVoid(e, HOST, "closePool", "(J)V", pool); }
JNIEXPORT jlongArray JNICALL Java_com_calvebex_graphics_NativeSkiaMetal_createDeviceQueue(JNIEnv *e, jclass k) { return (jlongArray) callObject(e, HOST, "createDeviceQueue", "()[J"); }
JNIEXPORT void JNICALL Java_com_calvebex_graphics_NativeSkiaMetal_releaseDeviceQueue(JNIEnv *e, jclass k, jlong device, jlong queue) { callVoid(e, HOST, "releaseDeviceQueue", "(JJ)V", device, queue); }
JNIEXPORT jstring JNICALL Java_com_calvebex_graphics_NativeSkiaMetal_deviceName(JNIEnv *e, jclass k, jlong device) { return (jstring) callObject(e, HOST, "deviceName", "(J)Ljava/lang/String;", device); }
