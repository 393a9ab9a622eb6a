package com.vallalor.connector.verifier;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

// Packages signed here by a CA of the test's own, trusted through javax.net.ssl.trustStore.
class JarVerifierTest {
    private static final String PASS = "changeit";
    // An OCSP address that refuses at once, so that the revocation check soft-fails.
    private static final String OCSP = "aia=ocsp:uri:http://localhost:1/";

    @TempDir
    static Path s_dir;

    @BeforeAll
    static void signPackages() throws Exception {
        keytool("-genkeypair", "-keyalg", "RSA", "-alias", "ca", "-dname", "CN=Test CA", "-ext", "bc:c", "-ext", OCSP);
        keytool("-genkeypair", "-keyalg", "RSA", "-alias", "signer", "-dname", "CN=Test Signer");
        keytool("-certreq", "-alias", "signer", "-file", path("signer.csr"));
        keytool("-gencert", "-alias", "ca", "-infile", path("signer.csr"), "-outfile", path("signer.cer"),
                "-ext", "ku:c=digitalSignature", "-ext", "eku=codeSigning", "-ext", OCSP);
        keytool("-importcert", "-alias", "signer", "-file", path("signer.cer"));
        keytool("-genkeypair", "-keyalg", "RSA", "-alias", "stranger", "-dname", "CN=Stranger", "-ext", OCSP);
        keytool("-exportcert", "-alias", "ca", "-file", path("ca.cer"));
        run(tool("keytool"), "-importcert", "-noprompt", "-keystore", path("trust.p12"), "-storepass", PASS,
                "-alias", "ca", "-file", path("ca.cer"));
        System.setProperty("javax.net.ssl.trustStore", path("trust.p12"));
        System.setProperty("javax.net.ssl.trustStorePassword", PASS);

        writeJar(s_dir.resolve("plain.taco"), "<connector/>");
        sign("plain.taco", "signed.taco", "signer");
        sign("plain.taco", "stranger.taco", "stranger");
        Files.write(s_dir.resolve("notajar.taco"), "not a jar".getBytes(StandardCharsets.UTF_8));
        // The signed package with its connector file changed after signing
        try (JarFile signed = new JarFile(path("signed.taco"));
                JarOutputStream out = new JarOutputStream(Files.newOutputStream(s_dir.resolve("changed.taco")))) {
            for (JarEntry entry : Collections.list(signed.entries())) {
                out.putNextEntry(new JarEntry(entry.getName()));
                try (InputStream in = signed.getInputStream(entry)) {
                    out.write(entry.getName().equals("connector.xml")
                            ? "<connector changed='1'/>".getBytes(StandardCharsets.UTF_8) : in.readAllBytes());
                }
            }
        }
    }

    @Test
    void startVerifiesATrustedPackageAndRefusesAnUnsignedOne() throws Exception {
        String classes = new File(JarVerifierMain.class.getProtectionDomain().getCodeSource().getLocation().toURI())
                .getPath();
        List<String> start = Arrays.asList(tool("java"), "-Djavax.net.ssl.trustStore=" + path("trust.p12"),
                "-Djavax.net.ssl.trustStorePassword=" + PASS, "-cp", classes, JarVerifierMain.class.getName());
        Process verified = new ProcessBuilder(concat(start, path("signed.taco"))).redirectErrorStream(true).start();
        String output = new String(verified.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(0, verified.waitFor(), output);
        assertTrue(output.startsWith("Taco verified."), output);
        assertTrue(output.contains("CN=Test Signer"), output);

        Process unsigned = new ProcessBuilder(concat(start, path("plain.taco"))).redirectErrorStream(true).start();
        unsigned.getInputStream().readAllBytes();
        assertEquals(1, unsigned.waitFor());
    }

    @Test
    void refusesUnsignedUntrustedChangedAndBrokenPackages() throws Exception {
        JarVerifier verifier = new JarVerifier();
        VerificationResult unsigned = verifier.verify(path("plain.taco"));
        assertFalse(unsigned.isVerified());
        assertTrue(unsigned.getMessages().contains("There are unsigned files in the taco."), unsigned.getMessages());

        VerificationResult untrusted = verifier.verify(path("stranger.taco"));
        assertFalse(untrusted.isVerified());
        assertTrue(untrusted.getMessages().contains("The signer certificate chain is not validated."));

        VerificationResult changed = verifier.verify(path("changed.taco"));
        assertFalse(changed.isVerified());
        assertTrue(changed.getMessages().contains("There are unsigned files in the taco."), changed.getMessages());

        VerificationResult notAJar = verifier.verify(path("notajar.taco"));
        assertFalse(notAJar.isVerified());
        assertTrue(notAJar.getMessages().startsWith("Failed to open taco package"), notAJar.getMessages());
    }

    private static void writeJar(Path jar, String connector) throws IOException {
        Manifest manifest = new Manifest();
        manifest.getMainAttributes().putValue("Manifest-Version", "1.0");
        try (OutputStream file = Files.newOutputStream(jar); JarOutputStream out = new JarOutputStream(file, manifest)) {
            out.putNextEntry(new JarEntry("connector.xml"));
            out.write(connector.getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void sign(String jar, String signedJar, String alias) throws Exception {
        run(tool("jarsigner"), "-keystore", path("signing.p12"), "-storepass", PASS, "-signedjar", path(signedJar),
                path(jar), alias);
    }

    private static void keytool(String... args) throws Exception {
        List<String> command = new ArrayList<>(Arrays.asList(tool("keytool"), "-keystore", path("signing.p12"),
                "-storepass", PASS));
        command.addAll(Arrays.asList(args));
        run(command.toArray(new String[0]));
    }

    private static void run(String... command) throws Exception {
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(0, process.waitFor(), String.join(" ", command) + "\n" + output);
    }

    private static List<String> concat(List<String> command, String arg) {
        List<String> all = new ArrayList<>(command);
        all.add(arg);
        return all;
    }

    private static String tool(String name) {
        return Path.of(System.getProperty("java.home"), "bin", name).toString();
    }

    private static String path(String name) {
        return s_dir.resolve(name).toString();
    }
}
