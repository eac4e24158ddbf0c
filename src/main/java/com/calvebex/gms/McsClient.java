/*
 * Keeps one long-lived TLS connection to the MCS push endpoint on a daemon thread and hands
 * incoming data messages to a replaceable dispatcher. start() creates the singleton and its
 * thread, which runs loop(). Each pass of loop() calls connectAndRun(), which opens a socket on
 * port 5228 or 443, sends the version byte and a login frame, then reads tagged, length-prefixed
 * frames and routes each one through handle(). Read timeouts let maybeHeartbeat() send pings and
 * detect a dead link, and any exception ends the connection, after which loop() reconnects with a
 * growing, jittered backoff. All writes go through writeLock and the shared out field, which
 * closeSocket() sets to null so writes made while disconnected are dropped.
 */
package com.calvebex.gms;

import android.app.Application;
import android.app.ActivityThread;
import android.os.Build;

import com.calvebex.loader.HostProxy;
import com.calvebex.loader.NativeLog;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.net.ssl.SNIHostName;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

/** Holds one socket to mtalk.google.com (port 5228, else 443) and receives C2DM pushes. */
public final class McsClient {
    private static final String HOST = "mtalk.google.com";
    /**
     * Tried in this order by openSocket(), so 443 is used only when 5228 fails to connect or
     * complete the handshake.
     */
    private static final int[] PORTS = {5228, 443};
    /**
     * Written raw ahead of the login frame in both connectAndRun() and testLogin().
     */
    private static final int VERSION_BYTE = 41;

    // Optional SOCKS proxy taken from WINAPK_PROXY (socks5://host:port); without
    // a usable value the connection goes through HostProxy directly.
    private static final Proxy RUNTIME_PROXY = runtimeProxy();

    private static Proxy runtimeProxy() {
        String raw = System.getenv("WINAPK_PROXY");
        if (raw == null || raw.isBlank()) return Proxy.NO_PROXY;
        try {
            URI u = new URI(raw.trim());
            // A value with no scheme yields the empty string, which matches neither accepted
            // scheme.
            String scheme = u.getScheme() == null ? "" : u.getScheme().toLowerCase(Locale.ROOT);
            if ((scheme.equals("socks5") || scheme.equals("socks")) && u.getHost() != null && u.getPort() > 0) {
                log("using WINAPK_PROXY " + u.getHost() + ":" + u.getPort());
                // An unresolved address leaves the host-name lookup to the proxy rather than to
                // this process.
                return new Proxy(Proxy.Type.SOCKS,
                        InetSocketAddress.createUnresolved(u.getHost(), u.getPort()));
            } else {
                log("WINAPK_PROXY ignored, expected socks5://host:port: " + raw);
            }
        } catch (Exception t) {
            // A malformed URI lands here, and the client still starts without a proxy.
            log("WINAPK_PROXY ignored (" + t + "): " + raw);
        }
        return Proxy.NO_PROXY;
    }

    /** MCS frame tags. */
    private static final int TAG_HEARTBEAT_PING = 0;
    private static final int TAG_HEARTBEAT_ACK = 1;
    private static final int TAG_LOGIN_REQUEST = 2;
    private static final int TAG_LOGIN_RESPONSE = 3;
    private static final int TAG_CLOSE = 4;
    private static final int TAG_IQ = 7;
    private static final int TAG_DATA = 8;

    /**
     * Bounds the TCP connect and the TLS handshake, and later the single login-response read in
     * testLogin().
     */
    private static final int CONNECT_TIMEOUT_MS = 15_000;
    private static final int READ_TICK_MS = 30_000;          // wakes the read so we can heartbeat
    private static final long HEARTBEAT_MS = 300_000;        // default if the login response doesn't set one
    private static final long ACK_DEADLINE_MS = 90_000;      // no ack within this -> dead

    /**
     * Called on the MCS reader thread once for each data message whose category matches this
     * package; data is the insertion-ordered extras map built by handleData().
     */
    public interface Dispatcher {
        void deliver(String category, Map<String, String> data);
    }

    // Receives every push addressed to this package; the default only logs and drops it.
    private static volatile Dispatcher sDispatcher = (category, data) ->
            log("push for " + category + " (" + data.size() + " keys) -- no dispatcher set, dropped");

    /** Replaces the dispatcher; null is ignored. */
    public static void setDispatcher(Dispatcher d) {
        // The volatile write lets the reader thread see the new dispatcher on its next push
        // without locking.
        if (d != null) sDispatcher = d;
    }

    // ---------------------------------------------------------------- lifecycle

    private static final Object LOCK = new Object();
    /**
     * Created lazily by start() and then reused, so a stop followed by a start restarts the same
     * instance with its unacked list, backoff and heartbeat interval intact.
     */
    private static McsClient sInstance;

    /**
     * Only the false-to-true transition in startInternal() spawns a reader thread, so at most one
     * runs at a time.
     */
    private final AtomicBoolean running = new AtomicBoolean(false);
    /**
     * Set by stopInternal(). Both the read loop and the reconnect loop check it together with
     * running.
     */
    private volatile boolean closing = false;
    private volatile Thread thread;
    /**
     * Written by the reader thread and closed from whatever thread calls stop().
     */
    private volatile SSLSocket socket;
    /**
     * Null whenever no connection is up. writeLocked() and sendStreamAck() test it to drop frames
     * while disconnected.
     */
    private volatile OutputStream out;
    private final Object writeLock = new Object();
    /**
     * Reset under writeLock on each connect, and acks report this cumulative count. For example,
     * after 5 frames a stream ack sends 5.
     */
    private volatile long inboundCount = 0;     // frames received on this connection (for acks)
    /**
     * Highest count already reported by a stream ack. Pings, heartbeat acks and stream acks
     * include the count only while inboundCount is greater than this value.
     */
    private volatile long lastAckedStreamId = 0;
    private volatile long lastPingSentMs = 0;
    private volatile long lastAckRecvMs = 0;
    // Message ids we still owe an ack for. Sent as field 10 of every login
    // request and cleared once a login response arrives.
    private final List<String> unacked = new ArrayList<>();
    /**
     * Replaced by the server's value from a login response when that value is at least 30 s,
     * otherwise 5 minutes. It is not reset between connections.
     */
    private long heartbeatMs = HEARTBEAT_MS;

    private McsClient() {}

    /**
     * A second call while the client is running finds running already true and does nothing.
     */
    public static void start() {
        synchronized (LOCK) {
            if (sInstance == null) sInstance = new McsClient();
            sInstance.startInternal();
        }
    }

    /**
     * Sets the stop flags and closes the socket so a blocked read fails at once. It does not wait
     * for the thread to end.
     */
    public static void stop() {
        synchronized (LOCK) { if (sInstance != null) sInstance.stopInternal(); }
    }

    /** Acknowledge a push by message id: it is queued for the next login and a
     * stream ack is sent right away. Safe to call with the MCS link down. */
    public static void ackMessage(String id) {
        // Ignored before start() has ever run, because there is no instance to queue on.
        synchronized (LOCK) {
            if (sInstance != null && id != null) sInstance.queueAck(id);
        }
    }

    /**
     * Duplicate ids are stored once. buildLoginRequest() reads the list on every connect, and only
     * a login response clears it, so ids acked while offline still reach the server with the next
     * login.
     */
    private void queueAck(String id) {
        synchronized (unacked) {
            if (!unacked.contains(id)) unacked.add(id);
        }
        // Ack promptly rather than waiting for the next data message to piggyback on.
        try { sendStreamAck(); } catch (Throwable e) { /* link down */ }
    }

    /**
     * closing is reset because an earlier stop() left it true, and the thread is a daemon so it
     * never keeps the process alive.
     */
    private void startInternal() {
        if (!running.compareAndSet(false, true)) return;
        closing = false;
        Thread prev = thread;
        thread = new Thread(() -> { awaitExit(prev); loop(); }, "calvebex-mcs");
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * The flags are set before the socket closes, so when the blocked read fails the loop sees
     * them and exits instead of reconnecting.
     */
    private void stopInternal() {
        closing = true;
        running.set(false);
        if (thread != null) thread.interrupt();
        closeSocket();
    }

    private static void awaitExit(Thread t) {
        if (t == null) return;
        boolean interrupted = false;
        while (t.isAlive()) {
            try { t.join(); } catch (InterruptedException e) { interrupted = true; }
        }
        if (interrupted) Thread.currentThread().interrupt();
    }

    // ---------------------------------------------------------------- the loop

    private long backoffMs = 0;
    // How long a connection must hold to count as healthy and reset the backoff.
    private static final long SUSTAINED_MS = 10_000;
    /**
     * Stays zero until the server's version byte arrives, so a connection that fails during TLS or
     * login counts as held for 0 s.
     */
    private volatile long connectedSinceMs = 0;

    /**
     * Each pass is one connection attempt. A connection that stayed up at least 10 s resets the
     * backoff, so the next wait starts again at 5 s, while quick failures keep climbing the
     * schedule.
     */
    private void loop() {
        while (running.get() && !closing && thread == Thread.currentThread()) {
            connectedSinceMs = 0;
            try {
                connectAndRun();
            } catch (Throwable t) {
                log("connection ended: " + t);
            }
            // Runs after both normal and exceptional exits, so out is null during the sleep and
            // queued acks are not written to a dead stream.
            closeSocket();
            // Checked before sleeping so a stop() does not wait out a backoff of several minutes.
            if (!running.get() || closing || thread != Thread.currentThread()) break;

            long held = connectedSinceMs == 0 ? 0
                    : System.currentTimeMillis() - connectedSinceMs;
            // Example: a connection held for 12 s resets backoffMs to 0, so nextBackoff() returns
            // 5 s plus jitter.
            if (held >= SUSTAINED_MS) backoffMs = 0;
            long wait = nextBackoff();
            log("reconnecting in " + (wait / 1000) + "s (last connection held " + (held / 1000) + "s)");
            sleep(wait);
        }
        closeSocket();
    }

    /** 5s, growing in steps to about 10 min. Jittered so two devices do not sync. */
    private long nextBackoff() {
        // The sequence is 5, 15, 25, 35, 45, 55 and 65 s, then 60 s more each time up to 605 s,
        // where it stops growing. Jitter adds 0 to 33 percent, so 65 s becomes somewhere between
        // 65 and about 86 s.
        if (backoffMs == 0) backoffMs = 5_000;
        else if (backoffMs < 60_000) backoffMs += 10_000;
        else if (backoffMs < 600_000) backoffMs += 60_000;
        long jitter = (long) (backoffMs * 0.33 * Math.random());
        return backoffMs + jitter;
    }

    /**
     * Returns normally only when running, closing or a newer thread ends the read loop. Every failure, from
     * missing check-in credentials to a server Close, reaches loop() as an exception.
     */
    private void connectAndRun() throws IOException {
        long androidId = CheckinClient.ensureAndroidId();
        long token = GmsStore.securityToken();
        // A zero value means no check-in credentials exist yet. Throwing here sends loop() into
        // backoff without opening a socket.
        if (androidId == 0 || token == 0) throw new IOException("not checked in");

        SSLSocket s = openSocket();
        socket = s;
        InputStream in = s.getInputStream();

        // Holding the write lock while out is set and the login is written stops a concurrent ack
        // from slipping a frame in ahead of the version byte and login.
        synchronized (writeLock) {
            // Per-connection counters.
            inboundCount = 0;
            lastAckedStreamId = 0;
            out = s.getOutputStream();
            out.write(VERSION_BYTE);
            writeFrame(TAG_LOGIN_REQUEST, buildLoginRequest(androidId, token));
            out.flush();
        }
        log("connected to " + this.socket.getInetAddress() + ", login sent");

        // The server's first byte is its version and carries no frame data.
        int version = in.read();
        // -1 means end of stream. Any real byte is accepted without checking its value.
        if (version < 0) throw new IOException("server closed before version byte");

        // The connection counts as up once the server has answered.
        lastPingSentMs = System.currentTimeMillis();
        // Stamping now as the last ping and last ack gives the first heartbeat a full interval
        // before it is due, and stops maybeHeartbeat() from declaring the link dead at once.
        lastAckRecvMs = System.currentTimeMillis();
        connectedSinceMs = System.currentTimeMillis();

        // A read timeout while waiting for a tag gives the loop a chance to heartbeat.
        while (running.get() && !closing && thread == Thread.currentThread()) {
            Integer tag = readTagWithDeadline(in);
            if (tag == null) {
                // Deadline expired with no frame -- heartbeat and keep waiting.
                maybeHeartbeat();
                continue;
            }
            // A frame is a tag, a varint length and a body. The body is read in full before
            // dispatch, and a length over 32 MiB aborts the connection.
            byte[] body = readN(in, (int) readVarint(in));
            // Counted before handle(), so an ack sent while a data message is handled already
            // includes that frame.
            inboundCount++;
            handle(tag, body);
        }
    }

    // Tries each port in turn and returns the first socket that completes the TLS handshake.
    private SSLSocket openSocket() throws IOException {
        // Each failure overwrites this variable, so the exception thrown is the one from the last
        // port tried.
        IOException firstFailure = null;
        // The setting calvebex.gms.mcs / CALVEBEX_MCS_ADDR ("host:port") replaces the address
        // connected to; the TLS name stays HOST.
        String addr = GmsHttp.setting("calvebex.gms.mcs", "CALVEBEX_MCS_ADDR");
        String connectHost = addr == null ? HOST : addr.substring(0, addr.lastIndexOf(':'));
        int[] ports = addr == null ? PORTS : new int[] {Integer.parseInt(addr.substring(addr.lastIndexOf(':') + 1))};
        for (int port : ports) {
            Socket raw = null;
            boolean ok = false;
            try {
                // The SOCKS path hands the unresolved host to the proxy; otherwise
                // HostProxy.connect supplies the connected socket.
                if (RUNTIME_PROXY != Proxy.NO_PROXY) {
                    raw = new Socket(RUNTIME_PROXY);
                    raw.connect(InetSocketAddress.createUnresolved(connectHost, port),
                            CONNECT_TIMEOUT_MS);
                } else {
                    raw = HostProxy.connect(connectHost, port, CONNECT_TIMEOUT_MS);
                }
                // Keep-alive and no-delay are set on the plain socket before TLS wraps it. The
                // autoClose argument of true means closing the SSL socket also closes this one.
                raw.setKeepAlive(true);
                raw.setTcpNoDelay(true);
                SSLSocket s = (SSLSocket) factory().createSocket(
                        raw, HOST, port, true);
                // Send SNI and verify the certificate against the host name.
                SSLParameters sp = s.getSSLParameters();
                sp.setEndpointIdentificationAlgorithm("HTTPS");
                sp.setServerNames(List.of(new SNIHostName(HOST)));
                s.setSSLParameters(sp);
                // The handshake is bounded by the 15 s connect timeout. Afterwards the 30 s read
                // tick takes over and drives the heartbeats.
                s.setSoTimeout(CONNECT_TIMEOUT_MS);
                s.startHandshake();
                s.setSoTimeout(READ_TICK_MS);
                // ok makes the finally block close the plain socket only on failure, because a
                // returned socket belongs to the caller.
                ok = true;
                return s;
            } catch (IOException t) {
                firstFailure = t;
                log("port " + port + " failed: " + t);
            } finally {
                if (!ok && raw != null) { try { raw.close(); } catch (IOException ignored) {} }
            }
        }
        throw firstFailure != null ? firstFailure : new IOException("no MCS port answered");
    }

    // Built once from the system default trust store.
    private static volatile SSLSocketFactory sFactory;
    /**
     * Not synchronized, so concurrent first calls can each build a factory; the volatile field
     * keeps whichever was written last.
     */
    private static SSLSocketFactory factory() throws IOException {
        if (sFactory != null) return sFactory;
        try {
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(
                    TrustManagerFactory.getDefaultAlgorithm());
            // A null KeyStore makes the factory use the platform's default trusted certificate
            // authorities.
            tmf.init((KeyStore) null);
            SSLContext ctx = SSLContext.getInstance("TLS");
            ctx.init(null, tmf.getTrustManagers(), null);
            sFactory = ctx.getSocketFactory();
            return sFactory;
        } catch (Exception e) {
            // Setup failures are wrapped as IOException, so openSocket() logs them like a network
            // failure on that port and tries the next one.
            throw new IOException("could not build the TLS context: " + e);
        }
    }

    // ------------------------------------------------------------- frame dispatch

    private void handle(int tag, byte[] body) throws IOException {
        // Any exception thrown here, including a rejected login or a Close frame, ends the
        // connection and leads to a reconnect.
        switch (tag) {
            // A server ping is answered at once with an ack that echoes its timestamp.
            case TAG_HEARTBEAT_PING -> sendHeartbeatAck(body);
            // Only this assignment clears the dead-link condition in maybeHeartbeat().
            case TAG_HEARTBEAT_ACK -> lastAckRecvMs = System.currentTimeMillis();
            case TAG_LOGIN_RESPONSE -> {
                // A present field 3 is the login error, with its code in field 1 and its text in
                // field 2.
                byte[] error = Protobuf.path(body, 3);
                if (error != null) {
                    int code = (int) Protobuf.scalar(error, 1, -1);
                    String msg = Protobuf.pathString(error, 2);
                    throw new IOException("login rejected: code=" + code
                            + " " + msg + " (checkin creds may be stale)");
                }
                byte[] settings = Protobuf.path(body, 7);
                if (settings != null) {
                    long hb = Protobuf.scalar(settings, 3, 0);
                    // Values under 30 s are ignored. For example, 10000 keeps the current
                    // interval, while 600000 sets a 10-minute ping.
                    if (hb >= 30_000) heartbeatMs = hb;
                }
                // The login carried the pending ids, so the list can be dropped.
                synchronized (unacked) { unacked.clear(); }
                log("LOGGED IN (heartbeat " + (heartbeatMs / 1000) + "s)");
            }
            case TAG_CLOSE -> throw new IOException("server sent Close");
            case TAG_DATA -> handleData(body);
            case TAG_IQ -> {
                // Nothing to do; the frame already counted toward inboundCount.
            }
            default -> log("unknown tag " + tag + " (" + body.length + " bytes), skipped");
        }
    }

    /**
     * Builds the extras from fixed fields first, then copies every field-7 key/value pair, and
     * delivers only when the category matches this app's package. Parse errors are logged and
     * swallowed, so one bad message does not drop the connection.
     */
    private void handleData(byte[] body) {
        String category = null;
        try {
            Map<String, String> extras = new LinkedHashMap<>();
            String from = Protobuf.pathString(body, 3);
            category = Protobuf.pathString(body, 5);
            String messageId = Protobuf.pathString(body, 9);
            String stringId = Protobuf.pathString(body, 2);
            String collapseKey = Protobuf.pathString(body, 6);
            if (from != null) extras.put("from", from);
            // C2DM clients receive the push id as google.message_id.
            extras.put("google.message_id", messageId != null ? messageId : stringId);
            if (collapseKey != null) extras.put("collapse_key", collapseKey);
            long sent = Protobuf.scalar(body, 18, 0);
            // Field 18 is multiplied by 1000, so a value of 1700 is stored as "1700000".
            if (sent != 0) extras.put("google.sent_time", Long.toString(sent * 1000));
            long ttl = Protobuf.scalar(body, 17, 0);
            if (ttl != 0) extras.put("google.ttl", Long.toString(ttl));

            // Field 7 entries are key/value pairs of the push payload.
            Protobuf.Reader r = new Protobuf.Reader(body);
            int t;
            while ((t = r.readTag()) != -1) {
                if (Protobuf.Reader.fieldOf(t) == 7 && Protobuf.Reader.wireOf(t) == 2) {
                    byte[] kv = r.bytes();
                    String k = Protobuf.pathString(kv, 1);
                    String v = Protobuf.pathString(kv, 2);
                    // A payload key named from is skipped so it cannot replace field 3. Other
                    // payload keys overwrite the fixed entries above, for example a pair named
                    // collapse_key.
                    if (k != null && v != null && !"from".equals(k)) extras.put(k, v);
                } else {
                    // Every other field is skipped by its wire type, so the scan continues to the
                    // end of the body.
                    r.skip(Protobuf.Reader.wireOf(t));
                }
            }

            // Without a category there is no target, so nothing is queued for ack or delivered.
            if (category == null) {
                log("data message with no category, dropped");
                return;
            }
            {
                String ourPkg = null;
                try {
                    // If no application instance is available, ourPkg stays null and every
                    // category is accepted.
                    Application a = ActivityThread.currentApplication();
                    if (a != null) ourPkg = a.getPackageName();
                } catch (Throwable ignored) { /* not in the framework */ }
                if (ourPkg != null && !ourPkg.equals(category)) {
                    log("push for " + category + " is not ours (" + ourPkg
                            + "), not dispatching -- NOTE the cumulative stream ack still consumes it, see the comment above");
                    return;
                }
            }
            // Queue the id so an ack goes out right away.
            if (messageId != null) queueAck(messageId);
            log("push for " + category + " id=" + extras.get("google.message_id"));
            // Runs on the reader thread, so a slow dispatcher holds up reading and heartbeats; its
            // exceptions are caught below.
            sDispatcher.deliver(category, extras);
        } catch (Throwable t) {
            log("could not parse a data message: " + t);
        }
    }

    // ------------------------------------------------------------ login request

    private byte[] buildLoginRequest(long androidId, long token) {
        // The android id goes out in decimal in fields 3 and 4, and as lowercase hex after
        // "android-" in field 6, so 255 gives "255" and "android-ff". Field 5 carries the security
        // token in decimal.
        String id = Long.toString(androidId);
        Protobuf.Writer w = Protobuf.writer()
                .string(1, "android-" + sdkInt())
                .string(2, "mcs.android.com")
                .string(3, id)
                .string(4, id)
                .string(5, Long.toString(token))
                .string(6, "android-" + Long.toHexString(androidId))
                .message(8, Protobuf.writer().string(1, "new_vc").string(2, "1"))
                .bool(12, false)
                .bool(14, true)
                .int32(16, 2)
                .int32(17, 1);
        // Ids still owed an ack.
        synchronized (unacked) {
            // Each pending id becomes its own field 10, in queue order. The lock matches the one
            // queueAck() takes on other threads.
            for (String msgId : unacked) w.string(10, msgId);
        }
        return w.toByteArray();
    }

    // --------------------------------------------------------------- heartbeats

    private void sendHeartbeatPing() throws IOException {
        Protobuf.Writer w = Protobuf.writer();
        // last_stream_id_received rides the ping's field 2, and ONLY when
        // something arrived after the last ack.
        if (inboundCount > lastAckedStreamId) w.int32(2, (int) inboundCount);
        writeLocked(TAG_HEARTBEAT_PING, w.toByteArray());
        // The dead-link check in maybeHeartbeat() counts from this time.
        lastPingSentMs = System.currentTimeMillis();
    }

    /**
     * Reports the received count when new frames have arrived but does not advance
     * lastAckedStreamId, so a later stream ack repeats the same count.
     */
    private void sendHeartbeatAck(byte[] ping) throws IOException {
        // Echo the server's timestamp (field 3) when it sent one.
        long serverTs = Protobuf.scalar(ping, 3, 0);
        Protobuf.Writer w = Protobuf.writer();
        if (inboundCount > lastAckedStreamId) w.int32(2, (int) inboundCount);
        if (serverTs != 0) w.int64(3, serverTs);
        writeLocked(TAG_HEARTBEAT_ACK, w.toByteArray());
    }

    /**
     * Acks everything received so far with an IQ frame carrying the received
     * count as last_stream_id_received (field 10).
     */
    private void sendStreamAck() throws IOException {
        // Nothing is sent while disconnected, but queued ids still reach the server in the next
        // login request.
        if (out == null) return;

        Protobuf.Writer serverId = Protobuf.writer()
                .int32(1, 13)
                .bytes(2, new byte[0]);
        Protobuf.Writer meta = Protobuf.writer()
                .int32(2, 1)
                .string(3, "")
                .message(7, serverId)
                .int32(12, 0);
        // Sends only when frames have arrived since the last reported count. For example,
        // inboundCount 7 with lastAckedStreamId 5 sends 7, and an immediate second call sends
        // nothing.
        if (this.inboundCount <= lastAckedStreamId) return;
        long received = this.inboundCount;
        meta.int32(10, (int) received);   // last_stream_id_received
        // lastAckedStreamId advances only when the frame was actually written.
        if (writeLocked(TAG_IQ, meta.toByteArray())) {
            lastAckedStreamId = received;
        }
    }

    /**
     * Called only when a read times out, which happens after about 30 s without a frame, so a ping
     * can go out up to one tick late. With the default 300 s interval, the link is declared dead
     * once more than 390 s pass without an ack while a ping is outstanding.
     */
    private void maybeHeartbeat() throws IOException {
        long now = System.currentTimeMillis();
        // A ping is in flight and no ack has come back in time -> the connection
        // is dead. Not merely "ack is older than one interval": a ping legitimately
        // sits unacked for up to a whole interval before the next one goes out.
        if (now - lastAckRecvMs > heartbeatMs + ACK_DEADLINE_MS
                && lastPingSentMs > lastAckRecvMs) {
            throw new IOException("heartbeat ack overdue -- link is dead");
        }
        if (now - lastPingSentMs >= heartbeatMs) sendHeartbeatPing();
    }

    // --------------------------------------------------------------- wire layer

    /** Returns false if the socket is already gone -- the caller's frame was
     *  dropped, so it must not treat itself as sent. */
    private boolean writeLocked(int tag, byte[] body) throws IOException {
        // Writes whole frames one at a time for the reader thread and for ackMessage() callers, so
        // tag, length and body from different frames never interleave.
        synchronized (writeLock) {
            if (out == null) return false;
            writeFrame(tag, body);
            out.flush();
            return true;
        }
    }

    /** Writes {tag}{varint length}{body}. The version byte is sent once per
     *  connection, not per frame. Call with writeLock held. */
    private void writeFrame(int tag, byte[] body) throws IOException {
        // The tag goes out as one byte and the body length as an unsigned varint.
        out.write(tag);
        writeVarint(out, body.length);
        out.write(body);
    }

    /** Null means the deadline expired with nothing seen -- which is fine, the
     *  loop heartbeats and reads again. Everything else throws. */
    private Integer readTagWithDeadline(InputStream in) throws IOException {
        try {
            // Only the wait for a tag tolerates a timeout. A timeout inside readVarint or readN is
            // an IOException that ends the connection.
            int t = in.read();
            if (t < 0) throw new IOException("stream closed");
            return t & 0xFF;
        } catch (SocketTimeoutException e) {
            return null;
        }
    }

    private static long readVarint(InputStream in) throws IOException {
        // Base-128, least significant group first: the low 7 bits of each byte fill the next slot,
        // and a clear high bit ends the number. For example, bytes 0xAC 0x02 give 44 + 2*128 =
        // 300. More than ten bytes throws.
        long result = 0;
        for (int shift = 0; shift < 64; shift += 7) {
            int b = in.read();
            if (b < 0) throw new IOException("stream closed mid-varint");
            result |= (long) (b & 0x7F) << shift;
            if ((b & 0x80) == 0) return result;
        }
        throw new IOException("varint too long");
    }

    private static void writeVarint(OutputStream out, int value) throws IOException {
        // Masking treats the int as unsigned, so a negative value is written as five bytes.
        long v = value & 0xFFFFFFFFL;
        while ((v & ~0x7FL) != 0) {
            out.write((int) ((v & 0x7F) | 0x80));
            v >>>= 7;
        }
        out.write((int) v);
    }

    /** Frames longer than 32 MiB are refused. */
    private static byte[] readN(InputStream in, int n) throws IOException {
        // Also rejects negative lengths, which the caller's int cast of a large varint can
        // produce.
        if (n < 0 || n > 32 * 1024 * 1024) throw new IOException("absurd frame length " + n);
        byte[] b = new byte[n];
        int off = 0;
        // read may return fewer bytes than requested, so the loop continues until the body is
        // complete.
        while (off < n) {
            int r = in.read(b, off, n - off);
            if (r < 0) throw new IOException("stream closed mid-frame");
            off += r;
        }
        return b;
    }

    // -------------------------------------------------------------- plumbing

    private void closeSocket() {
        // Close errors are ignored and the fields cleared in any case, so the method can run
        // twice, as loop() does on its way out. out is cleared under writeLock so a frame already
        // being written finishes first.
        try { if (socket != null) socket.close(); } catch (Throwable ignored) {}
        socket = null;
        synchronized (writeLock) { out = null; }
    }

    private static int sdkInt() {
        // Falls back to 30 when Build cannot be used, so the login's field 1 reads "android-30".
        try { return Build.VERSION.SDK_INT; } catch (Throwable t) { return 30; }
    }

    private static void sleep(long ms) {
        // Restores the interrupt flag. The loop checks running, closing and its thread, so an
        // interrupt just cuts the current wait short.
        try { Thread.sleep(ms); } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    static void log(String msg) {
        try {
            // Falls back to standard error when the native logger cannot be used, for example in
            // console use.
            NativeLog.i("Mac.apk.GMS", "mcs: " + msg);
        } catch (Throwable notAndroid) {
            System.err.println("[mcs] " + msg);
        }
    }

    // ---------------------------------------------------------------- console use

    /** Login-only check: connects, logs in and reads the first frame without
     * entering the receive loop. Returns null on a clean login response, else a
     * failure description. */
    public static String testLogin() {
        // Uses a separate instance that is never started, so it leaves the running connection
        // alone, and its login carries none of that connection's pending ack ids.
        SSLSocket s = null;
        try {
            long androidId = CheckinClient.ensureAndroidId();
            long token = GmsStore.securityToken();
            if (androidId == 0 || token == 0) return "not checked in";
            McsClient c = new McsClient();
            s = c.openSocket();
            OutputStream out = s.getOutputStream();
            InputStream in = s.getInputStream();
            synchronized (c.writeLock) {
                c.out = out;            // writeFrame writes through this field
                out.write(VERSION_BYTE);
                c.writeFrame(TAG_LOGIN_REQUEST, c.buildLoginRequest(androidId, token));
                out.flush();
            }
            // Replaces the 30 s read tick set by openSocket() with 15 s, so a silent server fails
            // the check with a timeout message.
            s.setSoTimeout(CONNECT_TIMEOUT_MS);
            if (in.read() < 0) { s.close(); return "server closed before version byte"; }
            // The first frame is expected to be the login response; any other tag is reported
            // back.
            int tag = in.read();
            byte[] body = readN(in, (int) readVarint(in));
            s.close();
            if (tag == TAG_LOGIN_RESPONSE) {
                byte[] err = Protobuf.path(body, 3);
                return err != null
                        ? "login rejected: code=" + Protobuf.scalar(err, 1, -1)
                          + " " + Protobuf.pathString(err, 2)
                        : null;
            }
            return "unexpected first message tag=" + tag;
        } catch (Throwable t) {
            // Any failure, including a timeout or TLS error, is returned as its string form.
            if (s != null) { try { s.close(); } catch (IOException ignored) {} }
            return "" + t;
        }
    }
}
