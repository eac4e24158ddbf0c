/*
 * Decides once per process how outbound connections reach the network, then applies that choice
 * both to URLConnection-based code and to raw sockets opened here. initialize captures the startup
 * ProxySelector and proxy properties, reads an optional per-app properties file, and stores an
 * immutable Policy in a volatile field. When the file forces a mode other than system, or cannot
 * be used, initialize also rewrites the proxy system properties and installs a ProxySelector that
 * delegates to that Policy. openConnection and connect fetch the Policy lazily and ask it for a
 * route. connect then either connects directly or runs an HTTP CONNECT or SOCKS5 handshake bounded
 * by one deadline.
 */
package com.calvebex.loader;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Pattern;

/** Selects a per-app outbound proxy for URL and raw TCP connections. */
public final class HostProxy {
    /**
     * Parsed file contents; host and port are only filled for http and socks5, otherwise they are
     * null and 0.
     */
    private record Config(String mode, String host, int port) {}
    /**
     * Snapshot taken by initialize: the file config (null when no file exists), the startup
     * selector and its captured properties, whether the native system-proxy query applies, and a
     * failure message that makes every non-loopback selection throw.
     */
    private record Policy(Config config, ProxySelector startup, Map<String, String> properties,
                          boolean systemNative, String failure) {
        /**
         * Loopback is tested before the failure, so local connections keep working even when the
         * configuration is broken; with no file the startup selector decides, and its answer must
         * pass checked.
         */
        List<Proxy> select(URI uri) throws IOException {
            String host = uri.getHost();
            if (host == null) throw new IOException("Proxy destination has no host");
            if (loopback(host)) return DIRECT;
            if (failure != null) throw new IOException(failure);
            if (config == null) return startup == null ? DIRECT : checked(startup.select(uri));
            return switch (config.mode) {
                case "direct" -> DIRECT;
                case "http" -> List.of(proxy(Proxy.Type.HTTP, config.host, config.port));
                case "socks5" -> List.of(proxy(Proxy.Type.SOCKS, config.host, config.port));
                case "system" -> startup(uri);
                default -> throw new IOException("Invalid app proxy mode");
            };
        }

        /**
         * Resolves system mode. A custom startup selector is asked directly, while the JDK default
         * selector is emulated from the captured property snapshot, so later changes to the live
         * system properties do not alter the route.
         */
        private List<Proxy> startup(URI uri) throws IOException {
            if (startup == null) return DIRECT;
            if (!startup.getClass().getName().equals("sun.net.spi.DefaultProxySelector")) {
                return checked(startup.select(uri));
            }
            String scheme = uri.getScheme().toLowerCase(Locale.ROOT);
            // Prefixes are tried in order: protocol-specific, then the generic pair, then SOCKS;
            // for an https URI the first non-empty of https.proxyHost, proxyHost and
            // socksProxyHost wins.
            String[] keys = switch (scheme) {
                case "http" -> new String[] {"http.proxy", "proxy", "socksProxy"};
                case "https" -> new String[] {"https.proxy", "proxy", "socksProxy"};
                case "ftp" -> new String[] {"ftp.proxy", "ftpProxy", "proxy", "socksProxy"};
                case "socket" -> new String[] {"socksProxy"};
                default -> new String[0];
            };
            for (String key : keys) {
                String host = properties.get(key + "Host");
                if (host != null && !host.isEmpty()) {
                    // http and https share http.nonProxyHosts, ftp has its own list, and socket
                    // destinations use socksNonProxyHosts.
                    String bypass = scheme.equals("ftp")
                            ? properties.get("ftp.nonProxyHosts")
                            : scheme.equals("socket")
                            ? properties.get("socksNonProxyHosts")
                            : properties.get("http.nonProxyHosts");
                    if (excluded(uri.getHost(), bypass)) return DIRECT;
                    boolean socks = key.equals("socksProxy");
                    // connect only implements a SOCKS5 handshake, so a version 4 setting fails
                    // here instead of being sent a SOCKS5 greeting.
                    if (socks && "4".equals(properties.get("socksProxyVersion"))) {
                        throw new IOException("Startup SOCKS4 proxy is not supported by the per-app SOCKS5 transport");
                    }
                    // A missing or unparsable port borrows the port of another non-SOCKS key in
                    // the same list, e.g. https.proxyHost without https.proxyPort but with
                    // proxyPort=3128 gives 3128; if none is set, 1080 for SOCKS, 443 for https,
                    // else 80.
                    int port = integer(properties.get(key + "Port"), 0);
                    if (port == 0 && !socks) {
                        for (String other : keys) {
                            if (!other.equals("socksProxy")) {
                                port = integer(properties.get(other + "Port"), 0);
                                if (port != 0) break;
                            }
                        }
                    }
                    if (port == 0) port = socks ? 1080 : scheme.equals("https") ? 443 : 80;
                    // integer accepts any int, so a negative or oversized property value is
                    // rejected here.
                    if (port < 1 || port > 65535) throw new IOException("Startup proxy port is invalid");
                    return List.of(proxy(socks ? Proxy.Type.SOCKS : Proxy.Type.HTTP, host, port));
                }
            }
            // No property matched: when the startup selector reads host settings, the native
            // bridge is asked with socket mapped to the socks scheme; null means direct, and a
            // missing bridge becomes an IOException.
            if (systemNative && keys.length != 0) {
                try {
                    Proxy[] proxies = nativeSystemProxies(
                            startup, scheme.equals("socket") ? "socks" : scheme, uri.getHost());
                    return proxies == null ? DIRECT : checked(Arrays.asList(proxies));
                } catch (RuntimeException | LinkageError e) {
                    throw new IOException("Startup system proxy selection is unavailable", e);
                }
            }
            return DIRECT;
        }
    }

    private static final List<Proxy> DIRECT = List.of(Proxy.NO_PROXY);
    /**
     * Bypass list written into the nonProxyHosts properties when a proxy is forced, in the
     * pipe-separated, star-wildcard form that excluded also parses.
     */
    private static final String LOOPBACK_MASKS =
            "localhost|localhost.|127.*|[::1]|0:0:0:0:0:0:0:1";
    /**
     * Every startup property captured into the Policy; those ending in Host or Port, plus
     * socksProxyVersion, are cleared when a forced policy is installed.
     */
    private static final String[] PROXY_KEYS = {
        "http.proxyHost", "http.proxyPort", "https.proxyHost", "https.proxyPort",
        "ftp.proxyHost", "ftp.proxyPort", "ftpProxyHost", "ftpProxyPort",
        "proxyHost", "proxyPort", "socksProxyHost", "socksProxyPort", "socksProxyVersion",
        "http.nonProxyHosts", "ftp.nonProxyHosts", "socksNonProxyHosts"
    };
    /**
     * ProxySelector.select cannot throw checked exceptions, so the installed selector returns this
     * when the Policy fails; the unresolved name under the reserved .invalid domain, on port 1,
     * makes the attempt fail instead of going direct.
     */
    private static final List<Proxy> UNUSABLE = List.of(new Proxy(Proxy.Type.SOCKS,
            InetSocketAddress.createUnresolved("calvebex-proxy-unavailable.invalid", 1)));
    /**
     * Written once under the class lock by initialize and read without locking by policy().
     */
    private static volatile Policy policy;

    private HostProxy() {}

    // Native access to the startup proxy selector and the startup proxy properties.
    private static native boolean nativeUsesSystemProxies(ProxySelector selector);
    private static native Proxy[] nativeSystemProxies(
            ProxySelector selector, String scheme, String host);
    private static native String nativeStartupProperty(String key);

    /**
     * Synchronized and idempotent, so concurrent first callers build a single Policy; properties
     * come from the native bridge, with System.getProperty as the fallback when the bridge is
     * missing.
     */
    public static synchronized void initialize() {
        if (policy != null) return;
        ProxySelector startup = ProxySelector.getDefault();
        Map<String, String> properties = new HashMap<>();
        for (String key : PROXY_KEYS) {
            String value;
            try {
                value = nativeStartupProperty(key);
            } catch (RuntimeException | LinkageError e) {
                value = System.getProperty(key);
            }
            if (value != null) properties.put(key, value);
        }
        Config config = null;
        String failure = null;
        try {
            // The root comes from a system property, then an environment variable; with no root or
            // no file, config stays null and startup behaviour applies.
            String root = System.getProperty("calvebex.android.root");
            if (root == null || root.isEmpty()) root = System.getenv("CALVEBEX_ANDROID_ROOT");
            if (root != null && !root.isEmpty()) {
                Path file = Path.of(root).resolve(".calvebex/proxy.properties");
                boolean exists;
                try {
                    // NOFOLLOW_LINKS makes a symlink count as existing, so read sees it and
                    // rejects it as not a regular file rather than treating the file as absent.
                    Files.readAttributes(file, BasicFileAttributes.class, LinkOption.NOFOLLOW_LINKS);
                    exists = true;
                } catch (NoSuchFileException absent) {
                    exists = false;
                }
                if (exists) config = read(file);
            }
        } catch (IOException | RuntimeException e) {
            // Any read or parse error records a failure instead of falling back to startup
            // routing, which blocks every non-loopback route.
            failure = "Invalid app proxy configuration: " + e.getMessage();
            System.err.println(failure + " (remote network access is blocked)");
        }
        boolean systemNative = false;
        // The native query only matters when system mode will emulate the JDK default selector; if
        // it cannot be asked, the policy records a failure.
        if (config != null && config.mode.equals("system")
                && startup != null
                && startup.getClass().getName().equals("sun.net.spi.DefaultProxySelector")) {
            try {
                systemNative = nativeUsesSystemProxies(startup);
            } catch (RuntimeException | LinkageError e) {
                failure = "Startup system proxy support is unavailable";
            }
        }
        Policy captured = new Policy(config, startup, Map.copyOf(properties), systemNative, failure);
        policy = captured;
        // Only a forced mode or a failure overrides process defaults; system mode and the no-file
        // case keep the startup selector and properties.
        if (failure != null || (config != null && !config.mode.equals("system"))) {
            // Replace the inherited proxy properties so URLConnection-based code follows this policy.
            for (String key : PROXY_KEYS) {
                if (key.endsWith("Host") || key.endsWith("Port")
                        || key.equals("socksProxyVersion") ) {
                    System.clearProperty(key);
                }
            }
            // After a failure, the properties stay cleared and only the selector below decides;
            // http mode sets both http and https proxies with loopback excluded.
            if (failure == null && config.mode.equals("http")) {
                System.setProperty("http.nonProxyHosts", LOOPBACK_MASKS);
                for (String protocol : new String[] { "http", "https" }) {
                    System.setProperty(protocol + ".proxyHost", config.host);
                    System.setProperty(protocol + ".proxyPort", Integer.toString(config.port));
                }
            } else if (failure == null && config.mode.equals("socks5")) {
                System.setProperty("socksNonProxyHosts", LOOPBACK_MASKS);
                System.setProperty("socksProxyHost", config.host);
                System.setProperty("socksProxyPort", Integer.toString(config.port));
                System.setProperty("socksProxyVersion", "5");
            }
            // The replacement selector sends all JDK-level proxy selection through the captured
            // Policy; connectFailed does nothing, so no retry state is kept.
            ProxySelector.setDefault(new ProxySelector() {
                @Override public List<Proxy> select(URI uri) {
                    try {
                        return captured.select(Objects.requireNonNull(uri));
                    } catch (IOException e) {
                        return UNUSABLE;
                    }
                }
                @Override public void connectFailed(URI uri, SocketAddress address, IOException failure) {
                }
            });
        }
    }

    /**
     * Size is checked before and after reading, and reading 8193 bytes catches a file that grew in
     * between. Bytes must be printable ASCII, tab or line breaks; lines are key=value, with # or !
     * comments, and only mode, host and port are allowed, each once. Example: mode=socks5,
     * host=[::1], port=1080 gives Config(socks5, ::1, 1080); for direct or system, host and port
     * are ignored.
     */
    private static Config read(Path file) throws IOException {
        if (!Files.isRegularFile(file, LinkOption.NOFOLLOW_LINKS) || Files.size(file) > 8192) {
            throw new IOException("proxy file must be a regular file of at most 8192 bytes");
        }
        byte[] bytes;
        try (var input = Files.newInputStream(file)) {
            bytes = input.readNBytes(8193);
        }
        if (bytes.length > 8192) throw new IOException("proxy file exceeds 8192 bytes");
        for (byte value : bytes) {
            if (value != '\n' && value != '\r' && value != '\t' && (value < 0x20 || value > 0x7e)) {
                throw new IOException("proxy file must contain ASCII key=value fields");
            }
        }
        Map<String, String> values = new HashMap<>();
        for (String line : new String(bytes, StandardCharsets.US_ASCII).split("\\R")) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#") || line.startsWith("!")) continue;
            int separator = line.indexOf('=');
            // A separator at index 0 or a missing one rejects both empty keys and lines without =.
            if (separator < 1) throw new IOException("expected key=value");
            String key = line.substring(0, separator).trim();
            String value = line.substring(separator + 1).trim();
            if (!Set.of("mode", "host", "port").contains(key)) {
                throw new IOException("unsupported proxy field");
            }
            if (values.putIfAbsent(key, value) != null) {
                throw new IOException("duplicate proxy field");
            }
        }
        String mode = values.get("mode");
        if (!Set.of("system", "direct", "http", "socks5").contains(mode == null ? "" : mode)) {
            throw new IOException("mode must be system, direct, http or socks5");
        }
        if (!mode.equals("http") && !mode.equals("socks5")) return new Config(mode, null, 0);
        String host = host(values.get("host"));
        String portText = values.get("port");
        // The regex bounds the text to five digits, so parseInt cannot overflow; 00000 parses to 0
        // and fails the range check.
        if (portText == null || !portText.matches("[0-9]{1,5}")) {
            throw new IOException("proxy port must be an integer from 1 to 65535");
        }
        int port = Integer.parseInt(portText);
        if (port < 1 || port > 65535) {
            throw new IOException("proxy port must be an integer from 1 to 65535");
        }
        return new Config(mode, host, port);
    }

    /**
     * Strips brackets, then treats any value containing a colon as an IPv6 literal, checked by
     * character set and by InetAddress parsing; other values must be dot-separated labels of 1 to
     * 63 letters, digits or inner hyphens, optionally ending in a dot.
     */
    private static String host(String value) throws IOException {
        if (value == null || value.isEmpty() || value.length() > 253) {
            throw new IOException("proxy host is required");
        }
        if (value.startsWith("[") && value.endsWith("]")) {
            value = value.substring(1, value.length() - 1);
        }
        if (value.contains(":")) {
            if (!value.matches("[0-9A-Fa-f:.]+")) {
                throw new IOException("proxy IPv6 address is invalid");
            }
            try {
                InetAddress.getByName(value);
            } catch (UnknownHostException invalid) {
                throw new IOException("proxy IPv6 address is invalid");
            }
        } else if (!value.matches("[A-Za-z0-9](?:[A-Za-z0-9-]{0,61}[A-Za-z0-9])?(?:\\.[A-Za-z0-9](?:[A-Za-z0-9-]{0,61}[A-Za-z0-9])?)*\\.?")) {
            throw new IOException("proxy host must be an ASCII hostname or IP address");
        }
        return value;
    }

    /**
     * Null or non-numeric text gives the fallback; any other int, including negatives, passes
     * through.
     */
    private static int integer(String value, int fallback) {
        try { return value == null ? fallback : Integer.parseInt(value); }
        catch (NumberFormatException invalid) { return fallback; }
    }

    /**
     * Unresolved, so the proxy name is only resolved when a connection is made.
     */
    private static Proxy proxy(Proxy.Type type, String host, int port) {
        return new Proxy(type, InetSocketAddress.createUnresolved(host, port));
    }

    /**
     * Rejects a null or empty list or null entries; the copy is immutable.
     */
    private static List<Proxy> checked(List<Proxy> proxies) throws IOException {
        if (proxies == null || proxies.isEmpty() || proxies.stream().anyMatch(Objects::isNull)) {
            throw new IOException("Startup proxy selector returned no usable route");
        }
        return List.copyOf(proxies);
    }

    private static boolean excluded(String host, String masks) {
        if (masks == null || masks.isEmpty()) return false;
        for (String pattern : masks.split("\\|")) {
            StringBuilder regex = new StringBuilder();
            for (String part : pattern.toLowerCase(Locale.ROOT).split("\\*", -1)) {
                if (regex.length() != 0) regex.append(".*");
                regex.append(Pattern.quote(part));
            }
            if (host.toLowerCase(Locale.ROOT).matches(regex.toString())) return true;
        }
        return false;
    }

    private static boolean loopback(String host) {
        String name = host.toLowerCase(Locale.ROOT);
        if (name.startsWith("[") && name.endsWith("]")) {
            name = name.substring(1, name.length() - 1);
        }
        if (name.equals("localhost") || name.equals("localhost.")) return true;
        if (name.matches("[0-9.]+") || name.contains(":") && name.matches("[0-9a-f:.]+")) {
            try { return InetAddress.getByName(name).isLoopbackAddress(); }
            catch (UnknownHostException impossible) { return false; }
        }
        return false;
    }

    /**
     * Initializes lazily on first use, so callers need not call initialize first.
     */
    private static Policy policy() throws IOException {
        Policy captured = policy;
        if (captured == null) {
            initialize();
            captured = policy;
        }
        if (captured == null) throw new IOException("App proxy policy could not be initialized");
        return captured;
    }

    /**
     * With no file and no failure the JDK chooses the route as usual; otherwise the Policy's first
     * route is passed explicitly, so a failure surfaces here as an IOException.
     */
    public static URLConnection openConnection(URL url) throws IOException {
        Policy captured = policy();
        if (captured.config == null && captured.failure == null) return url.openConnection();
        try {
            return url.openConnection(captured.select(url.toURI()).get(0));
        } catch (URISyntaxException invalid) {
            throw new IOException("Invalid proxy destination URL", invalid);
        }
    }

    /**
     * The https URI only reuses select's host, loopback and bypass logic. The socket uses NO_PROXY
     * so the installed selector is not applied a second time, and the proxy hop is done by hand.
     */
    public static Socket connect(String host, int port, int timeoutMillis) throws IOException {
        if (port < 1 || port > 65535 || timeoutMillis < 1) {
            throw new IOException("Invalid proxy destination or timeout");
        }
        Policy captured = policy();
        // Stays direct when there is no file and no failure.
        Proxy route = Proxy.NO_PROXY;
        if (captured.config != null || captured.failure != null) {
            try {
                route = captured.select(new URI("https", null, host, port, null, null, null)).get(0);
            } catch (URISyntaxException invalid) {
                throw new IOException("Invalid proxy destination", invalid);
            }
        }
        Socket socket = new Socket(Proxy.NO_PROXY);
        // The deadline starts before the TCP connect, which has its own timeoutMillis limit, and
        // bounds every handshake read after it.
        long deadline = System.nanoTime() + timeoutMillis * 1_000_000L;
        try {
            if (route.type() == Proxy.Type.DIRECT) {
                socket.connect(new InetSocketAddress(host, port), timeoutMillis);
            } else {
                InetSocketAddress address = (InetSocketAddress) route.address();
                // A fresh InetSocketAddress resolves the proxy host name at this point.
                socket.connect(new InetSocketAddress(address.getHostString(), address.getPort()), timeoutMillis);
                if (route.type() == Proxy.Type.HTTP) httpTunnel(socket, host, port, deadline);
                else if (route.type() == Proxy.Type.SOCKS) socksTunnel(socket, host, port, deadline);
                else throw new IOException("Unsupported app proxy transport");
            }
            // Clears the handshake read timeout before handing the socket to the caller.
            socket.setSoTimeout(0);
            return socket;
        } catch (IOException | RuntimeException failure) {
            // Closes on any failure, so the caller never receives a half-set-up socket.
            try { socket.close(); } catch (IOException ignored) {}
            throw failure;
        }
    }

    /**
     * Sets SO_TIMEOUT to the remaining time rounded up to whole milliseconds (1.2 ms left gives 2)
     * and throws before reading when none is left. Reading one byte at a time leaves tunnel data
     * after the handshake unconsumed.
     */
    private static int read(Socket socket, long deadline) throws IOException {
        long remainingMillis = (deadline - System.nanoTime() + 999_999L) / 1_000_000L;
        if (remainingMillis <= 0) throw new SocketTimeoutException("App proxy handshake timed out");
        socket.setSoTimeout((int) Math.min(Integer.MAX_VALUE, remainingMillis));
        int value = socket.getInputStream().read();
        if (value < 0) throw new EOFException("App proxy closed during handshake");
        return value;
    }

    /**
     * IPv6 hosts are bracketed, e.g. ::1 and 443 become [::1]:443; the authority pattern keeps
     * spaces, CR and LF out of the request line.
     */
    private static void httpTunnel(Socket socket, String host, int port, long deadline) throws IOException {
        String authority = host.contains(":")
                ? "[" + host.replace("[", "").replace("]", "") + "]"
                : host;
        authority = authority + ":" + port;
        if (!authority.matches("(?:\\[[0-9A-Fa-f:.]+\\]|[A-Za-z0-9._-]+):[0-9]{1,5}")) {
            throw new IOException("Invalid HTTP CONNECT destination");
        }
        socket.getOutputStream().write(("CONNECT " + authority + " HTTP/1.1\r\n"
                + "Host: " + authority + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
        ByteArrayOutputStream response = new ByteArrayOutputStream();
        // step counts the matched characters of CRLFCRLF, so the loop ends right after the blank
        // line ending the headers, with the headers capped at 8192 bytes.
        int expected = '\r';
        for (int step = 0; step != 4; ) {
            if (response.size() >= 8192) {
                throw new IOException("HTTP proxy CONNECT response headers are too large");
            }
            int value = read(socket, deadline);
            response.write(value);
            step = value == expected ? step + 1 : 0;
            expected = step % 2 == 0 ? '\r' : '\n';
        }
        // Only the status line is checked; HTTP/1.1 200 Connection established yields code 200
        // from characters 9 to 11.
        String status = response.toString(StandardCharsets.ISO_8859_1).split("\r\n", 2)[0];
        if (!status.matches("HTTP/1\\.[01] [0-9]{3}(?: .*)?")) {
            throw new IOException("Invalid HTTP proxy CONNECT response");
        }
        int code = Integer.parseInt(status.substring(9, 12));
        if (code < 200 || code >= 300) {
            throw new IOException("HTTP proxy CONNECT was rejected (status " + code + ")");
        }
    }

    /**
     * The greeting offers only method 0 (no authentication), and the reply must choose it. The
     * request is CONNECT (command 1) with address type 1 for IPv4, 4 for IPv6 or 3 for a
     * length-prefixed name, then the port in big-endian, e.g. 443 as 0x01 0xBB.
     */
    private static void socksTunnel(Socket socket, String host, int port, long deadline) throws IOException {
        OutputStream output = socket.getOutputStream();
        output.write(new byte[] {5, 1, 0});
        if (read(socket, deadline) != 5 || read(socket, deadline) != 0) {
            throw new IOException("SOCKS5 proxy requires unsupported authentication or protocol");
        }
        if (host.startsWith("[") && host.endsWith("]")) {
            host = host.substring(1, host.length() - 1);
        }
        if (host.isEmpty() || host.length() > 253 || !host.matches("[A-Za-z0-9._:-]+")) {
            throw new IOException("Invalid SOCKS5 destination");
        }
        ByteArrayOutputStream request = new ByteArrayOutputStream();
        request.write(new byte[] {5, 1, 0});
        if (host.contains(":")) {
            if (!host.matches("[0-9A-Fa-f:.]+")) {
                throw new IOException("Invalid SOCKS5 IPv6 destination");
            }
            // The type byte follows the parsed length, since a colon literal may still come back
            // as a 4-byte address.
            byte[] address = InetAddress.getByName(host).getAddress();
            request.write(address.length == 16 ? 4 : 1);
            request.write(address);
        } else if (host.matches("[0-9]+(?:\\.[0-9]+){3}")) {
            byte[] address = InetAddress.getByName(host).getAddress();
            request.write(1);
            request.write(address);
        } else {
            // The 253-character limit keeps the name length within the single length byte.
            byte[] name = host.getBytes(StandardCharsets.US_ASCII);
            request.write(3);
            request.write(name.length);
            request.write(name);
        }
        request.write(port >> 8);
        request.write(port & 0xff);
        output.write(request.toByteArray());
        if (read(socket, deadline) != 5) throw new IOException("Invalid SOCKS5 proxy response");
        int status = read(socket, deadline);
        int reserved = read(socket, deadline);
        int addressType = read(socket, deadline);
        // Status 0 is success; any other reply code or a nonzero reserved byte rejects the tunnel.
        if (status != 0 || reserved != 0) {
            throw new IOException("SOCKS5 proxy connection was rejected (status " + status + ")");
        }
        // The bound address and its two port bytes are skipped, so the stream is left at the start
        // of the tunneled data.
        int length = addressType == 1 ? 4 : addressType == 4 ? 16 : addressType == 3 ? read(socket, deadline) : -1;
        if (length < 0) throw new IOException("Invalid SOCKS5 bound address");
        for (int index = 0; index < length + 2; index++) read(socket, deadline);
    }
}
