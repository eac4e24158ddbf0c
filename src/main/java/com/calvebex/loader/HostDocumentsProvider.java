package com.calvebex.loader;

import android.content.ContentValues;
import android.content.MacApkUriGrants;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;
import android.provider.DocumentsProvider;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

/**
 * {@code com.android.externalstorage.documents}, published under the host
 * {@code com.android.externalstorage} identity.
 *
 * <p>Two grant kinds, two path models:
 * <ul>
 *   <li><b>Single-document grants</b> -- a minted token ↔ one host file, persisted in
 *       {@code host_documents.json}.</li>
 *   <li><b>Tree grants</b> -- a document id ↔ a host FOLDER the grant roots
 *       ({@code host_document_trees.json}). Everything under it resolves as a real file path
 *       ({@code TOKEN/rel/sub} ↔ {@code root/rel/sub}).</li>
 * </ul>
 *
 * <p>Legacy mode (dispatch flag off): the provider only answers query/getType/openFile for
 * single-document grants; mutations through the plain ContentProvider surface are refused.
 */
public final class HostDocumentsProvider extends DocumentsProvider {

    private static final String TAG = "Mac.apk.Documents";

    public static final String AUTHORITY = "com.android.externalstorage.documents";
    /** The host identity it runs under. */
    public static final String PACKAGE = "com.android.externalstorage";

    /** host_documents.json entries: {@code token -> {path, writable}}. */
    private static final class Doc {
        final String  path;
        final boolean writable;

        Doc(String path, boolean writable) {
            this.path = path;
            this.writable = writable;
        }
    }

    // token -> (path + writable). mint() persists every change.
    private static final ConcurrentHashMap<String, Doc> sDocs = new ConcurrentHashMap<>();
    private static volatile File sStore;

    // documentId -> host folder the grant roots (tree grants). Only loaded when tree grants are
    // on (see treesOn()).
    private static final ConcurrentHashMap<String, String> sTrees = new ConcurrentHashMap<>();
    private static volatile File sTreeStore;

    /** Tree grants are on only together with the dispatch engine. */
    static boolean treesOn() {
        return DocumentPickerHandler.TREE;
    }

    /** Load the persisted grant stores under {@code store}. Re-running re-reads the files. */
    static void init(File store) {
        if (store == null) return;
        // sStore is set before reading. Later persist() calls therefore write to this file even
        // when the read fails and the grants start empty.
        sStore = new File(store, ".calvebex/host_documents.json");
        try {
            File f = sStore;
            if (f.isFile()) {
                JSONObject o = new JSONObject(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
                // Existing in-memory entries are not cleared. A token missing from the file
                // survives a re-run, and a token present in the file replaces the in-memory one.
                for (Iterator<String> it = o.keys(); it.hasNext(); ) {
                    String token = it.next();
                    JSONObject v = o.optJSONObject(token);
                    if (v != null) {
                        sDocs.put(token, new Doc(v.optString("path"), v.optBoolean("writable")));
                    }
                }
            }
        } catch (Throwable t) {
            NativeLog.w(TAG, "host document grants unreadable (" + t + "); starting empty");
        }
        // Tree grants -- gated like the engine (see sTrees above).
        if (treesOn()) {
            sTreeStore = new File(store, ".calvebex/host_document_trees.json");
            try {
                File f = sTreeStore;
                if (f.isFile()) {
                    JSONObject o = new JSONObject(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
                    for (Iterator<String> it = o.keys(); it.hasNext(); ) {
                        String documentId = it.next();
                        String root = o.optString(documentId, null);
                        if (root != null && !root.isEmpty()) sTrees.put(documentId, root);
                    }
                }
            } catch (Throwable t) {
                NativeLog.w(TAG, "host document trees unreadable (" + t + "); starting empty");
            }
        }
        // Also seed the URI grant registry from the same store.
        MacApkUriGrants.init(store);
    }

    private static final SecureRandom RNG = new SecureRandom();

    /** A fresh random {@code calvebex:<32 hex>} token. */
    private static String newToken() {
        // 16 random bytes become 32 lowercase hex digits. The & 0xff stops negative bytes from
        // sign-extending, so byte -1 prints as "ff" rather than a longer form.
        byte[] buf = new byte[16];
        RNG.nextBytes(buf);
        StringBuilder sb = new StringBuilder("calvebex:");
        for (byte b : buf) sb.append(String.format("%02x", b & 0xff));
        return sb.toString();
    }

    /** {@code primary:} ids are on unless CALVEBEX_DOCS_PRIMARY_IDS is "0". */
    static boolean primaryIdsOn() {
        // An unset variable, or any value other than "0", leaves the ids on.
        return !"0".equals(System.getenv("CALVEBEX_DOCS_PRIMARY_IDS"));
    }

    /**
     * If {@code hostFile} lives under the external-storage root (directly or through a symlink
     * directly under it), the AOSP-shaped {@code primary:<rel>} document id; else null.
     */
    static String primaryIdFor(File hostFile) {
        if (!primaryIdsOn() || hostFile == null) return null;
        try {
            File root = SharedStorage.externalStorageRoot();
            String file = hostFile.getCanonicalPath();
            String rootPath = root.getCanonicalPath();
            if (file.equals(rootPath)) return "primary:";
            // The trailing "/" keeps a sibling such as <root>2/x from matching <root>. Example:
            // root /r and file /r/DCIM/a.jpg give primary:DCIM/a.jpg.
            if (file.startsWith(rootPath + "/")) {
                return "primary:" + file.substring(rootPath.length() + 1);
            }
            // Match through symlinks directly under the root and name the id after the link.
            File[] links = root.listFiles();
            if (links == null) return null;
            // Sorting makes the choice deterministic when two links resolve to the same target;
            // the first link by path wins.
            java.util.Arrays.sort(links);
            for (File link : links) {
                try {
                    if (!java.nio.file.Files.isSymbolicLink(link.toPath())) continue;
                    String target = link.getCanonicalPath();
                    if (file.equals(target)) {
                        return "primary:" + link.getName();
                    }
                    if (file.startsWith(target + "/")) {
                        return "primary:" + link.getName() + "/"
                                + file.substring(target.length() + 1);
                    }
                } catch (IOException ignored) {
                    // unresolvable link: skip.
                }
            }
            return null;
        } catch (Throwable t) {
            // Any failure returns null, so callers fall back to a random token.
            return null;
        }
    }

    /**
     * Mint a document id for a host file and persist it. Under shared storage the id is the
     * {@code primary:<rel>} shape; the storage root itself and anything else get a fresh random
     * {@code calvebex:} token.
     */
    static Uri mint(File hostFile, boolean writable) {
        String token = primaryIdFor(hostFile);
        // A bare "primary:" (the storage root itself) is not used as a single-document id and gets
        // a random token instead. Minting the same file under shared storage twice reuses its
        // primary: id, and the later writable flag replaces the earlier one.
        if (token == null || token.equals("primary:")) token = newToken();
        sDocs.put(token, new Doc(hostFile.getAbsolutePath(), writable));
        persist();
        return DocumentsContract.buildDocumentUri(AUTHORITY, token);
    }

    /**
     * Mint a tree grant rooted at {@code hostFile} and persist it. The id is the
     * {@code primary:<rel>} shape under shared storage (including {@code primary:} for the root
     * itself), else a random {@code calvebex:} token. Returns the minted id.
     */
    static String mintTree(File hostFile) throws IOException {
        String token = primaryIdFor(hostFile);
        // Unlike mint(), a tree grant on the storage root keeps the id "primary:". locate() treats
        // that id as containing every primary: id.
        if (token == null) token = newToken();
        // Tree roots are stored canonical, while single-document paths are stored absolute.
        sTrees.put(token, hostFile.getCanonicalPath());
        persistTrees();
        return token;
    }

    /**
     * Both persist methods lock the class, so only one writer uses a .tmp file at a time. Each
     * write is a full snapshot of the map.
     */
    private static synchronized void persist() {
        File store = sStore;
        // Before init() has run, grants live only in memory.
        if (store == null) {
            return;
        }
        try {
            JSONObject o = new JSONObject();
            for (java.util.Map.Entry<String, Doc> e : sDocs.entrySet()) {
                JSONObject v = new JSONObject();
                v.put("path", e.getValue().path);
                v.put("writable", e.getValue().writable);
                o.put(e.getKey(), v);
            }
            writeAtomically(store, o.toString());
        } catch (Throwable t) {
            NativeLog.w(TAG, "could not persist host document grants: " + t);
        }
    }

    private static synchronized void persistTrees() {
        File store = sTreeStore;
        if (store == null) return;
        try {
            JSONObject o = new JSONObject();
            for (java.util.Map.Entry<String, String> e : sTrees.entrySet()) {
                o.put(e.getKey(), e.getValue());
            }
            writeAtomically(store, o.toString());
        } catch (Throwable t) {
            NativeLog.w(TAG, "could not persist host document trees: " + t);
        }
    }

    private static void writeAtomically(File dest, String json) throws IOException {
        File parent = dest.getParentFile();
        if (parent != null) {
            parent.mkdirs();
        }
        // Writing a side file and then renaming it over the target means a reader or a crash sees
        // either the old file or the new one, never a partial one. If the filesystem cannot move
        // atomically, Files.move throws, and the caller only logs it.
        File tmp = new File(dest.getPath() + ".tmp");
        Files.write(tmp.toPath(), json.getBytes(StandardCharsets.UTF_8));
        Files.move(tmp.toPath(), dest.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    }

    // ---- strict engine ---------------------------------------------------------------------

    /** A resolved document id: the host file, its write grant, and for tree ids the tree token and root. */
    private static final class Resolved {
        final File file;
        final boolean writable;
        final String token;   // tree grant id, null for single-document grants
        final File root;      // folder the tree grant roots, null for single-document grants

        Resolved(File file, boolean writable, String token, File root) {
            this.file = file;
            this.writable = writable;
            this.token = token;
            this.root = root;
        }
    }

    private static final String[] DEFAULT_PROJECTION = {
            android.provider.DocumentsContract.Document.COLUMN_DOCUMENT_ID,
            android.provider.DocumentsContract.Document.COLUMN_MIME_TYPE,
            android.provider.DocumentsContract.Document.COLUMN_DISPLAY_NAME,
            android.provider.DocumentsContract.Document.COLUMN_LAST_MODIFIED,
            android.provider.DocumentsContract.Document.COLUMN_FLAGS,
            android.provider.DocumentsContract.Document.COLUMN_SIZE,
    };
    private static final String[] DEFAULT_ROOT_PROJECTION = {
            android.provider.DocumentsContract.Root.COLUMN_ROOT_ID,
            android.provider.DocumentsContract.Root.COLUMN_FLAGS,
            android.provider.DocumentsContract.Root.COLUMN_ICON,
            android.provider.DocumentsContract.Root.COLUMN_TITLE,
            android.provider.DocumentsContract.Root.COLUMN_DOCUMENT_ID,
            android.provider.DocumentsContract.Root.COLUMN_AVAILABLE_BYTES,

            android.provider.DocumentsContract.Root.COLUMN_QUERY_ARGS,
    };

    // ---- the surface -----------------------------------------------------------------------

    @Override
    public boolean onCreate() {
        return true;
    }

    /**
     * The info fields are adjusted before super.attachInfo so the parent sees the final
     * permissions, exported flag and owner package.
     */
    @Override    public void attachInfo(android.content.Context context, android.content.pm.ProviderInfo info) {
        // With the dispatch engine or grant enforcement on, unset read/write permissions become
        // MANAGE_DOCUMENTS and the provider is exported with URI grants.
        if (info != null) {
            if (info.readPermission == null) info.readPermission = android.Manifest.permission.MANAGE_DOCUMENTS;
            if (info.writePermission == null) info.writePermission = android.Manifest.permission.MANAGE_DOCUMENTS;
            info.exported = true;
            info.grantUriPermissions = true;
        }

        // Under enforcement, report the host storage package as the provider's owner.
        if (MacApkUriGrants.ENFORCE && info != null) {
            info.packageName = PACKAGE;
        }
        super.attachInfo(context, info);
    }

    /** Resolve a {@code content://<authority>/document/<token>} URI to its stored host document. */
    private static Doc docOf(Uri uri) throws FileNotFoundException {
        String token;
        try {
            token = DocumentsContract.getDocumentId(uri);
        } catch (Throwable t) {
            throw new FileNotFoundException("not a document URI: " + uri);
        }
        // Only single-document grants are known here. Tree ids return null, or throw, on the
        // legacy path.
        Doc d = (token != null) ? sDocs.get(token) : null;
        if (d == null) throw new FileNotFoundException("no such document: " + uri);
        return d;
    }

    /** A synthetic single-row document metadata cursor for the minted document. */
    private Cursor legacyQuery(Uri uri, String[] projection) {
        final Doc d;
        try {
            d = docOf(uri);
        } catch (FileNotFoundException e) {
            return null; // unknown token
        }
        File f = new File(d.path);
        // A caller's projection is honoured column by column. Unknown columns are filled with
        // null.
        String[] cols = (projection != null) ? projection : DEFAULT_PROJECTION;
        MatrixCursor c = new MatrixCursor(cols);
        Object[] row = new Object[cols.length];
        for (int i = 0; i < cols.length; i++) {
            switch (cols[i]) {
                case android.provider.DocumentsContract.Document.COLUMN_DOCUMENT_ID:
                    row[i] = DocumentsContract.getDocumentId(uri);
                    break;
                case android.provider.DocumentsContract.Document.COLUMN_MIME_TYPE:
                    row[i] = mimeOf(f);
                    break;
                case android.provider.DocumentsContract.Document.COLUMN_DISPLAY_NAME:
                    row[i] = f.getName();
                    break;
                case android.provider.DocumentsContract.Document.COLUMN_LAST_MODIFIED:
                    row[i] = f.lastModified();
                    break;
                case android.provider.DocumentsContract.Document.COLUMN_FLAGS:
                    // SUPPORTS_WRITE tracks the file's own writability.
                    row[i] = f.canWrite()
                            ? android.provider.DocumentsContract.Document.FLAG_SUPPORTS_WRITE
                            : 0;
                    break;
                case android.provider.DocumentsContract.Document.COLUMN_SIZE:
                    row[i] = f.length();
                    break;
                default:
                    row[i] = null;
                    break;
            }
        }
        c.addRow(row);
        return c;
    }

    private String legacyGetType(Uri uri) {
        try {
            Doc d = docOf(uri);
            return mimeOf(new File(d.path));
        } catch (FileNotFoundException e) {
            return null;
        }
    }

    static String mimeOf(File f) {
        String name = f.getName();
        int dot = name.lastIndexOf('.');
        String ext = (dot >= 0) ? name.substring(dot + 1).toLowerCase(java.util.Locale.ROOT) : "";
        String mime = null;
        try {
            mime = android.webkit.MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
        } catch (Throwable ignored) {
            // no mime; fall back to octet-stream
        }
        return (mime != null) ? mime : "application/octet-stream";
    }

    private ParcelFileDescriptor legacyOpenFile(Uri uri, String mode) throws FileNotFoundException {
        Doc d = docOf(uri);
        // A write mode on a read-only grant is refused.
        String m = (mode == null) ? "r" : mode;
        // "w", "t" and "a" all imply writing, so "rw", "wt" and "rwt" all need a writable grant. A
        // null mode is read as "r".
        if ((m.contains("w") || m.contains("t") || m.contains("a")) && !d.writable) {
            throw new SecurityException("Permission Denial: writing " + uri
                    + " requires a write grant");
        }
        return ParcelFileDescriptor.open(new File(d.path),
                ParcelFileDescriptor.parseMode(m));
    }

    // ---- DocumentsProvider surface ---------------------------------------------------------

    /** No roots are offered. */
    @Override
    public Cursor queryRoots(String[] projection) {
        // An empty cursor that carries the column names, so callers can still read the schema.
        return new MatrixCursor(
                projection != null ? projection : DEFAULT_ROOT_PROJECTION);
    }

    /** Document info cursor for a document id. */
    @Override
    public Cursor queryDocument(String documentId, String[] projection) throws FileNotFoundException {
        MatrixCursor result = new MatrixCursor(projection != null ? projection : DEFAULT_PROJECTION);
        Resolved r = resolve(documentId);
        includeFile(result, documentId, r.file);
        return result;
    }

    /** Children cursor of a tree document, hiding the restricted app folders. */
    @Override
    public Cursor queryChildDocuments(String parentDocumentId, String[] projection, String sortOrder) throws FileNotFoundException {
        Resolved rr = resolve(parentDocumentId);
        MatrixCursor result = new MatrixCursor(projection != null ? projection : DEFAULT_PROJECTION);
        final File parent = rr.file;
        if (!shouldShow(parent)) {
            Log.w(TAG, "No permission to access parentDocumentId: " + parentDocumentId);
            return result;
        }
        // Only tree documents can list children, because child ids are built from a tree token.
        // Single-document grants and plain files yield an empty cursor.
        if (!parent.isDirectory() || rr.token == null) {
            Log.w(TAG, "parentDocumentId '" + parentDocumentId + "' is not Directory");
            return result;
        }
        final File[] files = parent.listFiles();
        if (files != null) {
            for (File file : files) {
                if (shouldShow(file)) {
                    includeFile(result, docIdFor(rr, file), file);
                }
            }
        }
        return result;
    }

    /** Hides Android/data, Android/obb and Android/sandbox on shared storage. */
    private static boolean shouldShow(File document) {
        try {
            final String path = document.getCanonicalPath();
            String root = SharedStorage.externalStorageRoot().getCanonicalPath();
            String[] hide = {"data", "obb", "sandbox"};
            for (String sub : hide) {
                // Only the three folders themselves are hidden, case-insensitively. Their
                // descendants are hidden through restrictedInitial in blockedFromTree.
                if (path.equalsIgnoreCase(root + "/Android/" + sub)) {
                    return false;
                }
            }
            return true;
        } catch (IOException e) {
            return true; // unresolvable -> don't hide
        }
    }

    /** add a row to the doc info cursor. */
    private void includeFile(MatrixCursor result, String documentId, File file) {
        String[] columns = result.getColumnNames();
        MatrixCursor.RowBuilder row = result.newRow();
        final String mimeType = documentType(file);
        // The name-based add silently skips columns that are absent from the projection. The
        // index-based adds below check indexOf first.
        row.add(Document.COLUMN_DOCUMENT_ID, documentId);
        row.add(Document.COLUMN_MIME_TYPE, mimeType);
        int index = indexOf(columns, Document.COLUMN_FLAGS);
        if (index != -1) {
            int flags = 0;
            if (file.canWrite()) {
                if (mimeType.equals(Document.MIME_TYPE_DIR)) {
                    flags =flags| Document.FLAG_DIR_SUPPORTS_CREATE | Document.FLAG_SUPPORTS_DELETE;
                    flags|=Document.FLAG_SUPPORTS_RENAME | Document.FLAG_SUPPORTS_MOVE;
                    // Folders that may not be picked as a tree say so.
                    if (blockedFromTree(file) != null) {
                        flags |= Document.FLAG_DIR_BLOCKS_OPEN_DOCUMENT_TREE;
                    }
                } else {
                    flags = flags | Document.FLAG_SUPPORTS_WRITE | Document.FLAG_SUPPORTS_DELETE;
                    flags |= Document.FLAG_SUPPORTS_RENAME | Document.FLAG_SUPPORTS_MOVE;
                }
            }
            if (mimeType.startsWith("image/")) {
                flags |= Document.FLAG_SUPPORTS_THUMBNAIL; // openDocumentThumbnail is overridden
            }
            if (typeSupportsMetadata(mimeType)) {
                flags|= Document.FLAG_SUPPORTS_METADATA;
            }
            row.add(index, flags);
        }
        index = indexOf(columns, Document.COLUMN_DISPLAY_NAME);
        if (index != -1) {
            String displayName = file.getName();
            row.add(index, displayName);
        }
        index = indexOf(columns, Document.COLUMN_LAST_MODIFIED);
        if (index != -1) {
            final long lastModified = file.lastModified();
            // Timestamps within a year of the epoch are left out as invalid.
            if (lastModified > 8760L*60*60*1000) {
                row.add(index, lastModified);
            }
        }
        index = indexOf(columns, Document.COLUMN_SIZE);
        if (index != -1) {
            row.add(index, file.length());
        }
    }

    private static int indexOf(String[] array, String value) {
        for (int i = 0; i < array.length; i++) {
            if (value.equals(array[i])) {
                return i; }
        }
        return -1;
    }

    /** Only directories report metadata. */
    private static boolean typeSupportsMetadata(String type) {
        return Document.MIME_TYPE_DIR.equals(type);
    }

    /**
     * Why {@code dir} may not be picked as a tree: returns the reason, or null if it may.
     */
    static String blockedFromTree(File dir) {
        try {
            if (dir == null || !dir.isDirectory()) return null;
            String canon = dir.getCanonicalPath();
            // The checks run from the widest scope down. The Download and Android names are
            // compared without regard to case.
            if ("/".equals(canon)) return "the host filesystem root";
            if (canon.equals(new File(SharedStorage.androidRoot()).getCanonicalPath())) return "the app's android root (its whole device filesystem)";
            String shared = SharedStorage.externalStorageRoot().getCanonicalPath();
            if (canon.equals(shared)) return "the root of shared storage";
            if (canon.equalsIgnoreCase(shared + "/" + Environment.DIRECTORY_DOWNLOADS)) return "shared storage's Download folder";
            if (canon.equalsIgnoreCase(shared + "/Android")) return "shared storage's Android folder";
            if (restrictedInitial(dir)) return "an app-private Android/data, obb or sandbox folder";
            return null;
        } catch (IOException e) {
            throw new IllegalArgumentException(
                    "Failed to determine if " + dir + " should block from tree : " + e);
        }
    }

    private static String canonicalOr(File f) {
        try {
            return f.getCanonicalPath();
        } catch (IOException e) {
            return f.getAbsolutePath();
        }
    }

    @Override
    public boolean isChildDocument(String parentDocumentId, String documentId) {
        try {
            // locate is used without strictness or an existence check, so an ungranted primary: id
            // can still be compared. Only the child must exist.
            File parent = locate(parentDocumentId, false).file.getCanonicalFile();
            Resolved childR = locate(documentId, false);
            if (!childR.file.exists()) {
                throw new FileNotFoundException("Missing file for " + documentId);
            }
            File childFile = childR.file.getCanonicalFile();
            return contains(parent.getPath(), childFile.getPath());
        } catch (IOException e) {
                throw new IllegalArgumentException(
                        "Failed to determine if " + documentId
                                + " is child of " + parentDocumentId + ": " + e);
        }
    }

    @Override
    public String getDocumentType(String documentId) throws FileNotFoundException {
        return documentType(resolve(documentId).file);
    }

    private static String documentType(File file) {
        return file.isDirectory() ? Document.MIME_TYPE_DIR : mimeOf(file);
    }

    // strict engine -----------------------------------------------------------------------------

    /**
     * Resolve a document id to an existing host file. Tree ids are canonicalized and must stay
     * inside their tree root.
     */
    private static Resolved resolve(String documentId) throws FileNotFoundException {
        Resolved r = locate(documentId, true);
        if (r.root != null) {
            File root;
            File file;
            try {
                root = r.root.getCanonicalFile();
                file = r.file.getCanonicalFile();
            } catch (IOException e) {
                throw new FileNotFoundException("Failed to canonicalize path for " + documentId);
            }
            // Both sides are canonical, so symlinks and ".." are resolved before the check. A link
            // inside the tree that points outside the root resolves outside it and is rejected.
            if (!contains(root.getPath(), file.getPath())) {
                throw new FileNotFoundException("no such document: " + documentId);
            }
        }
        // Existence is checked after containment, so an out-of-tree path is reported as missing
        // without revealing whether it exists.
        if (!r.file.exists()) {
            throw new FileNotFoundException("Missing file for " + documentId + " at " + r.file);
        }
        return r;
    }

    /**
     * Map a document id to its host file without checking existence. {@code strict=true} also
     * rejects empty, "." and ".." segments below a tree root; {@code strict=false} lets an
     * ungranted {@code primary:} id map read-only onto shared storage.
     */
    private static Resolved locate(String documentId, boolean strict) throws FileNotFoundException {
        if (documentId == null) {
            throw new FileNotFoundException("no such document: " + null);
        }
        // Single-document grants are looked up first. A single grant whose id equals a tree id or
        // tree path (both can be primary:<rel>) shadows the tree mapping for that id.
        Doc single = sDocs.get(documentId);
        if (single != null) {
            return new Resolved(new File(single.path), single.writable, null, null);
        }
        if (treesOn() && documentId.startsWith("primary:")) {
            // Pick the longest granted primary: tree that contains the id.
            String root = null;
            // When several granted primary: trees contain the id, the longest prefix wins. With
            // trees primary:DCIM and primary:DCIM/Camera, the id primary:DCIM/Camera/a.jpg
            // resolves under primary:DCIM/Camera. The "/" boundary keeps primary:DCIM2/x out of
            // primary:DCIM.
            for (String t : sTrees.keySet()) {
                if (!t.startsWith("primary:")) continue;
                boolean inside;
                if (documentId.equals(t)) inside = true;
                else if (t.equals("primary:")) inside = true; // the shared-storage root contains every primary: id
                else inside = documentId.startsWith(t + "/");
                if (inside && (root == null || t.length() > root.length())) {
                    root = t;
                }
            }
            if (root == null) {
                if (strict) {
                    throw new FileNotFoundException("no such document: " + documentId);
                } else {
                    // Only the non-strict lookup used by isChildDocument reaches here. The id maps
                    // read-only onto shared storage, with no tree token or root, and existence is
                    // not checked.
                    return new Resolved(
                            new File(SharedStorage.externalStorageRoot(),
                                    documentId.substring("primary:".length())),
                            false, null, null);
                }
            }
            File rootFile = new File(sTrees.get(root));
            if (documentId.equals(root)) {
                File file = rootFile;
                return new Resolved(file, true, root, rootFile);
            }
            // Example: tree "primary:" with id "primary:DCIM/a" gives rel "DCIM/a". Tree
            // "primary:DCIM" with id "primary:DCIM/a" gives "/a", and the loop below strips it to
            // "a".
            String rel = documentId.substring(root.length());
            while (rel.startsWith("/")) rel = rel.substring(1);
            if (strict) {
                // The -1 limit keeps trailing empty segments, so "a/", "a//b", "./a" and "a/.."
                // are all rejected before any file is built.
                for (String seg : rel.split("/", -1)) {
                    if (seg.isEmpty() || ".".equals(seg) || "..".equals(seg)) {
                        throw new FileNotFoundException("no such document: " + documentId);
                    }
                }
            }
            File file = new File(rootFile, rel);
            return new Resolved(file, true, root, rootFile);
        }
        if (treesOn() && documentId.startsWith("calvebex:")) {
            // A minted tree token is the root; everything below resolves as a path under its folder.
            int slash = documentId.indexOf('/');
            String root = slash < 0 ? documentId : documentId.substring(0, slash);
            String tree = sTrees.get(root);
            if (tree == null) {
                throw new FileNotFoundException("no such document: " + documentId);
            }
            File rootFile = new File(tree);
            if (slash < 0) {
                return new Resolved(rootFile, true, root, rootFile);
            }
            String rel = documentId.substring(slash + 1);
            if (strict) {
                for (String seg : rel.split("/", -1)) {
                    if (seg.isEmpty() || ".".equals(seg) || "..".equals(seg)) {
                        throw new FileNotFoundException("no such document: " + documentId);
                    }
                }
            }
            return new Resolved(new File(rootFile, rel), true, root, rootFile);
        }
        throw new FileNotFoundException("no such document: " + documentId);
    }

    /**
     * The document id naming {@code file} inside the tree {@code pr} belongs to: the tree token
     * plus the path relative to the tree root.
     */
    private static String docIdFor(Resolved pr, File file) throws FileNotFoundException {
        if (pr.token == null) throw new FileNotFoundException("not in a tree: " + file);
        // Absolute paths are compared, not canonical ones. The file must be spelled under pr.root
        // as given, which holds for files built from it by new File or listFiles. Example: token
        // "primary:" with root /s and file /s/DCIM/a gives primary:DCIM/a. A calvebex: token with
        // the same file gives calvebex:<hex>/DCIM/a.
        String root = pr.root.getAbsolutePath();
        String child = file.getAbsolutePath();
        if (child.equals(root)) return pr.token;
        // A root that already ends in "/" (the filesystem root "/") is not doubled before the
        // prefix test.
        if (!child.startsWith(root.endsWith("/") ? root : root + "/")) throw new FileNotFoundException("Failed to find root that contains " + child);
        String rel = child.substring(root.length());
        while (rel.startsWith("/")) rel = rel.substring(1);
        return pr.token.endsWith(":") ? pr.token + rel : pr.token + "/" + rel;
    }

    /**
     * AOSP FileUtils.contains: {@code rootPath} must be an ancestor of (or the same as)
     * {@code childPath}.
     */
    static boolean contains(String rootPath, String childPath) {
        // This is a pure string comparison with no normalization, so callers canonicalize first.
        // Root /a/b contains /a/b and /a/b/c, but not /a/bc.
        if (rootPath.equals(childPath)) return true;
        if (!rootPath.endsWith("/")) rootPath += "/";
        return childPath.startsWith(rootPath);
    }

    // ---- document operations ---------------------------------------------------------------

    private void requireWrite(Resolved r, String documentId) {
        if (!r.writable) {
            throw new SecurityException("Permission Denial: writing " + getClass().getName() + " uri "
                    + DocumentsContract.buildDocumentUri(AUTHORITY, documentId) + " from pid="
                    + android.os.Process.myPid()
                    + ", uid=" + android.os.Binder.getCallingUid()
                    + " requires android.permission.MANAGE_DOCUMENTS, or grantUriPermission()");
        }
    }

    /**
     * Host File for a {@code content://<AUTHORITY>/document/...} or {@code .../tree/.../document/...}
     * Uri, resolved through the same engine as every provider entry. null for other URIs or
     * unresolvable ids.
     */
    static File fileForUri(Uri uri) {
        // Two URI shapes are accepted: document/<id> and tree/<tree>/document/<id>. In both, the
        // document id is what gets resolved.
        if (uri == null || !AUTHORITY.equals(uri.getAuthority())) return null;
        java.util.List<String> segs = uri.getPathSegments();
        boolean isDoc = (segs.size() == 2 && "document".equals(segs.get(0)))
                || (segs.size() == 4 && "tree".equals(segs.get(0)) && "document".equals(segs.get(2)));
        if (!isDoc) return null;
        try {
            return resolve(DocumentsContract.getDocumentId(uri)).file;
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * Whether {@code f} is Android/data, Android/obb, Android/sandbox on shared storage or any
     * descendant of them.
     */
    static boolean restrictedInitial(File f) {
        try {
            final String path = f.getCanonicalPath();
            // Unlike shouldShow, this also matches everything below the three folders,
            // case-insensitively. Example: <root>/android/DATA/x matches.
            final String android = SharedStorage.externalStorageRoot().getCanonicalPath() + "/Android";
            for (String sub : new String[]{"data", "obb", "sandbox"}) {
                if (containsIgnoreCase(android + "/" + sub, path)) return true;
            }
            return false;
        } catch (IOException e) {
            return false;
        }
    }

    private static boolean containsIgnoreCase(String rootPath, String childPath) {
        // Locale.ROOT keeps the comparison independent of the default locale.
        return contains(rootPath.toLowerCase(java.util.Locale.ROOT),
                childPath.toLowerCase(java.util.Locale.ROOT));
    }

    @Override
    public ParcelFileDescriptor openDocument(String documentId, String mode, CancellationSignal signal)
            throws FileNotFoundException {
        Resolved rr = resolve(documentId);
        String m = (mode == null) ? "r" : mode;
        if (m.contains("w") || m.contains("t") || m.contains("a")) {
            requireWrite(rr, documentId);
        }
        return ParcelFileDescriptor.open(rr.file, ParcelFileDescriptor.parseMode(m));
    }

    @Override
    public AssetFileDescriptor openDocumentThumbnail(String documentId, Point sizeHint, CancellationSignal signal)
            throws FileNotFoundException {
        return DocumentsContract.openImageThumbnail(resolve(documentId).file);
    }

    @Override
    public String createDocument(String parentDocumentId, String mimeType, String displayName) throws FileNotFoundException {
        Resolved rr = resolve(parentDocumentId);
        // Tree grants always resolve writable. Only a single-document grant can be read-only here.
        requireWrite(rr, parentDocumentId);
        final String sanitizedDisplayName = buildValidFatFilename(displayName);
        final File parent = rr.file;
        // Only tree folders can take children, because the new id is built from the tree token.
        if (!parent.isDirectory() || rr.token == null) {
            throw new IllegalArgumentException("Parent document isn't a directory");
        }
        // The free name is chosen before creation. If another file appears in between, mkdir or
        // createNewFile returns false and the call fails.
        final File file = buildUniqueFile(parent, mimeType, sanitizedDisplayName);
        if (Document.MIME_TYPE_DIR.equals(mimeType)) {
            if(!file.mkdir()) {
                throw new IllegalStateException("Failed to mkdir " + file);
            }
        } else {
            try {
                if (!file.createNewFile()) {
                    throw new IllegalStateException("Failed to touch " + file);
                }
            } catch (IOException e) {
                throw new IllegalStateException("Failed to touch " + file + ": " + e);
            }
        }
        return docIdFor(rr, file);
    }

    @Override
    public String renameDocument(String documentId, String displayName) throws FileNotFoundException {
        Resolved rr = resolve(documentId);
        requireWrite(rr, documentId);
        final String sanitizedDisplayName = buildValidFatFilename(displayName);
        final File file = rr.file;
        // The file stays in the same folder. If the name is taken, a counter is added, so "a.txt"
        // may become "a (1).txt".
        File renamedFile = buildUniqueFile(file.getParentFile(), sanitizedDisplayName);
        if (!file.renameTo(renamedFile)) {
            throw new IllegalStateException("Failed to rename to " + renamedFile);
        }
        // A single-document id is fixed, so only the stored path moves. A null return tells the
        // caller the id is unchanged.
        if (rr.token == null) {
            sDocs.put(documentId, new Doc(renamedFile.getAbsolutePath(), rr.writable));
            persist();
            return null;
        }
        if (documentId.equals(rr.token)) {
            // renaming the TREE ROOT itself: its id stays, the grant follows the folder.
            sTrees.put(rr.token, canonicalOr(renamedFile));
            persistTrees();
            return null;
        }
        // Below a tree root the id is the path, so a rename yields a new id. Grants on the old id
        // are revoked.
        String renamedDocId = docIdFor(rr, renamedFile);
        onDocIdDeleted(documentId);
        return !documentId.equals(renamedDocId) ? renamedDocId : null;
    }

    @Override
    public String moveDocument(String documentId, String sourceParentDocumentId, String targetParentDocumentId) throws FileNotFoundException {
        Resolved rr = resolve(documentId);
        requireWrite(rr, documentId);
        Resolved tr = resolve(targetParentDocumentId);
        requireWrite(tr, targetParentDocumentId);
        final File file = rr.file;
        final File targetParent = tr.file;
        // Unlike create and rename, a move keeps the name and adds no counter, so any existing
        // destination is refused.
        final File destination = new File(targetParent, file.getName());
        if (destination.exists()) {
            throw new IllegalStateException("Already exists " + destination);
        }
        if (!file.renameTo(destination)) {
            throw new IllegalStateException("Failed to move to " + destination);
        }
        if (rr.token == null) {
            sDocs.put(documentId, new Doc(destination.getAbsolutePath(), rr.writable));
            persist();
        } else if (documentId.equals(rr.token)) {
            sTrees.put(rr.token, canonicalOr(destination));
            persistTrees();
        } else {
            onDocIdDeleted(documentId); // the old id no longer names a file
        }
        // With a single-document target parent there is no tree to name the result in, so a tree
        // child gets a newly minted single-document id and other documents keep their original id.
        if (tr.token == null && rr.token != null && !documentId.equals(rr.token)) {
            return DocumentsContract.getDocumentId(mint(destination, rr.writable));
        }
        return tr.token != null ? docIdFor(tr, destination) : documentId;
    }

    @Override
    public void deleteDocument(String documentId) throws FileNotFoundException {
        Resolved rr = resolve(documentId);
        requireWrite(rr, documentId);
        final File file = rr.file;
        // Children first, then itself -- symlinked children are unlinked, never followed.
        if (file.isDirectory()) {
            deleteContentsNoFollow(file);
        }
        if (file.exists() && !file.delete()) {
            throw new IllegalStateException("Failed to delete " + file);
        }
        // Grants are revoked only after the file is gone; a failed delete throws before reaching
        // this line.
        onDocIdDeleted(documentId);
    }

    /**
     * Delete every child of {@code dir} without following links: a symlink child is removed as a
     * link, never walked through.
     */
    private static void deleteContentsNoFollow(File dir) {
        File[] children = dir.listFiles();
        if (children == null) {
            return; // unreadable -- nothing to drain
        }
        for (File child : children) {
            // isLink is checked first because isDirectory follows links. A link to a folder is
            // therefore deleted as a link, and the folder it points to is left untouched.
            if (!SharedStorage.isLink(child.toPath(), null) && child.isDirectory()) {
                deleteContentsNoFollow(child);
            }
            if (!child.delete()) {
                Log.w(TAG, "Failed to delete " + child);
            }
        }
    }

    /** Revoke URI grants held on an id that no longer names its file. */
    private static void onDocIdDeleted(String documentId) {
        MacApkUriGrants.revoke(DocumentsContract.buildDocumentUri(AUTHORITY, documentId));
    }

    /**
     * The chain of document ids from the root (the given parent, else the tree root, else the
     * document itself) down to {@code childDocumentId}, root first.
     */
    @Override
    public DocumentsContract.Path findDocumentPath(String parentDocumentId, String childDocumentId) throws FileNotFoundException {
        Resolved child = resolve(childDocumentId);
        final File rootDir;
        // With no parent given, a tree document's path starts at its tree root. A single-document
        // grant's path is just the document itself.
        if (parentDocumentId == null || parentDocumentId.isEmpty()) {
            rootDir = child.root != null? child.root : child.file;
        } else {
            rootDir = resolve(parentDocumentId).file;
        }
        File current = child.file;
        if (!current.exists()) {
            throw new FileNotFoundException(current + " is not found.");
        }
        if (!contains(rootDir.getAbsolutePath(), current.getAbsolutePath())) {
            throw new FileNotFoundException(current + " is not found under " + rootDir);
        }
        List<String> path = new ArrayList<>();
        while (current != null && contains(rootDir.getAbsolutePath(), current.getAbsolutePath())) {
            // Inserting at index 0 builds the list root-first. Example: tree "primary:" rooted at
            // /s, with child /s/DCIM/a.jpg, gives [primary:, primary:DCIM, primary:DCIM/a.jpg].
            path.add(0, child.token != null ? docIdFor(child, current) : childDocumentId);
            // Stop at the tree root, or after the single entry of a non-tree grant.
            if (child.token == null || current.getAbsolutePath().equals(child.root.getAbsolutePath())) {
                break;
            }
            current = current.getParentFile();
        }
        return new DocumentsContract.Path(null, path);
    }

    @Override
    public Bundle getDocumentMetadata(String documentId) throws FileNotFoundException {
        File file = resolve(documentId).file;
        if (!file.exists()) {
            throw new FileNotFoundException("Can't find the file for documentId: " + documentId);
        }
        final Bundle out = new Bundle();
        if (Document.MIME_TYPE_DIR.equals(documentType(file))) {
            // Count and sum the sizes of all files under the directory.
            final long[] count = {0};
            final long[] size = {0};
            try {
                java.nio.file.Files.walkFileTree(
                        file.toPath(), new java.nio.file.SimpleFileVisitor<Path>() {
                            @Override
                            public FileVisitResult visitFile(Path path, BasicFileAttributes attrs) {
                                // Links are not followed by default, so a symlink is counted here
                                // with its own attributes, and its target is not walked.
                                count[0]++;
                                size[0] += attrs.size();
                                return java.nio.file.FileVisitResult.CONTINUE;
                            }

                            @Override
                            public FileVisitResult visitFileFailed(Path file, IOException exec) {
                                // unreadable entries are skipped
                                return java.nio.file.FileVisitResult.CONTINUE;
                            }
                        });
            } catch (IOException e) {
                Log.e(TAG, "An error occurred retrieving the metadata", e);
                // A walk failure yields null rather than partial counts.
                return null;
            }
            out.putLong(DocumentsContract.METADATA_TREE_COUNT, count[0]);
            out.putLong(DocumentsContract.METADATA_TREE_SIZE, size[0]);
        } else {
            Log.w(TAG, "Unsupported type " + documentType(file) + ". Returning empty metadata.");
            return null;
        }
        return out;
    }

    // ---- file name helpers -----------------------------------------------------------------

    private static boolean isValidFatFilenameChar(char c) {
        // Control characters 0x00 through 0x1F are all rejected.
        if ((0x00 <= c && c <= 0x1F)) {
            return false;
        }
        switch (c) {
            case 0x22: // "
            case 0x2A: // *
            case 0x2F: // /
            case 0x3A: // :
            case 0x3C: // <
            case 0x3E: // >
            case 0x3F: // ?
            case 0x5C: // \
            case 0x7C: // |
            case 0x7F: // DEL
                return false;
            default:
                return true;
        }
    }

    /***
     *Returns a valid filename by replacing invalid characters with '_'
     * and trimming the name if its too long for a FAT file system.
     */
    static String buildValidFatFilename(String name) {
        // Empty, null, "." and ".." would not name a new entry in the folder, so they become
        // "(invalid)".
        if (name == null || name.isEmpty() || ".".equals(name) || "..".equals(name)) {
            return "(invalid)";
        }
        final StringBuilder res = new StringBuilder(name.length());
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            res.append(isValidFatFilenameChar(c)? c : '_');
        }
        trimFilename(res, 255);
        return res.toString();
    }

    /**
     * maxBytes counts UTF-8 bytes, not chars. An over-long name loses middle chars until it fits
     * in maxBytes - 3, then gets "..." (3 bytes). Example: a 300-byte ASCII name loses 48 chars,
     * giving 252 + 3 = 255.
     */
    private static void trimFilename(StringBuilder str, int maxBytes) {
        byte[] data = str.toString().getBytes(StandardCharsets.UTF_8);
        if (data.length > maxBytes) {
            maxBytes -= 3;
            while (data.length > maxBytes) {
                str.deleteCharAt(str.length() / 2);
                data = str.toString().getBytes(StandardCharsets.UTF_8);
            }
            // insert 3 dots at the middle
            str.insert(str.length() / 2, "...");
        }
    }


    private static File buildUniqueFileWithExtension(File parent, String name, String ext) throws FileNotFoundException {
        File file = buildFile(parent, name, ext);
        // If conflicting file, try adding counter suffix.
        int i = 0;
        while (file.exists()) {
            // The bare name is tried first, then " (1)" through " (32)", so 33 candidates in all
            // before giving up.
            if (i++ >= 32) {
                throw new FileNotFoundException("Failed to create unique file");
            }
            file = buildFile(parent, name + " (" + i + ")", ext);
        }
        return file;
    }

    static File buildUniqueFile(File parent, String mimeType, String displayName) throws FileNotFoundException {
        String[] parts = splitFileName(mimeType, displayName);
        return buildUniqueFileWithExtension(parent, parts[0], parts[1]);
    }

    static File buildUniqueFile(File parent, String displayName) throws FileNotFoundException {
        final String name;
        final String ext;
        // The split is at the last dot, so "archive.tar.gz" is treated as name "archive.tar" and
        // ext "gz". A taken name becomes "archive.tar (1).gz".
        final int lastDot = displayName.lastIndexOf('.');
        if (lastDot >= 0) {
            name = displayName.substring(0, lastDot);
            ext = displayName.substring(lastDot + 1);
        } else {
            name = displayName;
            ext = null;
        }
        return buildUniqueFileWithExtension(parent, name, ext);
    }

    static String[] splitFileName(String mimeType, String displayName) {
        String name;
        String ext;
        final android.webkit.MimeTypeMap mimeTypeMap = android.webkit.MimeTypeMap.getSingleton();

        // directories have no extension
        if (Document.MIME_TYPE_DIR.equals(mimeType)) {
            name = displayName;
            ext = null;
        } else {
            final int lastDot = displayName.lastIndexOf('.');
            final String mimeFromName;
            if (lastDot >= 0) {
                name = displayName.substring(0, lastDot);
                ext = displayName.substring(lastDot + 1);
                mimeFromName = mimeTypeMap.getMimeTypeFromExtension(ext.toLowerCase(java.util.Locale.ROOT));
            } else {
                name = displayName;
                ext = null;
                mimeFromName = null;
            }
            // An extension with no known type counts as octet-stream.
            String mimeFromType = mimeFromName != null ? mimeFromName : "application/octet-stream";
            String extFromType = "application/octet-stream".equals(mimeType) ? null : mimeTypeMap.getExtensionFromMimeType(mimeType);
            // Name and requested type disagree: keep the whole name and append the type's extension.
            if (!java.util.Objects.equals(mimeType, mimeFromType)) {
                if (!java.util.Objects.equals(ext, extFromType)) {
                    name = displayName;
                    ext = extFromType;
                }
            }
        }
        if (ext == null) {
            ext = "";
        }
        return new String[] {name, ext};
    }

    private static File buildFile(File parent, String name, String ext) {
        if (ext == null || ext.isEmpty()) {
            return new File(parent, name);
        } else {
            return new File(parent, name + "." + ext);
        }
    }
}
