/*
 * Exercises AccountStore against a properties file in a per-test temporary folder. One test writes
 * through a first store, checks the raw file, then opens a second store on a byte copy and reads
 * each stored piece back. The other test checks that over-long names, duplicates and adds past the
 * account cap are refused.
 */
package com.calvebex.accounts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.util.Map;
import java.util.Properties;
import java.io.FileReader;

public class AccountStoreTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void roundTripsThroughItsFile() throws Exception {
        File f = new File(tmp.getRoot(), "accounts_ce.properties");
        AccountStore s = AccountStore.at(f);
        assertTrue(s.add("ann", "t", "pw", Map.of("k", "v")));
        s.setToken("ann", "t", "auth", "tok");
        assertTrue(s.rename("ann", "t", "bob"));
        Properties p = new Properties();
        try (FileReader r = new FileReader(f)) { p.load(r); }
        // After one add the raw file holds key n with value 1, and the renamed account's new name
        // appears among the values.
        assertEquals("1", p.getProperty("n"));
        assertTrue(p.containsValue("bob"));
        // A second store on a copy of the file reads back what the first wrote.
        File copy = new File(tmp.getRoot(), "copy.properties");
        // The copy gives the second store a file of its own, so anything it reports must come from
        // what the first store persisted.
        java.nio.file.Files.copy(f.toPath(), copy.toPath());
        AccountStore again = AccountStore.at(copy);
        assertTrue(again.exists("bob", "t"));
        assertEquals("pw", again.password("bob", "t"));
        assertEquals("v", again.userData("bob", "t", "k"));
        assertEquals("tok", again.peekToken("bob", "t", "auth"));
        // The name held before the rename can still be retrieved after reloading.
        assertEquals("ann", again.previousName("bob", "t"));
        // Invalidation is looked up by type and token value rather than by account; it returns 1
        // here, and the token is gone afterwards.
        assertEquals(1, again.invalidateToken("t", "tok"));
        assertNull(again.peekToken("bob", "t", "auth"));
    }

    @Test
    public void refusesDuplicatesAndWhatPassesTheCaps() throws Exception {
        AccountStore s = AccountStore.at(new File(tmp.getRoot(), "caps.properties"));
        assertFalse(s.add("x".repeat(AccountStore.MAX_NAME_OR_TYPE + 1), "t", null, null));
        assertTrue(s.add("a", "t", null, null));
        assertFalse(s.add("a", "t", null, null));
        // Starts at 1 because "a" already holds one slot, so the loop fills the store to exactly
        // MAX_ACCOUNTS.
        for (int i = 1; i < AccountStore.MAX_ACCOUNTS; i++) assertTrue(s.add("a" + i, "t", null, null));
        assertFalse(s.add("one-more", "t", null, null));
        assertEquals(AccountStore.MAX_ACCOUNTS, s.accounts(null).size());
    }
}
