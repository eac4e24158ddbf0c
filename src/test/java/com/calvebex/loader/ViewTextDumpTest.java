/*
 * Builds a Robolectric activity whose content is one TextView with a touch listener. It then
 * checks that ViewTextDump.dump, walking the decor view from depth 0 and passing each line to a
 * consumer, returns a positive value. The text's line must start with NODE and carry " tch", and
 * the dump must end with an END line.
 */
package com.calvebex.loader;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The view text dump of the top window. */
@RunWith(RobolectricTestRunner.class)
public class ViewTextDumpTest {

    @Test
    public void textDumpListsTheWindowsTextAndTouchListener() {
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout root = new FrameLayout(a);
        TextView t = new TextView(a);
        t.setText("Hello dump");
        t.setOnTouchListener((v, e) -> false);
        root.addView(t);
        a.setContentView(root);
        // Runs the main looper's pending tasks before the dump, so work queued by setContentView
        // has run.
        shadowOf(Looper.getMainLooper()).idle();
        List<String> lines = new ArrayList<>();
        assertTrue(ViewTextDump.dump(a.getWindow().getDecorView(), 0, lines::add) > 0);
        String node = lines.stream().filter(l -> l.contains("Hello dump")).findFirst().orElse("");
        assertTrue(lines.toString(), node.startsWith("NODE") && node.contains(" tch"));
        assertTrue(lines.get(lines.size() - 1).startsWith("END"));
    }
}
