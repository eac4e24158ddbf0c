/*
 * Keeps account records (name, type, password, previous name, extras, tokens) in memory for one
 * properties file, reading the file on first access and rewriting the whole file after each
 * change. The factory hands out one shared instance per resolved path, so every caller of that
 * path shares the same list and the same lock. Public methods are synchronized on the instance:
 * each finds a record by its exact name and type pair, changes it, then calls save. save writes a
 * temp file with owner-only permissions and moves it over the target.
 */
package com.calvebex.accounts;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/**
 * CE-style account store kept as a flat Java-properties file.
 *
 * <p>Format: {@code n} = account count; {@code a.<i>.name} / {@code a.<i>.type}
 * / optional {@code a.<i>.pw} (password), {@code a.<i>.pn} (previous name);
 * {@code a.<i>.x.<key>} = extras; {@code a.<i>.t.<tokenType>} = cached auth
 * tokens. Loaded lazily on first use and saved atomically (temp file + rename)
 * on every mutation.
 */
public final class AccountStore {

  /* Caps applied when adding accounts. */
  public static final int MAX_ACCOUNTS = 100;
  /**
   * Applied by add to the length of name and type, counted in UTF-16 chars.
   */
  public static final int MAX_NAME_OR_TYPE = 200;

  /**
   * Keyed by canonical path, or the absolute path when that fails, and guarded by synchronizing on
   * the map itself; entries are never removed, so an instance lasts for the process.
   */
  private static final Map<String, AccountStore> STORES = new HashMap<>();

  private final File mFile;
  /**
   * Read and written only through recs(), which is reached only from synchronized methods.
   */
  private List<Rec> mRecs; // null = not loaded yet

  /**
   * Canonicalizing makes "dir/../acc" and "acc" map to one instance; if canonicalization throws,
   * the absolute path is used, which may give the same file a second key.
   */
  public static AccountStore at(File file) {
    String key;
    try {
      key = file.getCanonicalPath();
    } catch (IOException e) {
      key = file.getAbsolutePath();
    }
    synchronized (STORES) {
      AccountStore s = STORES.get(key);
      if (s == null) {
        // Built from the key so that mFile holds the resolved path.
        s = new AccountStore(new File(key));
        STORES.put(key, s);
      }
      return s;
    }
  }

  /**
   * A record's identity is the name and type pair; name is mutable only so rename can change it.
   */
  private static final class Rec {
    String name;
    final String type;
    String password;
    String previousName;
    final LinkedHashMap<String, String> extras = new LinkedHashMap<>();
    // tokenType -> token
    final LinkedHashMap<String, String> tokens = new LinkedHashMap<>();

    Rec(String name, String type) {
      this.name = name;
      this.type = type;
    }
  }

  private AccountStore(File file) {
    mFile = file;
  }

  public File file() {
    return mFile;
  }

  /**
   * If the file is missing or unreadable, load returns an empty list, and the next save then
   * writes out only what has been added since.
   */
  private List<Rec> recs() {
    if (mRecs == null) mRecs = load(mFile);
    return mRecs;
  }

  /**
   * Linear scan that returns the first match; a null name matches nothing because equals(null) is
   * false.
   */
  private Rec find(String name, String type) {
    for (Rec r : recs()) {
      if (r.name.equals(name) && r.type.equals(type)) return r;
    }
    return null;
  }

  public synchronized boolean add(String name, String type, String password,
      Map<String, String> extras) {
    if (name == null || type == null
        || name.length() > MAX_NAME_OR_TYPE || type.length() > MAX_NAME_OR_TYPE) {
      return false;
    }
    // A duplicate pair is rejected before the cap is checked.
    if (find(name, type) != null) return false;
    // With 100 records stored, the 101st add returns false.
    if (recs().size() >= MAX_ACCOUNTS) return false;
    Rec r = new Rec(name, type);
    r.password = password;
    if (extras != null) {
      for (Map.Entry<String, String> e : extras.entrySet()) {
        // Null keys are dropped; null values stay in memory but save skips them, so they are gone
        // after a reload.
        if (e.getKey() != null) r.extras.put(e.getKey(), e.getValue());
      }
    }
    recs().add(r);
    save();
    return true;
  }

  public synchronized boolean remove(String name, String type) {
    Rec r = find(name, type);
    if (r == null) return false;
    recs().remove(r);
    save();
    return true;
  }

  public synchronized boolean exists(String name, String type) {
    return find(name, type) != null;
  }

  /** Rows for the given types; null set = all types. Returns [name, type]. */
  public synchronized List<String[]> accounts(Set<String> types) {
    List<String[]> out = new ArrayList<>();
    for (Rec r : recs()) {
      if (types != null && !types.contains(r.type)) continue;
      out.add(new String[]{r.name, r.type});
    }
    return out;
  }

  /* --- userData (extras) ---------------------------------------------- */

  public synchronized String userData(String name, String type, String key) {
    Rec r = find(name, type);
    return r == null ? null : r.extras.get(key);
  }

  public synchronized void setUserData(String name, String type, String key, String value) {
    Rec r = find(name, type);
    if (r == null) return;
    // A null value removes the key rather than storing null.
    if (value == null) r.extras.remove(key);
    else r.extras.put(key, value);
    save();
  }

  /* --- auth tokens ----------------------------------------------------- */

  public synchronized String peekToken(String name, String type, String tokenType) {
    Rec r = find(name, type);
    return r == null ? null : r.tokens.get(tokenType);
  }

  /** Stores a token for the type; a null token clears it. */
  public synchronized boolean setToken(String name, String type, String tokenType, String token) {
    Rec r = find(name, type);
    if (r == null) return false;
    if (token == null) r.tokens.remove(tokenType);
    else r.tokens.put(tokenType, token);
    save();
    return true;
  }

  /**
   * Drops every cached token equal to {@code token} from accounts of
   * {@code type}. Returns the number of accounts that lost a token.
   */
  public synchronized int invalidateToken(String type, String token) {
    if (type == null || token == null) return 0;
    int freed = 0;
    for (Rec r : recs()) {
      if (!r.type.equals(type)) continue;
      // Counts accounts, not tokens: one account holding the same string under two token types
      // adds 1.
      freed += r.tokens.values().removeIf(token::equals) ? 1 : 0;
    }
    // Writes only when something was removed.
    if (freed > 0) save();
    return freed;
  }

  public synchronized String password(String name, String type) {
    Rec r = find(name, type);
    return r == null ? null : r.password;
  }

  /** Changing the password clears the account's cached tokens. */
  public synchronized boolean setPassword(String name, String type, String password) {
    Rec r = find(name, type);
    if (r == null) return false;
    r.password = password;
    r.tokens.clear();
    save();
    return true;
  }

  /** Rename the account, recording the previous name. */
  public synchronized boolean rename(String oldName, String type, String newName) {
    // The collision check also catches renaming to the same name, since find(newName) then finds
    // the record itself and the call returns false.
    if (newName == null || find(newName, type) != null) return false;
    Rec r = find(oldName, type);
    if (r == null) return false;
    // Only the latest prior name is kept: A then B then C leaves previousName as B.
    r.previousName = oldName;
    r.name = newName;
    save();
    return true;
  }

  public synchronized String previousName(String name, String type) {
    Rec r = find(name, type);
    return r == null ? null : r.previousName;
  }

  /* --- persistence ------------------------------------------------------ */

  private static List<Rec> load(File file) {
    List<Rec> out = new ArrayList<>();
    // A missing file is an empty store, not an error.
    if (!file.isFile()) return out;
    Properties props = new Properties();
    try (InputStream in = new FileInputStream(file)) {
      props.load(in);
    } catch (IOException e) {
      System.err.println("[accounts] could not read " + file + ": " + e);
      return out;
    }
    int n;
    try {
      // A non-numeric count is read as 0, so every row is ignored.
      n = Integer.parseInt(props.getProperty("n", "0"));
    } catch (NumberFormatException e) {
      n = 0;
    }
    // Rows with a missing name or type are skipped.
    for (int i = 0; i < n; i++) {
      String p = "a." + i + ".";
      String name = props.getProperty(p + "name");
      String type = props.getProperty(p + "type");
      // A skipped row leaves a gap, so list positions can differ from the file's indices.
      if (name == null || type == null) continue;
      Rec r = new Rec(name, type);
      r.password = props.getProperty(p + "pw");
      r.previousName = props.getProperty(p + "pn");
      out.add(r);
    }
    // Extras / tokens are stored as dynamic "a.<i>.x.<key>" / "a.<i>.t.<type>"
    // keys and attached to the record whose name+type match the indexed header.
    List<String> keys = new ArrayList<>(props.stringPropertyNames());
    // Sorting fixes the order in which extras and tokens are inserted into each record's maps.
    Collections.sort(keys);
    for (String key : keys) {
      if (!key.startsWith("a.")) continue;
      // For "a.3.x.lang": dot is 3, sub is 5, kind is "x", idx is 3, field is "lang". Header keys
      // such as "a.3.name" have no third dot and are skipped at the check below.
      int dot = key.indexOf('.', 2);
      if (dot < 0) continue;
      int sub = key.indexOf('.', dot + 1);
      if (sub < 0) continue;
      String kind = key.substring(dot + 1, sub);
      if (!kind.equals("x") && !kind.equals("t")) continue;
      int idx;
      try {
        idx = Integer.parseInt(key.substring(2, dot));
      } catch (NumberFormatException e) {
        continue;
      }
      if (idx < 0 || idx >= n) continue;
      // The owner is looked up by the header's name and type, not by list position, because
      // skipped rows shift positions; if two rows share a pair, the first record gets the extras
      // of both.
      String name = props.getProperty("a." + idx + ".name");
      String type = props.getProperty("a." + idx + ".type");
      Rec owner = null;
      for (Rec r : out) {
        if (r.name.equals(name) && r.type.equals(type)) { owner = r; break; }
      }
      if (owner == null) continue;
      String field = key.substring(sub + 1);
      if (kind.equals("x")) owner.extras.put(field, props.getProperty(key));
      else owner.tokens.put(field, props.getProperty(key));
    }
    return out;
  }

  private void save() {
    Properties props = new Properties();
    List<Rec> recs = recs();
    // Indices are renumbered from 0 on every save, so after one write the file's indices have no
    // gaps.
    props.setProperty("n", Integer.toString(recs.size()));
    for (int i = 0; i < recs.size(); i++) {
      Rec r = recs.get(i);
      String p = "a." + i + ".";
      props.setProperty(p + "name", r.name);
      props.setProperty(p + "type", r.type);
      if (r.password != null) props.setProperty(p + "pw", r.password);
      if (r.previousName != null) props.setProperty(p + "pn", r.previousName);
      for (Map.Entry<String, String> e : r.extras.entrySet()) {
        // Properties rejects null values, so they are left out.
        if (e.getValue() != null) props.setProperty(p + "x." + e.getKey(), e.getValue());
      }
      for (Map.Entry<String, String> e : r.tokens.entrySet()) {
        if (e.getValue() != null) props.setProperty(p + "t." + e.getKey(), e.getValue());
      }
    }
    File dir = mFile.getParentFile();
    try {
      if (dir != null && !dir.isDirectory()) {
        // The mkdirs result is not checked, and permissions are set only on a directory this call
        // found missing.
        dir.mkdirs();
        ownerOnly(dir, "rwx------"); // 0700: tokens live under it
      }
      File tmp = new File(dir, mFile.getName() + ".tmp");
      // createFile fails if the path exists, so a temp file left by an earlier failed save is
      // deleted first.
      Files.deleteIfExists(tmp.toPath());
      Files.createFile(tmp.toPath());
      ownerOnly(tmp, "rw-------"); // 0600 BEFORE any token bytes land
      try (OutputStream out = new FileOutputStream(tmp)) {
        props.store(out, "Mac.apk accounts_ce (AccountManagerService CE rows)");
      }
      // With ATOMIC_MOVE, readers see either the old file or the new one; a filesystem that cannot
      // move atomically throws an IOException, which is logged below and leaves the temp file
      // behind.
      Files.move(tmp.toPath(), mFile.toPath(),
          StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    } catch (IOException e) {
      // Failures are only logged; the in-memory change stays, so a true result from a mutator does
      // not mean the change was written.
      System.err.println("[accounts] could not write " + mFile + ": " + e);
    }
  }

  /** Best-effort 0600/0700 on the token file + its directory. */
  private static void ownerOnly(File f, String perms) {
    // On a non-POSIX filesystem this throws UnsupportedOperationException, which is logged, and
    // the write continues without the restriction.
    try {
      Files.setPosixFilePermissions(f.toPath(), PosixFilePermissions.fromString(perms));
    } catch (IOException | UnsupportedOperationException e) {
      System.err.println("[accounts] could not restrict " + f + ": " + e);
    }
  }
}
