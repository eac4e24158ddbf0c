/*
 * Reads the example APK's resources.arsc through ArscReader and checks the app_name string row and
 * an xml row named authenticator. It then copies the APK, checks that ApkVerification reports the
 * copy unverified with no signers, signs the copy with a key made by keytool and apksigner, and
 * checks that the signed result verifies with one signer. Finally it checks that the signature
 * capability check passes when the signed result is compared with itself but fails when the
 * unsigned result is put in first place.
 */
package com.calvebex.loader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.zip.ZipFile;

/** The APK's resource table and signature, read the way the broker's packages are. */
public class PackageFilesTest {
    /**
     * This folder holds the verification cache, the keystore and both APK copies.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void readsTheResourceTable() throws Exception {
        byte[] arsc;
        try (ZipFile zip = new ZipFile(TestBroker.APK)) {
            // If the entry is missing, getEntry yields null and the read throws, so the test fails
            // there.
            arsc = zip.getInputStream(zip.getEntry("resources.arsc")).readAllBytes();
        }
        ArscReader r = ArscReader.parse(arsc);
        ArscReader.Row name = r.rows().stream()
                .filter(row -> "string".equals(row.type) && "app_name".equals(row.name))
                .findFirst().orElseThrow();
        assertEquals(TestBroker.PKG, name.pkg);
        // 0x7f is the package id that Android gives an app's own resources.
        assertEquals(0x7f, name.pkgId);
        // The value doubles as the failure message, so a mismatch shows the actual text.
        assertTrue(name.value, name.value.contains("Example"));
        assertTrue(r.rows().stream().anyMatch(row -> "xml".equals(row.type) && "authenticator".equals(row.name)));
    }

    @Test
    public void verifiesSignedApksAndReportsUnsignedOnes() throws Exception {
        // The cache directory is set before the first call to of().
        ApkVerification.setCacheDir(tmp.newFolder("cache"));
        File unsigned = tmp.newFile("unsigned.apk");
        // REPLACE_EXISTING is needed because newFile has already created the empty target.
        Files.copy(new File(TestBroker.APK).toPath(), unsigned.toPath(), StandardCopyOption.REPLACE_EXISTING);
        ApkVerification.Result u = ApkVerification.of(unsigned.getPath());
        assertFalse(u.verified);
        assertTrue(u.signers.isEmpty());

        File keystore = new File(tmp.getRoot(), "k.p12"), signed = new File(tmp.getRoot(), "signed.apk");
        run("keytool", "-genkeypair", "-keystore", keystore.getPath(), "-storetype", "PKCS12",
                "-storepass", "secret", "-alias", "k", "-keyalg", "RSA", "-keysize", "2048",
                "-validity", "2", "-dname", "CN=Example");
        // apksigner is not rewritten by run, so it must be found on the PATH.
        run("apksigner", "sign", "--ks", keystore.getPath(), "--ks-pass", "pass:secret",
                "--out", signed.getPath(), unsigned.getPath());
        ApkVerification.Result s = ApkVerification.of(signed.getPath());
        // The reason is the failure message, which explains why verification failed if it does.
        assertTrue(s.reason, s.verified);
        assertEquals(1, s.signers.size());
        // The same signed result on both sides has its own signer, so the auth capability holds.
        assertTrue(ApkVerification.hasSignatureCapability(s, s, ApkVerification.CAP_AUTH));
        assertFalse(ApkVerification.hasSignatureCapability(u, s, ApkVerification.CAP_AUTH));
    }

    private static void run(String... command) throws Exception {
        // Only keytool is swapped for the copy in the running JDK's bin directory.
        String keytool = new File(System.getProperty("java.home"), "bin/keytool").getPath();
        if (command[0].equals("keytool")) command[0] = keytool;
        // Merging stderr into stdout lets one read drain all output, so the child cannot block on
        // a full, unread error pipe before waitFor.
        Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes());
        // The tool's output is the failure message, and any nonzero exit fails the test.
        assertEquals(out, 0, p.waitFor());
    }
}
