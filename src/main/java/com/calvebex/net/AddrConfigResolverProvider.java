package com.calvebex.net;

import java.io.IOException;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ProtocolFamily;
import java.net.StandardProtocolFamily;
import java.net.UnknownHostException;
import java.net.spi.InetAddressResolver;
import java.net.spi.InetAddressResolverProvider;
import java.nio.channels.DatagramChannel;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

/**
 * Applies AI_ADDRCONFIG-style filtering to name lookups.
 *
 * Wraps the built-in resolver. A small UDP connect probe (cached behind a
 * short TTL) checks whether the host has a route for IPv6 and for IPv4. When
 * only one family is routable, addresses of the other family are stripped
 * from each lookup result; loopback, link-local, wildcard and multicast
 * addresses are always kept. When both families are routable, or when
 * filtering would leave nothing, the result is returned untouched.
 *
 * KILL SWITCH: CALVEBEX_ADDRCONFIG=0 (or =false) at launch disables the
 * filtering.
 */
public final class AddrConfigResolverProvider extends InetAddressResolverProvider {

    /**
     * Read once at class load, so a change needs a restart. Any value other than "0" or a
     * case-insensitive "false", including unset, leaves filtering on.
     */
    private static final boolean ENABLED =
            !"0".equals(System.getenv("CALVEBEX_ADDRCONFIG"))
            && !"false".equalsIgnoreCase(System.getenv("CALVEBEX_ADDRCONFIG"));

    @Override
    public InetAddressResolver get(Configuration configuration) {
        // Any failure while building the wrapper, including an Error, falls back to the built-in
        // resolver so name lookup keeps working.
        try {
            InetAddressResolver base = configuration.builtinResolver();
            if (!ENABLED) return base;
            return new AddrConfigResolver(base);
        } catch (Throwable t) {
            System.err.println("[W] Mac.apk.addrconfig: provider init failed, using builtin resolver: " + t);
            return configuration.builtinResolver();
        }
    }

    @Override
    public String name() {
        return "calvebex-addrconfig";
    }

    /** Wraps the default resolver and strips unreachable address families. */
    private static final class AddrConfigResolver implements InetAddressResolver {

        private final InetAddressResolver builtin;

        AddrConfigResolver(InetAddressResolver builtin) {
            this.builtin = builtin;
        }

        @Override
        public Stream<InetAddress> lookupByName(String host, LookupPolicy lookupPolicy)
                throws UnknownHostException {
            // Lookups made while the probe itself runs pass through unfiltered.
            if (!ENABLED) return builtin.lookupByName(host, lookupPolicy);
            // Checked before the probe is touched, so a lookup issued from inside refresh() on the
            // same thread never re-enters refresh().
            if (Probe.inProbe()) return builtin.lookupByName(host, lookupPolicy);
            Stream<InetAddress> raw = builtin.lookupByName(host, lookupPolicy);
            // Collected to a list because the result may be walked twice: once to filter and again
            // for the unfiltered fallback.
            List<InetAddress> all = raw.toList();
            // Zero or one address leaves nothing to choose between, so the probe is skipped. For
            // example, a single IPv6 answer comes back even on an IPv4-only host.
            if (all.size() < 2) return all.stream();
            boolean have6 = Probe.haveIpv6();
            boolean have4 = Probe.haveIpv4();
            // With both families routable, the built-in order and content are kept exactly.
            if (have6 && have4) return all.stream();

            List<InetAddress> filtered = new ArrayList<>(all.size());
            for (InetAddress a : all) {
                // Local-scope addresses are kept regardless of family.
                if (isAlwaysKept(a)) { filtered.add(a); continue; }
                // Anything that is not an Inet6Address counts as IPv4.
                boolean ok = (a instanceof Inet6Address) ? have6 : have4;
                if (ok) filtered.add(a);
            }
            if (filtered.isEmpty()) {
                // Never strand a name with zero addresses. Fall back to
                // the unfiltered result.
                return all.stream();
            }
            // Reporting only, and noteFiltered logs at most once. For example, 4 answers with 2
            // IPv6 stripped on an IPv4-only host log "4 -> 2".
            if (filtered.size() != all.size()) Probe.noteFiltered(host, all.size(), filtered.size());
            return filtered.stream();
        }

        @Override
        public String lookupByAddress(byte[] addr) throws UnknownHostException {
            return builtin.lookupByAddress(addr);
        }

        /**
         * These scopes need no global route, so the probe result says nothing about them.
         */
        private static boolean isAlwaysKept(InetAddress a) {
            return a.isLoopbackAddress()
                    || a.isLinkLocalAddress()
                    || a.isAnyLocalAddress()
                    || a.isMulticastAddress();
        }
    }

    // ------------------------------------------------------------------
    // Route probe -- debounced UDP connect.
    // ------------------------------------------------------------------

    /**
     * Cached probe for "does this host have a routable IPv4 / IPv6 source"?
     *
     * Opens a UDP socket of the target family and calls connect() against a
     * fixed address. UDP connect() sends no packet; it only selects a route
     * and a local source address, or fails.
     *
     * Targets:
     * IPv6: 2000:: (start of the global unicast range)
     * IPv4: 8.8.8.8
     *
     * The result is cached for TTL_NANOS.
     */
    private static final class Probe {

        /**
         * Targets only steer route selection: a UDP connect sends nothing, so port 53 is never
         * contacted.
         */
        private static final byte[] V6_TARGET = {
                0x20, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
                0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
        };
        private static final byte[] V4_TARGET = { 8, 8, 8, 8 };
        /**
         * 5 seconds is 5 * 10^9 nanoseconds.
         */
        private static final long   TTL_NANOS = 5_000_000_000L;   // 5s

        // Recursion guard: set on the probing thread while the probe runs.
        private static final ThreadLocal<Boolean> IN_PROBE = new ThreadLocal<>();

        static boolean inProbe() {
            return Boolean.TRUE.equals(IN_PROBE.get());
        }

        private static volatile long stampNanos;
        private static volatile boolean cachedHave6 = true;
        private static volatile boolean cachedHave4 = true;
        /**
         * Forces the first call to probe. Without it, the zero default of stampNanos could fall
         * within the TTL of a nanoTime reading, because nanoTime has an arbitrary origin.
         */
        private static volatile boolean everProbed;
        private static volatile boolean loggedFilter;

        static boolean haveIpv6() { refresh(); return cachedHave6; }
        static boolean haveIpv4() { refresh(); return cachedHave4; }

        private static void refresh() {
            long now = System.nanoTime();
            // The elapsed time is computed by subtraction, as nanoTime requires. There is no lock,
            // so callers that find the cache stale together may each probe, and the last write
            // wins.
            if (everProbed && (now - stampNanos) < TTL_NANOS) return;
            IN_PROBE.set(Boolean.TRUE);
            try {
                boolean h6 = routable(true);
                boolean h4 = routable(false);
                cachedHave6 = h6;
                cachedHave4 = h4;
                // Stamped after probing, so the TTL counts from when the results were ready.
                stampNanos = System.nanoTime();
                if (!everProbed) {
                    everProbed = true;
                    if (!h6 || !h4) {
                        System.err.println("[I] Mac.apk.addrconfig: AI_ADDRCONFIG probe -- have_ipv4=" + h4
                                + " have_ipv6=" + h6
                                + " (matching AOSP libcore; CALVEBEX_ADDRCONFIG=0 disables)");
                    }
                }
            } finally {
                // remove() rather than set(false), so no entry lingers on pooled threads.
                IN_PROBE.remove();
            }
        }

        /**
         * Any IOException or RuntimeException marks the family unroutable, including failure to
         * open a socket of that family.
         */
        private static boolean routable(boolean ipv6) {
            try {
                ProtocolFamily pf = ipv6 ? StandardProtocolFamily.INET6
                                         : StandardProtocolFamily.INET;
                try (DatagramChannel ch = DatagramChannel.open(pf)) {
                    InetAddress target = InetAddress.getByAddress(ipv6 ? V6_TARGET : V4_TARGET);
                    // connect() throws when the family has no route or source address; the catch
                    // below turns that into false.
                    ch.connect(new InetSocketAddress(target, 53));
                    // A bound local address means connect found a route.
                    return ch.getLocalAddress() != null;
                }
            } catch (IOException | RuntimeException ignored) {
                // Probe failed -- treat the family as not routable.
                return false;
            }
        }

        static void noteFiltered(String host, int before, int after) {
            // Only the first filtered lookup is logged; later ones return here.
            if (loggedFilter) return;
            loggedFilter = true;
            System.err.println("[I] Mac.apk.addrconfig: filtered unroutable addresses for '"
                    + host + "' (" + before + " -> " + after + "); further filtering is silent");
        }
    }
}
