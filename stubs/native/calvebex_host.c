/* Stand-in for the host's native library (macOS/Windows): the JNI natives of
 * DocumentPickerHandler (file panels), HostBrowserTab (browser tab window), HostProxy
 * (JDK system proxy selector), UserVerificationBridge (LocalAuthentication), HostIcu
 * (libicucore), HostNotifications (the notification tray, HostTray) and HostRadios' Wi-Fi (CoreWLAN). Each native hands on to a static Java method of the same name and
 * signature on the stand-in class in stubs/ (FilePanels, BrowserTabWindow, SystemProxies,
 * LocalAuthentication, LibIcuCore, CoreWlan), which does the plain work.
 * Built by the pom (antrun, gcc) to target/native/libcalvebexhost.so; loaded by HostNativeStubs. */
#include "forward.h"

#define S "Ljava/lang/String;"
#define N(cls, name) JNIEXPORT JNICALL Java_com_calvebex_##cls##_##name

/* DocumentPickerHandler -> FilePanels */
#define PANELS "com/calvebex/loader/FilePanels"
jboolean N(loader_DocumentPickerHandler, nativePick)(JNIEnv *e, jclass k, jboolean create, jboolean multiple,
        jobjectArray mimes, jstring name, jlong token) {
    return callBoolean(e, PANELS, "nativePick", "(ZZ[" S S "J)Z", create, multiple, mimes, name, token); }
jboolean N(loader_DocumentPickerHandler, nativePickEx)(JNIEnv *e, jclass k, jint mode, jboolean multiple,
        jobjectArray mimes, jstring name, jstring dir, jlong token) {
    return callBoolean(e, PANELS, "nativePickEx", "(IZ[" S S S "J)Z", mode, multiple, mimes, name, dir, token); }

/* HostBrowserTab -> BrowserTabWindow */
#define TABS "com/calvebex/loader/BrowserTabWindow"
jboolean N(loader_HostBrowserTab, nativeAvailable)(JNIEnv *e, jclass k) {
    return callBoolean(e, TABS, "nativeAvailable", "()Z"); }
jint N(loader_HostBrowserTab, nativeOpen)(JNIEnv *e, jclass k, jstring url, jstring dir, jboolean claimed) {
    return callInt(e, TABS, "nativeOpen", "(" S S "Z)I", url, dir, claimed); }

/* HostProxy -> SystemProxies */
#define PROXY "com/calvebex/loader/SystemProxies"
jboolean N(loader_HostProxy, nativeUsesSystemProxies)(JNIEnv *e, jclass k, jobject sel) {
    return callBoolean(e, PROXY, "nativeUsesSystemProxies", "(Ljava/net/ProxySelector;)Z", sel); }
jobject N(loader_HostProxy, nativeSystemProxies)(JNIEnv *e, jclass k, jobject sel, jstring scheme, jstring host) {
    return callObject(e, PROXY, "nativeSystemProxies", "(Ljava/net/ProxySelector;" S S ")[Ljava/net/Proxy;", sel, scheme, host); }
jstring N(loader_HostProxy, nativeStartupProperty)(JNIEnv *e, jclass k, jstring key) {
    return callObject(e, PROXY, "nativeStartupProperty", "(" S ")" S, key); }

/* UserVerificationBridge -> LocalAuthentication */
#define AUTH "com/calvebex/loader/LocalAuthentication"
#define UVB(name) N(loader_UserVerificationBridge, name)
jint UVB(nativeCanAuthenticate)(JNIEnv *e, jclass k, jint a) {
    return callInt(e, AUTH, "nativeCanAuthenticate", "(I)I", a); }
jlong UVB(nativeLastAuthenticationTime)(JNIEnv *e, jclass k, jint a) {
    return callLong(e, AUTH, "nativeLastAuthenticationTime", "(I)J", a); }
void UVB(nativeBeginKeyOperation)(JNIEnv *e, jclass k, jobject c) {
    callVoid(e, AUTH, "nativeBeginKeyOperation", "(Ljava/lang/Object;)V", c); }
jboolean UVB(nativeConsumeAuthorization)(JNIEnv *e, jclass k, jobject c, jboolean u, jint t, jint a) {
    return callBoolean(e, AUTH, "nativeConsumeAuthorization", "(Ljava/lang/Object;ZII)Z", c, u, t, a); }
jboolean UVB(nativeBound)(JNIEnv *e, jclass k) {
    return callBoolean(e, AUTH, "nativeBound", "()Z"); }
jboolean UVB(nativeBegin)(JNIEnv *e, jclass k, jlong id, jint a, jstring title, jobject c, jstring probe) {
    return callBoolean(e, AUTH, "nativeBegin", "(JI" S "Ljava/lang/Object;" S ")Z", id, a, title, c, probe); }
void UVB(nativeCancel)(JNIEnv *e, jclass k, jlong id) {
    callVoid(e, AUTH, "nativeCancel", "(J)V", id); }
jintArray UVB(nativeTakeResult)(JNIEnv *e, jclass k, jlong id) {
    return callObject(e, AUTH, "nativeTakeResult", "(J)[I", id); }

/* HostIcu -> LibIcuCore */
#define ICU "com/calvebex/icu/LibIcuCore"
#define HI(name) N(icu_HostIcu, name)
jstring HI(nativeFormatDouble)(JNIEnv *e, jclass k, jstring sk, jstring loc, jdouble v) {
    return callObject(e, ICU, "nativeFormatDouble", "(" S S "D)" S, sk, loc, v); }
jstring HI(nativeFormatDecimal)(JNIEnv *e, jclass k, jstring sk, jstring loc, jstring v) {
    return callObject(e, ICU, "nativeFormatDecimal", "(" S S S ")" S, sk, loc, v); }
jint HI(nativeMeasurementSystem)(JNIEnv *e, jclass k, jstring loc) {
    return callInt(e, ICU, "nativeMeasurementSystem", "(" S ")I", loc); }
jintArray HI(nativePaperSize)(JNIEnv *e, jclass k, jstring region) {
    return callObject(e, ICU, "nativePaperSize", "(" S ")[I", region); }
jintArray HI(nativeCldrVersion)(JNIEnv *e, jclass k) {
    return callObject(e, ICU, "nativeCldrVersion", "()[I"); }
jstring HI(nativeDelimiter)(JNIEnv *e, jclass k, jstring loc, jboolean q, jint start) {
    return callObject(e, ICU, "nativeDelimiter", "(" S "ZI)" S, loc, q, start); }
jobjectArray HI(nativeExemplarSet)(JNIEnv *e, jclass k, jstring loc, jboolean p, jint es, jint opt) {
    return callObject(e, ICU, "nativeExemplarSet", "(" S "ZII)[Ljava/lang/Object;", loc, p, es, opt); }
jstring HI(nativeLocaleDisplayPattern)(JNIEnv *e, jclass k, jstring loc) {
    return callObject(e, ICU, "nativeLocaleDisplayPattern", "(" S ")" S, loc); }
jstring HI(nativeLocaleSeparator)(JNIEnv *e, jclass k, jstring loc) {
    return callObject(e, ICU, "nativeLocaleSeparator", "(" S ")" S, loc); }

/* HostNotifications -> HostTray */
#define TRAY "com/calvebex/loader/HostTray"
#define HN(name) N(loader_HostNotifications, name)
jboolean HN(nativeInit)(JNIEnv *e, jclass k) {
    return callBoolean(e, TRAY, "nativeInit", "()Z"); }
jboolean HN(nativePost)(JNIEnv *e, jclass k, jstring key, jstring title, jstring msg, jstring sub, jbyteArray icon,
        jint max, jint progress, jboolean indeterminate, jboolean critical) {
    return callBoolean(e, TRAY, "nativePost", "(" S S S S "[BIIZZ)Z", key, title, msg, sub, icon, max, progress,
            indeterminate, critical); }
void HN(nativeCancel)(JNIEnv *e, jclass k, jstring key) {
    callVoid(e, TRAY, "nativeCancel", "(" S ")V", key); }
void HN(nativeCancelAll)(JNIEnv *e, jclass k) {
    callVoid(e, TRAY, "nativeCancelAll", "()V"); }

/* HostRadios (Wi-Fi) -> CoreWlan */
#define WLAN "com/calvebex/loader/CoreWlan"
#define HR(name) N(loader_HostRadios, name)
jint HR(nativeWifiState)(JNIEnv *e, jclass k) {
    return callInt(e, WLAN, "nativeWifiState", "()I"); }
jobjectArray HR(nativeWifiConnection)(JNIEnv *e, jclass k) {
    return callObject(e, WLAN, "nativeWifiConnection", "()[" S); }
jobjectArray HR(nativeWifiScanResults)(JNIEnv *e, jclass k) {
    return callObject(e, WLAN, "nativeWifiScanResults", "()[" S); }
jboolean HR(nativeWifiStartScan)(JNIEnv *e, jclass k) {
    return callBoolean(e, WLAN, "nativeWifiStartScan", "()Z"); }
jintArray HR(nativeWifiDhcp)(JNIEnv *e, jclass k) {
    return callObject(e, WLAN, "nativeWifiDhcp", "()[I"); }
