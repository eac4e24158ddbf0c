package com.calvebex.loader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** How a permission request is answered: groups, implied and pre-granted permissions, background access. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class PermissionRulesTest {
    private static final String P = "android.permission.";

    @Test
    public void aGroupIsAskedOnceAndImpliedOrBackgroundOnesAreNot() throws Exception {
        File f = File.createTempFile("AndroidManifest", ".xml");
        f.deleteOnExit();
        StringBuilder uses = new StringBuilder();
        for (String p : new String[] {"READ_CONTACTS", "WRITE_CONTACTS", "READ_PHONE_STATE", "READ_PHONE_NUMBERS",
                "ACCESS_BACKGROUND_LOCATION", "POST_NOTIFICATIONS", "RECORD_AUDIO"})
            uses.append("<uses-permission android:name=\"").append(P).append(p).append("\"/>");
        Files.writeString(f.toPath(), "<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\" package=\"org.x\">"
                + "<uses-sdk android:minSdkVersion=\"26\" android:targetSdkVersion=\"29\"/>" + uses + "<application/></manifest>");
        Manifest m = Manifest.parse(f);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(P + "READ_PHONE_STATE");
        List<String> asked = new ArrayList<>();
        int[] r = SpecialAccessHandler.decide(m, new String[] {P + "READ_CONTACTS", P + "WRITE_CONTACTS",
                P + "READ_PHONE_NUMBERS", P + "ACCESS_BACKGROUND_LOCATION", P + "POST_NOTIFICATIONS", P + "CAMERA",
                P + "RECORD_AUDIO"}, (pkg, name) -> {
                    asked.add(name);
                    return !name.equals("record_audio");
                });
        // Contacts asked once for the group; phone numbers implied by the phone state it holds; background
        // location refused without a foreground one; notifications not a runtime permission below 33;
        // an undeclared permission refused; the user's "no" kept.
        assertEquals(List.of("read_contacts", "record_audio"), asked);
        assertArrayEquals(new int[] {0, 0, 0, -1, 0, -1, -1}, r);
    }
}
