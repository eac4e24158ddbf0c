package com.calvebex.loader;

import android.app.Activity;
import android.app.MacApkFramework;
import android.content.ClipData;
import android.content.Intent;
import android.content.MacApkUriGrants;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.provider.DocumentsProvider;
import android.provider.MediaStore;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/** Intent-driven pickers: GET_CONTENT, OPEN_DOCUMENT, CREATE_DOCUMENT,
 *  OPEN_DOCUMENT_TREE and the system photo picker (PICK_IMAGES, feature-flagged)
 *  all resolve here to a native panel and return a file-provider URI the caller
 *  can read (and, where allowed, write). Delivery goes through SpecialAccessHandler's
 *  Cover + finishWithResult; the panel answers later through calvebexOnPicked. */
public final class DocumentPickerHandler {
    private static final String TAG = "Mac.apk.Documents";

    // Kill switches: "0" turns the feature off.
    static final boolean DOC_PICKER = !"0".equals(System.getenv("CALVEBEX_DOC_PICKER"));
    static final boolean TREE = !"0".equals(System.getenv("CALVEBEX_DOC_TREE"));
    static final boolean INITIAL_URI = !"0".equals(System.getenv("CALVEBEX_DOC_INITIAL_URI"));

    /** Harness seam: colon-separated paths returned INSTEAD of opening a panel,
     *  so headless tests can drive the full resolution (mint -> ClipData -> result).
     *  Unset or empty disables it. */
    private static final String TEST_PATHS = System.getenv("CALVEBEX_DOCPICK_TEST_PATHS");

    static final int MODE_OPEN = 0, MODE_SAVE = 1, MODE_TREE = 2;

    private static final class Pending {
        final MacApkFramework.CalveBexHostResult token;
        final SpecialAccessHandler.Cover cover;
        final String action;
        final String[] acceptMimes;
        Pending(MacApkFramework.CalveBexHostResult token, SpecialAccessHandler.Cover cover,
                String action, String[] acceptMimes) {
            this.token = token; this.cover = cover; this.action = action; this.acceptMimes = acceptMimes;
        }
    }
    /**
     * Keys come from sSeq, starting at 1 and unique per request, so a native callback on another
     * thread can find its request.
     */
    private static final ConcurrentHashMap<Long, Pending> sPending = new ConcurrentHashMap<>();
    private static final AtomicLong sSeq = new AtomicLong(1);

    private DocumentPickerHandler() {}

    /**
     * Tree mode needs both its own flag and provider dispatch. When either is off,
     * OPEN_DOCUMENT_TREE is not claimed.
     */
    static boolean treeOn() { return TREE; }

    /** Would {@link #handle} own this intent? Pure gate so the caller can tell
     *  handled from unsupported. */
    static boolean isPickerIntent(Intent intent) {
        if (!DOC_PICKER || intent == null) return false;
        String a = intent.getAction();
        return Intent.ACTION_GET_CONTENT.equals(a)
                || Intent.ACTION_OPEN_DOCUMENT.equals(a)
                || Intent.ACTION_CREATE_DOCUMENT.equals(a)
                || (treeOn() && Intent.ACTION_OPEN_DOCUMENT_TREE.equals(a))
                || isPhotoPicker(intent);
    }

    // --- System photo picker, PICK_IMAGES -------------------------------------

    static final boolean PHOTO_PICKER = !"0".equals(System.getenv("CALVEBEX_PHOTO_PICKER"));

    /** android.provider.action.PICK_IMAGES, gated by its own flag. */
    static boolean isPhotoPicker(Intent intent) {
        return PHOTO_PICKER && intent != null
                && MediaStore.ACTION_PICK_IMAGES.equals(intent.getAction());
    }

    /** The accept types: EXTRA_MIME_TYPES, else the intent type, else *&#47;*.
     *  null for a photo-picker request with non-media types. */
    static String[] acceptMimes(Intent intent) {
        if (isPhotoPicker(intent)) return photoPickerMimes(intent);
        if (intent.hasExtra(Intent.EXTRA_MIME_TYPES)) {
            String[] m = null;
            // A failure to read the extra as a string array falls through to the intent type.
            try { m = intent.getStringArrayExtra(Intent.EXTRA_MIME_TYPES); } catch (Throwable ignore) {}
            if (m != null) return m;
        }
        String t = intent.getType();
        return new String[] { t != null ? t : "*/*" };
    }

    private static boolean isMediaMime(String m) {
        if (m == null) return false;
        // Locale.ROOT keeps lowercasing independent of the device locale, so "IMAGE/PNG" still
        // matches.
        m = m.toLowerCase(Locale.ROOT);
        return m.startsWith("image/") || m.startsWith("video/");
    }

    /** Accept types for PICK_IMAGES, image/video only: an empty or non-media
     *  EXTRA_MIME_TYPES gives null; without it the intent type is used if it is
     *  media, else image/* and video/*. */
    private static String[] photoPickerMimes(Intent intent) {
        if (intent.hasExtra(Intent.EXTRA_MIME_TYPES)) {
            String[] m = null;
            try { m = intent.getStringArrayExtra(Intent.EXTRA_MIME_TYPES); } catch (Throwable ignore) {}
            // One non-media entry rejects the whole list, for example {"image/png",
            // "application/pdf"} gives null.
            if (m == null || m.length == 0) return null;
            for (String t : m) if (!isMediaMime(t)) return null;
            return m;
        }
        String t = intent.getType();
        return isMediaMime(t) ? new String[] { t } : new String[] { "image/*", "video/*" };
    }

    /** Directory the panel should open in, taken from EXTRA_INITIAL_URI. A missing,
     *  foreign or restricted Uri is only a hint: null means the default location,
     *  never a rejection. */
    static String initialDirFor(Intent intent) {
        if (!INITIAL_URI || intent == null) return null;
        Uri u = null;
        try { u = intent.getParcelableExtra(DocumentsContract.EXTRA_INITIAL_URI, Uri.class); }
        catch (Throwable t) { u = null; }
        if (u == null) return null;
        File f = HostDocumentsProvider.fileForUri(u);
        if (f == null) return null;                                 // not our authority
        if (HostDocumentsProvider.restrictedInitial(f)) {
            NativeLog.w(TAG, "picker: EXTRA_INITIAL_URI " + u + " is restricted; default location");
            return null;
        }
        // A file Uri opens the panel in the file's parent: a Uri for Download/a.pdf opens
        // Download.
        File dir = f.isDirectory() ? f : f.getParentFile();
        return dir != null && dir.isDirectory() ? dir.getAbsolutePath() : null;
    }

    /**
     * Consume the picker intent. If the native panel cannot be shown, the request
     * is cancelled cleanly, so the calling app takes its normal "no result" branch
     * instead of hanging.
     */
    static boolean handle(Intent sourceIntent, Intent decodedIntent, SpecialAccessHandler.Cover cover) {
        // The token may be null, and every later path must tolerate that.
        MacApkFramework.CalveBexHostResult token = MacApkFramework.calvebexClaimHostResult(sourceIntent);
        // The cover is only used with the AOSP-style result order.
        SpecialAccessHandler.Cover panelCover = SpecialAccessHandler.RESULT_ORDER_AOSP ? cover : null;
        String action = decodedIntent.getAction();
        boolean create = Intent.ACTION_CREATE_DOCUMENT.equals(action);
        boolean tree = treeOn() && Intent.ACTION_OPEN_DOCUMENT_TREE.equals(action);
        // A tree pick is never multiple. For PICK_IMAGES, EXTRA_PICK_IMAGES_MAX above 1 also means
        // multiple, and the default of 1 means a single pick.
        boolean multiple = !tree && (decodedIntent.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false)
                || (isPhotoPicker(decodedIntent)
                    && decodedIntent.getIntExtra(MediaStore.EXTRA_PICK_IMAGES_MAX, 1) > 1));
        String[] mimes = acceptMimes(decodedIntent);
        if (mimes == null) {
            // PhotoPickerActivity finishes with no result for non-media
            // EXTRA_MIME_TYPES; mirror that with a cancel.
            NativeLog.w(TAG, "picker: " + action + " has a non-media EXTRA_MIME_TYPES (PhotoPickerActivity"
                    + " finishes with no result) -- cancelled");
            // The rejected request is still registered and finished through finish() so cover,
            // uncover and result delivery follow the same path as a normal cancel. The placeholder
            // types are never read, because paths is null.
            long tok0 = sSeq.getAndIncrement();
            sPending.put(tok0, new Pending(token, panelCover, action, new String[] { "image/*", "video/*" }));
            if (panelCover != null) panelCover.cover();
            ActivityHost.calvebexPostOnOwner(() -> finish(tok0, null));
            return true;
        }
        String initialDir = initialDirFor(decodedIntent);
        // CREATE_DOCUMENT proposes EXTRA_TITLE as the file name.
        String suggested = create ? decodedIntent.getStringExtra(Intent.EXTRA_TITLE) : null;
        long tok = sSeq.getAndIncrement();
        sPending.put(tok, new Pending(token, panelCover, action, mimes));
        NativeLog.i(TAG, "picker: " + action + " types=" + Arrays.toString(mimes) + " multiple=" + multiple
                + (suggested != null ? " title=" + suggested : "")
                + (initialDir != null ? " initial=" + initialDir : "")
                + " forResult=" + (token != null));

        // Cover first, then the panel; the real result lands via finish().
        if (panelCover != null) panelCover.cover();

        if (TEST_PATHS != null && !TEST_PATHS.isEmpty()) {
            NativeLog.w(TAG, "picker: CALVEBEX_DOCPICK_TEST_PATHS answers without a panel (harness seam)");
            // Empty segments such as "a::b" are dropped later in resultData. A path containing ':'
            // cannot be given through this variable.
            String[] preset = TEST_PATHS.split(":");
            ActivityHost.calvebexPostOnOwner(() -> finish(tok, preset));
            return true;
        }
        boolean pending = false;
        try {
            // Without nativePickEx, file pickers fall back to nativePick (the
            // initial directory is dropped); tree mode has no fallback.
            if (tree || initialDir != null) {
                // The mode values must match MODE_OPEN, MODE_SAVE and MODE_TREE as the native side
                // reads them.
                int mode = tree ? MODE_TREE : (create ? MODE_SAVE : MODE_OPEN);
                try {
                    pending = nativePickEx(mode, multiple, mimes, suggested, initialDir, tok);
                } catch (UnsatisfiedLinkError stale) {
                    // Rethrowing lands in the outer catch, which turns a missing tree entry point
                    // into a cancel rather than a plain file pick.
                    if (tree) throw stale;          // no safe downgrade for TREE
                    pending = nativePick(create, multiple, mimes, suggested, tok);
                }
            } else {
                pending = nativePick(create, multiple, mimes, suggested, tok);
            }
        } catch (Throwable t) {
            NativeLog.w(TAG, "picker: native panel unavailable (" + t + ") -- cancelled");
        }
        // False or a throw means the native side will never call calvebexOnPicked, so a cancel is
        // posted to avoid leaving the caller waiting.
        if (!pending) ActivityHost.calvebexPostOnOwner(() -> finish(tok, null));
        return true;
    }

    /** Tree-mode submit gate for the native panel. null = acceptable tree, else a
     *  one-line reason; on internal trouble the exception message is returned. */
    public static String calvebexTreeBlockReason(String path) {
        // String.valueOf turns a null message into "null", so an internal failure always gives a
        // non-null reason and blocks the submit.
        try { return path == null ? null : HostDocumentsProvider.blockedFromTree(new File(path)); }
        catch (Throwable t) { return String.valueOf(t.getMessage()); }
    }

    /** Called by the native panel when it finishes; the result is handled on the
     *  owner queue. paths == null means cancelled. */
    public static void calvebexOnPicked(long token, String[] paths) {
        ActivityHost.calvebexPostOnOwner(() -> finish(token, paths));
    }

    private static void finish(long tok, String[] paths) {
        Pending p = sPending.remove(tok);
        // Removing the entry makes finish run once per token. A later answer for the same token,
        // such as a panel reply after a cancel was already posted, finds nothing and is dropped.
        if (p == null) return;                     // deferred result already resolved
        Intent result = resultData(p.action, p.acceptMimes, paths);
        if (result == null) {
            NativeLog.i(TAG, "picker: cancelled");
            deliver(p, Activity.RESULT_CANCELED, null);
        } else {
            deliver(p, Activity.RESULT_OK, result);
        }
    }

    /** Paths -> result Intent. File actions mint one content Uri per picked file
     *  (a CREATE target is created first); several travel in ClipData labelled
     *  with the accept types. The tree action is handled by treeResultData.
     *  null = nothing usable, delivered as a cancel rather than a bogus RESULT_OK. */
    static Intent resultData(String action, String[] acceptMimes, String[] paths) {
        if (treeOn() && Intent.ACTION_OPEN_DOCUMENT_TREE.equals(action))
            return treeResultData(paths);
        boolean create = Intent.ACTION_CREATE_DOCUMENT.equals(action);
        // GET_CONTENT and the photo picker hand out read-only grants.
        boolean canWrite = !Intent.ACTION_GET_CONTENT.equals(action)
                && !(PHOTO_PICKER && MediaStore.ACTION_PICK_IMAGES.equals(action));
        List<Uri> uris = new ArrayList<>();
        if (paths != null) {
            for (String p : paths) {
                if (p == null || p.isEmpty()) continue;
                File f = new File(p);
                // An existing file is reused as the CREATE target. Only a missing one is created,
                // and if creation fails that path is skipped.
                if (create && !f.exists()) {
                    try { f.createNewFile(); }
                    catch (Throwable t) {
                        NativeLog.w(TAG, "picker: could not create " + f + ": " + t);
                        continue;                  // skip this path
                    }
                }
                // Only existing regular files get a Uri. Directories and vanished paths are
                // skipped, and if every path is skipped the result becomes a cancel.
                if (f.isFile()) uris.add(HostDocumentsProvider.mint(f, canWrite));
            }
        }
        if (uris.isEmpty()) return null;
        Intent data = new Intent();
        if (uris.size() == 1) {
            data.setData(uris.get(0));
        } else {
            // The ClipData label is null and its MIME types are the accept types. The first Uri
            // seeds the clip and the rest are appended in pick order.
            ClipData cd = new ClipData(null, acceptMimes, new ClipData.Item(uris.get(0)));
            for (int i = 1; i < uris.size(); i++) cd.addItem(new ClipData.Item(uris.get(i)));
            data.setClipData(cd);
        }
        // Read is always granted. Write and persistable grants are added only when canWrite is
        // set.
        data.addFlags((canWrite
                ? Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION : 0)
                | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        NativeLog.i(TAG, "picker: " + uris.size() + " document(s) -> " + uris.get(0)
                + (uris.size() > 1 ? " (+" + (uris.size() - 1) + ")" : ""));
        // Record the grants carried by the result.
        MacApkUriGrants.grantFromIntent(data);
        return data;
    }

    /** Tree mode: the first non-empty path must be a directory not blocked from
     *  trees; the result is one tree Uri with read, write, persistable and prefix
     *  grants. */
    private static Intent treeResultData(String[] paths) {
        String p = null;
        if (paths != null) for (String s : paths)
            if (s != null && !s.isEmpty()) { p = s; break; }
        // Only the first non-empty path is used, and any further paths are ignored.
        if (p == null) return null;
        File dir = new File(p);
        if (!dir.isDirectory()) {
            NativeLog.w(TAG, "picker: tree pick is not a directory: " + dir);
            return null;
        }
        String reason = HostDocumentsProvider.blockedFromTree(dir);
        if (reason != null) {
            NativeLog.w(TAG, "picker: DocumentsUI refuses " + dir + " as a tree (" + reason + ")");
            return null;
        }
        String docId;
        try { docId = HostDocumentsProvider.mintTree(dir); }
        catch (Throwable t) {
            NativeLog.w(TAG, "picker: could not grant " + dir + ": " + t);
            return null;
        }
        // The tree Uri pairs the external storage documents authority with the id returned by
        // mintTree.
        Uri tree = DocumentsContract.buildTreeDocumentUri("com.android.externalstorage.documents", docId);
        Intent data = new Intent();
        data.setData(tree);
        data.addFlags(Intent.FLAG_GRANT_PREFIX_URI_PERMISSION
                | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
                | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        NativeLog.i(TAG, "picker: tree -> " + data.getData());
        MacApkUriGrants.grantFromIntent(data);
        return data;
    }

    private static void deliver(Pending p, int resultCode, Intent data) {
        // A null token means the caller did not ask for a result, so no result code is sent.
        if (p.token == null) {
            // The caller never asked for a result: only remove the cover.
            if (p.cover != null) p.cover.uncover();
            return;
        }
        // With a cover, SpecialAccessHandler orders the result delivery together with removing the
        // cover.
        if (p.cover != null) {
            SpecialAccessHandler.finishWithResult(p.cover, p.token, resultCode, data);
        } else {
            p.token.deliver(resultCode, data);
        }
    }

    // --- Native half -----------------------------------------------------------

    /** OPEN/SAVE panel. */
    private static native boolean nativePick(boolean create, boolean multiple,
            String[] mimes, String proposedName, long token);

    /** Mode + initial-dir aware entry: MODE_OPEN(0)/MODE_SAVE(1)/MODE_TREE(2).
     *  initialDir is an absolute directory path or null. */
    private static native boolean nativePickEx(int mode, boolean multiple, String[] mimes,
            String proposedName, String initialDir, long token);
}
