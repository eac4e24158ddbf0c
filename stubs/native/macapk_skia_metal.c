/* Stand-in for libmacapk-skia-metal.dylib (the Metal device, command queue and autorelease
 * pools for Skia): each native hands on to the static Java method of the same name on
 * com.calvebex.graphics.MetalDevice in stubs/. Built by the pom to
 * target/native/libmacapk-skia-metal.so, which CalveBexSkia loads. */
#include "forward.h"

#undef HOST
#define HOST "com/calvebex/graphics/MetalDevice"
JNIEXPORT jlong JNICALL Java_com_calvebex_graphics_NativeSkiaMetal_openPool(JNIEnv *e, jclass k) { return (jlong) callLong(e, HOST, "openPool", "()J"); }
JNIEXPORT void JNICALL Java_com_calvebex_graphics_NativeSkiaMetal_closePool(JNIEnv *e, jclass k, jlong pool) { callVoid(e, HOST, "closePool", "(J)V", pool); }
JNIEXPORT jlongArray JNICALL Java_com_calvebex_graphics_NativeSkiaMetal_createDeviceQueue(JNIEnv *e, jclass k) { return (jlongArray) callObject(e, HOST, "createDeviceQueue", "()[J"); }
JNIEXPORT void JNICALL Java_com_calvebex_graphics_NativeSkiaMetal_releaseDeviceQueue(JNIEnv *e, jclass k, jlong device, jlong queue) { callVoid(e, HOST, "releaseDeviceQueue", "(JJ)V", device, queue); }
JNIEXPORT jstring JNICALL Java_com_calvebex_graphics_NativeSkiaMetal_deviceName(JNIEnv *e, jclass k, jlong device) { return (jstring) callObject(e, HOST, "deviceName", "(J)Ljava/lang/String;", device); }
