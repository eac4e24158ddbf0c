/*
 * Checks, on a plain JVM, what GfxTrace and AudioTrace write to stderr and what the Bluetooth,
 * location, audio-input and video bridges return when no host library is loaded. The trace tests
 * capture stderr through stderrOf and assert on counts and on the order of sections in the
 * captured text.
 */
package com.calvebex.loader;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;

import org.junit.Test;

/**
 * Plain JVM, no native library loaded in this class loader: the trace counters (switched on in the
 * test env) and the bridges' fallbacks that the patched framework rests on when the host is absent.
 */
public class TracesAndFallbacksTest {
    /**
     * Swaps System.err for an in-memory buffer while r runs and restores it in finally, so a
     * throwing r still leaves stderr as it was; autoflush makes each write reach the buffer.
     */
    static String stderrOf(Runnable r) {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        PrintStream err = System.err;
        System.setErr(new PrintStream(buf, true));
        try { r.run(); } finally { System.setErr(err); }
        return buf.toString();
    }

    @Test
    public void gfxTraceCountsAndLogsFirstOccurrences() {
        String out = stderrOf(() -> {
            for (int i = 0; i < 3; i++) GfxTrace.real("drawRect");
            GfxTrace.stub("drawVertices");
            GfxTrace.feature("shader", "RuntimeShader", false);
            IllegalStateException boom = new IllegalStateException("boom");
            GfxTrace.caught("node", boom);
            GfxTrace.caught("node", boom);
            GfxTrace.swallow("input", boom);
            GfxTrace.swallow("input", boom);
            GfxTrace.swallow("input", null);
            GfxTrace.dump("frame");
        });
        // Splitting with limit -1 keeps trailing empty pieces, so pieces minus one is the exact
        // occurrence count. The same exception caught twice at node is logged once; three swallows
        // at input, one with null, are also logged once.
        assertEquals(1, out.split("draw-node CAUGHT node", -1).length - 1);
        assertEquals(1, out.split("SWALLOWED @ input", -1).length - 1);
        // Each index must be above 0, so every section is present and none starts the output; the
        // dump orders them STUB, CAUGHT, REAL.
        int stub = out.indexOf("-- STUB"), caught = out.indexOf("-- CAUGHT"), real = out.indexOf("-- REAL");
        assertTrue(out, 0 < stub && stub < caught && caught < real);
        assertTrue(out, out.contains("drawRect  x3") && out.contains("shader:RuntimeShader  x1")
                && out.contains("node :: java.lang.IllegalStateException boom  x2"));
    }

    @Test
    public void audioTraceLogsTheFirstThreeHitsThenEvery500th() {
        String out = stderrOf(() -> {
            for (int i = 0; i < 1000; i++) AudioTrace.hit("AudioTrack.write");
            AudioTrace.hit("AudioRecord.read", "frames=256");
        });
        String[] lines = out.trim().split("\n");
        assertEquals(6, lines.length);
        assertTrue(lines[0], lines[0].startsWith("[audio-trace] AudioTrack.write #1  from " + getClass().getName()));
        assertEquals("[audio-trace] AudioTrack.write #500", lines[3]);
        assertEquals("[audio-trace] AudioTrack.write #1000", lines[4]);
        assertTrue(lines[5], lines[5].startsWith("[audio-trace] AudioRecord.read #1  frames=256  from "));
    }

    @Test
    public void bridgesFallBackWithoutTheHostLibrary() throws Exception {
        // With no host, these calls return fixed values; rfcommListen is the one that throws, an
        // IOException with a fixed message.
        assertFalse(HostBluetooth.rfcommAvailable());
        try {
            HostBluetooth.rfcommListen("chat", "00001101-0000-1000-8000-00805f9b34fb", true);
            fail();
        } catch (IOException e) {
            assertEquals("Mac.apk: no Bluetooth radio", e.getMessage());
        }
        assertEquals(0, HostBluetooth.rfcommMtu(1));
        assertFalse(HostBluetooth.leAvailable());
        assertEquals(3, HostBluetooth.scanStart());
        assertNull(HostBluetooth.scanNext(10));
        assertEquals(0, HostBluetooth.gattConnect("02:00:00:00:00:01", false));
        assertNull(HostBluetooth.gattNext(1, 10));
        assertFalse(BluetoothBridge.available());
        assertEquals(android.bluetooth.BluetoothAdapter.STATE_OFF, BluetoothBridge.state());
        assertFalse(LocationBridge.available());
        assertFalse(AudioInputBridge.available());
        assertEquals(0, AudioInputBridge.open(8000, 1, 2, 1024));
        assertEquals(AudioInputBridge.PERM_DENIED, AudioInputBridge.permission());
        assertTrue(HostVideo.vpxBuiltIn());
        // An empty temporary .mp4; opening it as a player must yield null.
        File clip = File.createTempFile("clip", ".mp4");
        clip.deleteOnExit();
        assertNull(HostVideo.Player.open(clip.getPath(), null));
    }
}
