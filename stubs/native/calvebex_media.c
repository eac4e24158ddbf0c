/* Stand-in for the host's media, Bluetooth and location natives (macOS: AVFoundation video
 * decoding, CoreAudio input, IOBluetooth RFCOMM and LE polling, CoreBluetooth central and
 * peripheral, CoreLocation). Each native hands on to a static Java method of the same name and
 * signature on the stand-in class in stubs/ (HostVideoDecoder, CoreAudioInput, IOBluetoothHost,
 * CoreBluetoothCentral, CoreBluetoothPeripheral, CoreLocationHost), which does the plain work.
 * Built by the pom (antrun, gcc) to target/native/libcalvebexmedia.so; loaded by MediaNatives. */
#include "forward.h"

/* HostVideo -> HostVideoDecoder */
#undef HOST
#define HOST "com/calvebex/loader/HostVideoDecoder"
JNIEXPORT jboolean JNICALL Java_com_calvebex_loader_HostVideo_nativeVpxBuiltIn(JNIEnv *e, jclass k) { return (jboolean) callBoolean(e, HOST, "nativeVpxBuiltIn", "()Z"); }
JNIEXPORT jlong JNICALL Java_com_calvebex_loader_HostVideo_nativeOpen(JNIEnv *e, jclass k, jstring path, jbyteArray data) { return (jlong) callLong(e, HOST, "nativeOpen", "(Ljava/lang/String;[B)J", path, data); }
JNIEXPORT jint JNICALL Java_com_calvebex_loader_HostVideo_nativeWidth(JNIEnv *e, jclass k, jlong handle) { return (jint) callInt(e, HOST, "nativeWidth", "(J)I", handle); }
JNIEXPORT jint JNICALL Java_com_calvebex_loader_HostVideo_nativeHeight(JNIEnv *e, jclass k, jlong handle) { return (jint) callInt(e, HOST, "nativeHeight", "(J)I", handle); }
JNIEXPORT jint JNICALL Java_com_calvebex_loader_HostVideo_nativeDurationMs(JNIEnv *e, jclass k, jlong handle) { return (jint) callInt(e, HOST, "nativeDurationMs", "(J)I", handle); }
JNIEXPORT void JNICALL Java_com_calvebex_loader_HostVideo_nativeStart(JNIEnv *e, jclass k, jlong handle) { callVoid(e, HOST, "nativeStart", "(J)V", handle); }
JNIEXPORT void JNICALL Java_com_calvebex_loader_HostVideo_nativePause(JNIEnv *e, jclass k, jlong handle) { callVoid(e, HOST, "nativePause", "(J)V", handle); }
JNIEXPORT void JNICALL Java_com_calvebex_loader_HostVideo_nativeStop(JNIEnv *e, jclass k, jlong handle) { callVoid(e, HOST, "nativeStop", "(J)V", handle); }
JNIEXPORT void JNICALL Java_com_calvebex_loader_HostVideo_nativeSeek(JNIEnv *e, jclass k, jlong handle, jint ms) { callVoid(e, HOST, "nativeSeek", "(JI)V", handle, ms); }
JNIEXPORT void JNICALL Java_com_calvebex_loader_HostVideo_nativeSetLooping(JNIEnv *e, jclass k, jlong handle, jboolean looping) { callVoid(e, HOST, "nativeSetLooping", "(JZ)V", handle, looping); }
JNIEXPORT void JNICALL Java_com_calvebex_loader_HostVideo_nativeSetVolume(JNIEnv *e, jclass k, jlong handle, jfloat left, jfloat right) { callVoid(e, HOST, "nativeSetVolume", "(JFF)V", handle, left, right); }
JNIEXPORT jint JNICALL Java_com_calvebex_loader_HostVideo_nativePositionMs(JNIEnv *e, jclass k, jlong handle) { return (jint) callInt(e, HOST, "nativePositionMs", "(J)I", handle); }
JNIEXPORT jboolean JNICALL Java_com_calvebex_loader_HostVideo_nativeIsPlaying(JNIEnv *e, jclass k, jlong handle) { return (jboolean) callBoolean(e, HOST, "nativeIsPlaying", "(J)Z", handle); }
JNIEXPORT jint JNICALL Java_com_calvebex_loader_HostVideo_nativeAwaitFrame(JNIEnv *e, jclass k, jlong handle, jintArray frame, jintArray meta, jint waitMs) { return (jint) callInt(e, HOST, "nativeAwaitFrame", "(J[I[II)I", handle, frame, meta, waitMs); }
JNIEXPORT void JNICALL Java_com_calvebex_loader_HostVideo_nativeRelease(JNIEnv *e, jclass k, jlong handle) { callVoid(e, HOST, "nativeRelease", "(J)V", handle); }

/* AudioInputBridge -> CoreAudioInput */
#undef HOST
#define HOST "com/calvebex/loader/CoreAudioInput"
JNIEXPORT jint JNICALL Java_com_calvebex_loader_AudioInputBridge_nativePermission(JNIEnv *e, jclass k) { return (jint) callInt(e, HOST, "nativePermission", "()I"); }
JNIEXPORT jlong JNICALL Java_com_calvebex_loader_AudioInputBridge_nativeOpen(JNIEnv *e, jclass k, jint sampleRate, jint channels, jint enc, jint targetFrames) { return (jlong) callLong(e, HOST, "nativeOpen", "(IIII)J", sampleRate, channels, enc, targetFrames); }
JNIEXPORT void JNICALL Java_com_calvebex_loader_AudioInputBridge_nativeStart(JNIEnv *e, jclass k, jlong id) { callVoid(e, HOST, "nativeStart", "(J)V", id); }
JNIEXPORT void JNICALL Java_com_calvebex_loader_AudioInputBridge_nativeStop(JNIEnv *e, jclass k, jlong id) { callVoid(e, HOST, "nativeStop", "(J)V", id); }
JNIEXPORT void JNICALL Java_com_calvebex_loader_AudioInputBridge_nativeRelease(JNIEnv *e, jclass k, jlong id) { callVoid(e, HOST, "nativeRelease", "(J)V", id); }
JNIEXPORT jint JNICALL Java_com_calvebex_loader_AudioInputBridge_nativeReadBytes(JNIEnv *e, jclass k, jlong id, jbyteArray out, jint off, jint maxFrames, jint timeoutMs) { return (jint) callInt(e, HOST, "nativeReadBytes", "(J[BIII)I", id, out, off, maxFrames, timeoutMs); }
JNIEXPORT jint JNICALL Java_com_calvebex_loader_AudioInputBridge_nativeReadShorts(JNIEnv *e, jclass k, jlong id, jshortArray out, jint off, jint maxFrames, jint timeoutMs) { return (jint) callInt(e, HOST, "nativeReadShorts", "(J[SIII)I", id, out, off, maxFrames, timeoutMs); }
JNIEXPORT jint JNICALL Java_com_calvebex_loader_AudioInputBridge_nativeReadFloats(JNIEnv *e, jclass k, jlong id, jfloatArray out, jint off, jint maxFrames, jint timeoutMs) { return (jint) callInt(e, HOST, "nativeReadFloats", "(J[FIII)I", id, out, off, maxFrames, timeoutMs); }
JNIEXPORT jint JNICALL Java_com_calvebex_loader_AudioInputBridge_nativeBufferedFrames(JNIEnv *e, jclass k, jlong id) { return (jint) callInt(e, HOST, "nativeBufferedFrames", "(J)I", id); }
JNIEXPORT jint JNICALL Java_com_calvebex_loader_AudioInputBridge_nativeHwSampleRate(JNIEnv *e, jclass k) { return (jint) callInt(e, HOST, "nativeHwSampleRate", "()I"); }

/* HostBluetooth -> IOBluetoothHost */
#undef HOST
#define HOST "com/calvebex/loader/IOBluetoothHost"
JNIEXPORT jboolean JNICALL Java_com_calvebex_loader_HostBluetooth_nativeRfcommAvailable(JNIEnv *e, jclass k) { return (jboolean) callBoolean(e, HOST, "nativeRfcommAvailable", "()Z"); }
JNIEXPORT jlong JNICALL Java_com_calvebex_loader_HostBluetooth_nativeRfcommConnect(JNIEnv *e, jclass k, jstring address, jstring uuid, jboolean secure) { return (jlong) callLong(e, HOST, "nativeRfcommConnect", "(Ljava/lang/String;Ljava/lang/String;Z)J", address, uuid, secure); }
JNIEXPORT jlong JNICALL Java_com_calvebex_loader_HostBluetooth_nativeRfcommListen(JNIEnv *e, jclass k, jstring name, jstring uuid, jboolean secure) { return (jlong) callLong(e, HOST, "nativeRfcommListen", "(Ljava/lang/String;Ljava/lang/String;Z)J", name, uuid, secure); }
JNIEXPORT jlong JNICALL Java_com_calvebex_loader_HostBluetooth_nativeRfcommAccept(JNIEnv *e, jclass k, jlong handle, jint timeoutMillis) { return (jlong) callLong(e, HOST, "nativeRfcommAccept", "(JI)J", handle, timeoutMillis); }
JNIEXPORT jint JNICALL Java_com_calvebex_loader_HostBluetooth_nativeRfcommRead(JNIEnv *e, jclass k, jlong handle, jbyteArray buffer, jint offset, jint length) { return (jint) callInt(e, HOST, "nativeRfcommRead", "(J[BII)I", handle, buffer, offset, length); }
JNIEXPORT void JNICALL Java_com_calvebex_loader_HostBluetooth_nativeRfcommWrite(JNIEnv *e, jclass k, jlong handle, jbyteArray bytes, jint offset, jint length) { callVoid(e, HOST, "nativeRfcommWrite", "(J[BII)V", handle, bytes, offset, length); }
JNIEXPORT jint JNICALL Java_com_calvebex_loader_HostBluetooth_nativeRfcommAvailableBytes(JNIEnv *e, jclass k, jlong handle) { return (jint) callInt(e, HOST, "nativeRfcommAvailableBytes", "(J)I", handle); }
JNIEXPORT jint JNICALL Java_com_calvebex_loader_HostBluetooth_nativeRfcommMtu(JNIEnv *e, jclass k, jlong handle) { return (jint) callInt(e, HOST, "nativeRfcommMtu", "(J)I", handle); }
JNIEXPORT jstring JNICALL Java_com_calvebex_loader_HostBluetooth_nativeRfcommRemoteAddress(JNIEnv *e, jclass k, jlong handle) { return (jstring) callObject(e, HOST, "nativeRfcommRemoteAddress", "(J)Ljava/lang/String;", handle); }
JNIEXPORT void JNICALL Java_com_calvebex_loader_HostBluetooth_nativeRfcommClose(JNIEnv *e, jclass k, jlong handle) { callVoid(e, HOST, "nativeRfcommClose", "(J)V", handle); }
JNIEXPORT jboolean JNICALL Java_com_calvebex_loader_HostBluetooth_nativeLeAvailable(JNIEnv *e, jclass k) { return (jboolean) callBoolean(e, HOST, "nativeLeAvailable", "()Z"); }
JNIEXPORT jint JNICALL Java_com_calvebex_loader_HostBluetooth_nativeScanStart(JNIEnv *e, jclass k) { return (jint) callInt(e, HOST, "nativeScanStart", "()I"); }
JNIEXPORT void JNICALL Java_com_calvebex_loader_HostBluetooth_nativeScanStop(JNIEnv *e, jclass k) { callVoid(e, HOST, "nativeScanStop", "()V"); }
JNIEXPORT jobjectArray JNICALL Java_com_calvebex_loader_HostBluetooth_nativeScanNext(JNIEnv *e, jclass k, jint timeoutMillis) { return (jobjectArray) callObject(e, HOST, "nativeScanNext", "(I)[Ljava/lang/Object;", timeoutMillis); }
JNIEXPORT jlong JNICALL Java_com_calvebex_loader_HostBluetooth_nativeGattConnect(JNIEnv *e, jclass k, jstring address, jboolean autoConnect) { return (jlong) callLong(e, HOST, "nativeGattConnect", "(Ljava/lang/String;Z)J", address, autoConnect); }
JNIEXPORT jboolean JNICALL Java_com_calvebex_loader_HostBluetooth_nativeGattReconnect(JNIEnv *e, jclass k, jlong handle) { return (jboolean) callBoolean(e, HOST, "nativeGattReconnect", "(J)Z", handle); }
JNIEXPORT void JNICALL Java_com_calvebex_loader_HostBluetooth_nativeGattDisconnect(JNIEnv *e, jclass k, jlong handle) { callVoid(e, HOST, "nativeGattDisconnect", "(J)V", handle); }
JNIEXPORT void JNICALL Java_com_calvebex_loader_HostBluetooth_nativeGattClose(JNIEnv *e, jclass k, jlong handle) { callVoid(e, HOST, "nativeGattClose", "(J)V", handle); }
JNIEXPORT jboolean JNICALL Java_com_calvebex_loader_HostBluetooth_nativeGattDiscover(JNIEnv *e, jclass k, jlong handle) { return (jboolean) callBoolean(e, HOST, "nativeGattDiscover", "(J)Z", handle); }
JNIEXPORT jboolean JNICALL Java_com_calvebex_loader_HostBluetooth_nativeGattRead(JNIEnv *e, jclass k, jlong handle, jint serviceHandle, jint characteristicHandle) { return (jboolean) callBoolean(e, HOST, "nativeGattRead", "(JII)Z", handle, serviceHandle, characteristicHandle); }
JNIEXPORT jboolean JNICALL Java_com_calvebex_loader_HostBluetooth_nativeGattWrite(JNIEnv *e, jclass k, jlong handle, jint serviceHandle, jint characteristicHandle, jbyteArray value, jboolean withResponse) { return (jboolean) callBoolean(e, HOST, "nativeGattWrite", "(JII[BZ)Z", handle, serviceHandle, characteristicHandle, value, withResponse); }
JNIEXPORT jboolean JNICALL Java_com_calvebex_loader_HostBluetooth_nativeGattNotify(JNIEnv *e, jclass k, jlong handle, jint characteristicHandle, jboolean enabled) { return (jboolean) callBoolean(e, HOST, "nativeGattNotify", "(JIZ)Z", handle, characteristicHandle, enabled); }
JNIEXPORT jboolean JNICALL Java_com_calvebex_loader_HostBluetooth_nativeGattMtu(JNIEnv *e, jclass k, jlong handle, jint mtu) { return (jboolean) callBoolean(e, HOST, "nativeGattMtu", "(JI)Z", handle, mtu); }
JNIEXPORT jobjectArray JNICALL Java_com_calvebex_loader_HostBluetooth_nativeGattNext(JNIEnv *e, jclass k, jlong handle, jint timeoutMillis) { return (jobjectArray) callObject(e, HOST, "nativeGattNext", "(JI)[Ljava/lang/Object;", handle, timeoutMillis); }

/* BluetoothBridge -> CoreBluetoothCentral */
#undef HOST
#define HOST "com/calvebex/loader/CoreBluetoothCentral"
JNIEXPORT jboolean JNICALL Java_com_calvebex_loader_BluetoothBridge_nativeAvailable(JNIEnv *e, jclass k) { return (jboolean) callBoolean(e, HOST, "nativeAvailable", "()Z"); }
JNIEXPORT jint JNICALL Java_com_calvebex_loader_BluetoothBridge_nativeState(JNIEnv *e, jclass k) { return (jint) callInt(e, HOST, "nativeState", "()I"); }
JNIEXPORT jint JNICALL Java_com_calvebex_loader_BluetoothBridge_nativeAuthorization(JNIEnv *e, jclass k) { return (jint) callInt(e, HOST, "nativeAuthorization", "()I"); }
JNIEXPORT jboolean JNICALL Java_com_calvebex_loader_BluetoothBridge_nativeTransportReady(JNIEnv *e, jclass k) { return (jboolean) callBoolean(e, HOST, "nativeTransportReady", "()Z"); }
JNIEXPORT jboolean JNICALL Java_com_calvebex_loader_BluetoothBridge_nativeRequestAuthorization(JNIEnv *e, jclass k) { return (jboolean) callBoolean(e, HOST, "nativeRequestAuthorization", "()Z"); }
JNIEXPORT jboolean JNICALL Java_com_calvebex_loader_BluetoothBridge_nativeScan(JNIEnv *e, jclass k, jobjectArray ids) { return (jboolean) callBoolean(e, HOST, "nativeScan", "([Ljava/lang/String;)Z", ids); }
JNIEXPORT void JNICALL Java_com_calvebex_loader_BluetoothBridge_nativeStopScan(JNIEnv *e, jclass k) { callVoid(e, HOST, "nativeStopScan", "()V"); }
JNIEXPORT jboolean JNICALL Java_com_calvebex_loader_BluetoothBridge_nativeConnect(JNIEnv *e, jclass k, jstring identifier, jlong id) { return (jboolean) callBoolean(e, HOST, "nativeConnect", "(Ljava/lang/String;J)Z", identifier, id); }
JNIEXPORT void JNICALL Java_com_calvebex_loader_BluetoothBridge_nativeDisconnect(JNIEnv *e, jclass k, jlong id, jboolean fatalTransport) { callVoid(e, HOST, "nativeDisconnect", "(JZ)V", id, fatalTransport); }
JNIEXPORT jboolean JNICALL Java_com_calvebex_loader_BluetoothBridge_nativeOperation(JNIEnv *e, jclass k, jlong id, jint opcode, jstring service, jstring characteristic, jstring descriptor, jbyteArray value, jint write) { return (jboolean) callBoolean(e, HOST, "nativeOperation", "(JILjava/lang/String;Ljava/lang/String;Ljava/lang/String;[BI)Z", id, opcode, service, characteristic, descriptor, value, write); }

/* BluetoothPeripheralBridge -> CoreBluetoothPeripheral */
#undef HOST
#define HOST "com/calvebex/loader/CoreBluetoothPeripheral"
JNIEXPORT jint JNICALL Java_com_calvebex_loader_BluetoothPeripheralBridge_nativeState(JNIEnv *e, jclass k) { return (jint) callInt(e, HOST, "nativeState", "()I"); }
JNIEXPORT jlong JNICALL Java_com_calvebex_loader_BluetoothPeripheralBridge_nativeOpenServer(JNIEnv *e, jclass k, jobject session) { return (jlong) callLong(e, HOST, "nativeOpenServer", "(Lcom/calvebex/loader/BluetoothPeripheralBridge$Session;)J", session); }
JNIEXPORT void JNICALL Java_com_calvebex_loader_BluetoothPeripheralBridge_nativeCloseServer(JNIEnv *e, jclass k, jlong handle) { callVoid(e, HOST, "nativeCloseServer", "(J)V", handle); }
JNIEXPORT jboolean JNICALL Java_com_calvebex_loader_BluetoothPeripheralBridge_nativeAddService(JNIEnv *e, jclass k, jlong handle, jint serviceId, jstring serviceUuid, jboolean primary, jintArray characteristicIds, jobjectArray characteristicUuids, jintArray properties, jintArray permissions, jobjectArray descriptions) { return (jboolean) callBoolean(e, HOST, "nativeAddService", "(JILjava/lang/String;Z[I[Ljava/lang/String;[I[I[Ljava/lang/String;)Z", handle, serviceId, serviceUuid, primary, characteristicIds, characteristicUuids, properties, permissions, descriptions); }
JNIEXPORT jboolean JNICALL Java_com_calvebex_loader_BluetoothPeripheralBridge_nativeRemoveService(JNIEnv *e, jclass k, jlong handle, jint serviceId) { return (jboolean) callBoolean(e, HOST, "nativeRemoveService", "(JI)Z", handle, serviceId); }
JNIEXPORT void JNICALL Java_com_calvebex_loader_BluetoothPeripheralBridge_nativeClearServices(JNIEnv *e, jclass k, jlong handle) { callVoid(e, HOST, "nativeClearServices", "(J)V", handle); }
JNIEXPORT jboolean JNICALL Java_com_calvebex_loader_BluetoothPeripheralBridge_nativeRespond(JNIEnv *e, jclass k, jlong handle, jstring address, jint requestId, jint status, jint offset, jbyteArray value) { return (jboolean) callBoolean(e, HOST, "nativeRespond", "(JLjava/lang/String;III[B)Z", handle, address, requestId, status, offset, value); }
JNIEXPORT jboolean JNICALL Java_com_calvebex_loader_BluetoothPeripheralBridge_nativeNotify(JNIEnv *e, jclass k, jlong handle, jstring address, jint characteristicId, jbyteArray value) { return (jboolean) callBoolean(e, HOST, "nativeNotify", "(JLjava/lang/String;I[B)Z", handle, address, characteristicId, value); }
JNIEXPORT jlong JNICALL Java_com_calvebex_loader_BluetoothPeripheralBridge_nativeStartAdvertising(JNIEnv *e, jclass k, jobject advertisement, jobjectArray serviceUuids, jboolean includeName, jint durationMillis) { return (jlong) callLong(e, HOST, "nativeStartAdvertising", "(Ljava/lang/Object;[Ljava/lang/String;ZI)J", advertisement, serviceUuids, includeName, durationMillis); }
JNIEXPORT void JNICALL Java_com_calvebex_loader_BluetoothPeripheralBridge_nativeStopAdvertising(JNIEnv *e, jclass k, jlong handle) { callVoid(e, HOST, "nativeStopAdvertising", "(J)V", handle); }

/* LocationBridge -> CoreLocationHost */
#undef HOST
#define HOST "com/calvebex/loader/CoreLocationHost"
JNIEXPORT jboolean JNICALL Java_com_calvebex_loader_LocationBridge_nativeBound(JNIEnv *e, jclass k) { return (jboolean) callBoolean(e, HOST, "nativeBound", "()Z"); }
JNIEXPORT void JNICALL Java_com_calvebex_loader_LocationBridge_nativeSetHelper(JNIEnv *e, jclass k, jstring path) { callVoid(e, HOST, "nativeSetHelper", "(Ljava/lang/String;)V", path); }
JNIEXPORT jboolean JNICALL Java_com_calvebex_loader_LocationBridge_nativeCanPrompt(JNIEnv *e, jclass k) { return (jboolean) callBoolean(e, HOST, "nativeCanPrompt", "()Z"); }
JNIEXPORT jint JNICALL Java_com_calvebex_loader_LocationBridge_nativeAuthStatus(JNIEnv *e, jclass k) { return (jint) callInt(e, HOST, "nativeAuthStatus", "()I"); }
JNIEXPORT jboolean JNICALL Java_com_calvebex_loader_LocationBridge_nativeReducedAccuracy(JNIEnv *e, jclass k) { return (jboolean) callBoolean(e, HOST, "nativeReducedAccuracy", "()Z"); }
JNIEXPORT jboolean JNICALL Java_com_calvebex_loader_LocationBridge_nativeServicesEnabled(JNIEnv *e, jclass k) { return (jboolean) callBoolean(e, HOST, "nativeServicesEnabled", "()Z"); }
JNIEXPORT void JNICALL Java_com_calvebex_loader_LocationBridge_nativeRequestAuth(JNIEnv *e, jclass k) { callVoid(e, HOST, "nativeRequestAuth", "()V"); }
JNIEXPORT void JNICALL Java_com_calvebex_loader_LocationBridge_nativeStart(JNIEnv *e, jclass k, jboolean fine) { callVoid(e, HOST, "nativeStart", "(Z)V", fine); }
JNIEXPORT void JNICALL Java_com_calvebex_loader_LocationBridge_nativeStop(JNIEnv *e, jclass k) { callVoid(e, HOST, "nativeStop", "()V"); }
JNIEXPORT jstring JNICALL Java_com_calvebex_loader_LocationBridge_nativeHostSettingsUrl(JNIEnv *e, jclass k) { return (jstring) callObject(e, HOST, "nativeHostSettingsUrl", "()Ljava/lang/String;"); }
JNIEXPORT jdoubleArray JNICALL Java_com_calvebex_loader_LocationBridge_nativeCachedFix(JNIEnv *e, jclass k) { return (jdoubleArray) callObject(e, HOST, "nativeCachedFix", "()[D"); }
