// Stand-in for android.content.MacApkUriGrants, the product's patched-framework registry of
// per-URI read/write grants. It records the grants that a result Intent carries (its data and
// ClipData, with the FLAG_GRANT_* bits) and keeps them in <store>/.calvebex/uri_grants.json.
// ENFORCE is off: stock Android and Robolectric apply a result Intent's grants by themselves.
package android.content;

import android.net.Uri;

import org.json.JSONObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;

public final class MacApkUriGrants {
    /** Whether providers check these grants. */
    public static boolean ENFORCE = false;

    private static final int MASK = Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
            | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION | Intent.FLAG_GRANT_PREFIX_URI_PERMISSION;
    private static final ConcurrentHashMap<String, Integer> sGrants = new ConcurrentHashMap<>();
    private static volatile File sFile;

    private MacApkUriGrants() {}

    /** Loads the grants kept under {@code store}; later changes are written there. */
    public static synchronized void init(File store) {
        sFile = new File(store, ".calvebex/uri_grants.json");
        try {
            if (!sFile.isFile()) return;
            JSONObject o = new JSONObject(new String(Files.readAllBytes(sFile.toPath()), StandardCharsets.UTF_8));
            for (Iterator<String> it = o.keys(); it.hasNext(); ) {
                String uri = it.next();
                sGrants.put(uri, o.optInt(uri) & MASK);
            }
        } catch (Exception e) {
            System.err.println("W/MacApkUriGrants: grants unreadable: " + e);
        }
    }

    /** Records the grants of {@code data}: its data Uri and every ClipData item Uri. */
    public static void grantFromIntent(Intent data) {
        if (data == null) return;
        int flags = data.getFlags() & MASK;
        if ((flags & (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION)) == 0) return;
        if (data.getData() != null) sGrants.merge(data.getData().toString(), flags, (a, b) -> a | b);
        ClipData clip = data.getClipData();
        for (int i = 0; clip != null && i < clip.getItemCount(); i++) {
            Uri u = clip.getItemAt(i).getUri();
            if (u != null) sGrants.merge(u.toString(), flags, (a, b) -> a | b);
        }
        save();
    }

    /** Drops every grant on {@code uri}. */
    public static void revoke(Uri uri) {
        if (uri != null && sGrants.remove(uri.toString()) != null) save();
    }

    private static synchronized void save() {
        File f = sFile;
        if (f == null) return;
        try {
            f.getParentFile().mkdirs();
            File tmp = new File(f.getPath() + ".tmp");
            Files.write(tmp.toPath(), new JSONObject(sGrants).toString().getBytes(StandardCharsets.UTF_8));
            Files.move(tmp.toPath(), f.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (Exception e) {
            System.err.println("W/MacApkUriGrants: grants not saved: " + e);
        }
    }
}
