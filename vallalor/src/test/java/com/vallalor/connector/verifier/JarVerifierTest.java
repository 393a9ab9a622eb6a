package com.vallalor.connector.verifier;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.DefaultDigestAlgorithmIdentifierFinder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.tsp.TSPAlgorithms;
import org.bouncycastle.tsp.TimeStampRequest;
import org.bouncycastle.tsp.TimeStampResponseGenerator;
import org.bouncycastle.tsp.TimeStampTokenGenerator;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;

// Packages signed here by a CA of the test's own, trusted through javax.net.ssl.trustStore.
class JarVerifierTest {
    private static final String PASS = "changeit";
    // An OCSP address that refuses at once, so that the revocation check soft-fails.
    private static final String OCSP = "aia=ocsp:uri:http://localhost:1/";
    // Timestamps are given a year back, when the expired signer was still valid.
    private static final Date A_YEAR_AGO = new Date(System.currentTimeMillis() - 365L * 24 * 3600 * 1000);

    @TempDir
    static Path s_dir;
    private static HttpServer s_timestampAuthorities;

    @BeforeAll
    static void signPackages() throws Exception {
        keytool("-genkeypair", "-keyalg", "RSA", "-alias", "ca", "-dname", "CN=Test CA", "-ext", "bc:c", "-ext", OCSP,
                "-startdate", "-3y", "-validity", "3650");
        issue("signer", "-startdate", "-2y", "-validity", "3650", "-ext", "ku:c=digitalSignature", "-ext",
                "eku=codeSigning");
        issue("expired", "-startdate", "-2y", "-validity", "400", "-ext", "ku:c=digitalSignature", "-ext",
                "eku=codeSigning");
        issue("tsa", "-startdate", "-2y", "-validity", "3650", "-ext", "eku:c=timeStamping");
        keytool("-genkeypair", "-keyalg", "RSA", "-alias", "strangetsa", "-dname", "CN=Stranger TSA", "-ext",
                "eku:c=timeStamping", "-ext", OCSP, "-startdate", "-2y");
        keytool("-genkeypair", "-keyalg", "RSA", "-alias", "stranger", "-dname", "CN=Stranger", "-ext", OCSP);
        keytool("-exportcert", "-alias", "ca", "-file", path("ca.cer"));
        run(tool("keytool"), "-importcert", "-noprompt", "-keystore", path("trust.p12"), "-storepass", PASS,
                "-alias", "ca", "-file", path("ca.cer"));
        System.setProperty("javax.net.ssl.trustStore", path("trust.p12"));
        System.setProperty("javax.net.ssl.trustStorePassword", PASS);

        writeJar(s_dir.resolve("plain.taco"), "<connector/>");
        sign("plain.taco", "signed.taco", "signer");
        sign("plain.taco", "stranger.taco", "stranger");
        s_timestampAuthorities = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        startTimestampAuthority("tsa");
        startTimestampAuthority("strangetsa");
        s_timestampAuthorities.start();
        sign("plain.taco", "timestamped.taco", "expired", "tsa");
        sign("plain.taco", "strangely-timestamped.taco", "expired", "strangetsa");
        // The newest signature is listed first: the timestamped signer, then the expired one without a timestamp
        sign("plain.taco", "expired.taco", "expired");
        sign("expired.taco", "later-signer.taco", "signer", "tsa");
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
        assertTrue(output.contains("CN=signer"), output);

        Process unsigned = new ProcessBuilder(concat(start, path("plain.taco"))).redirectErrorStream(true).start();
        unsigned.getInputStream().readAllBytes();
        assertEquals(1, unsigned.waitFor());
    }

    @Test
    void refusesUnsignedUntrustedChangedAndBrokenPackages() throws Exception {
        JarVerifier verifier = new JarVerifier();
        assertRefused(verifier, "plain.taco", "There are unsigned files in the taco.");
        assertRefused(verifier, "stranger.taco", "The signer certificate chain is not validated.");
        assertRefused(verifier, "changed.taco", "There are unsigned files in the taco.");

        VerificationResult notAJar = verifier.verify(path("notajar.taco"));
        assertFalse(notAJar.isVerified());
        assertTrue(notAJar.getMessages().startsWith("Failed to open taco package"), notAJar.getMessages());
    }

    @Test
    void judgesASignerAtItsOwnTrustedTimestampOnly() throws Exception {
        JarVerifier verifier = new JarVerifier();
        VerificationResult timestamped = verifier.verify(path("timestamped.taco"));
        assertTrue(timestamped.isVerified(), timestamped.getMessages());
        assertEquals(A_YEAR_AGO.getTime() / 1000, timestamped.getTimestamp().getTime() / 1000);

        assertRefused(verifier, "strangely-timestamped.taco", "The signer certificate has expired.");
        assertRefused(verifier, "later-signer.taco", "The signer certificate has expired.");
    }

    private static void assertRefused(JarVerifier verifier, String taco, String message) {
        VerificationResult result = verifier.verify(path(taco));
        assertFalse(result.isVerified(), taco);
        assertTrue(result.getMessages().contains(message), result.getMessages());
    }

    @AfterAll
    static void stopTimestampAuthorities() {
        s_timestampAuthorities.stop(0);
    }

    // Answers RFC 3161 timestamp requests at /<alias>, signed with that alias's key
    private static void startTimestampAuthority(String alias) throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(s_dir.resolve("signing.p12"))) {
            keys.load(in, PASS.toCharArray());
        }
        X509Certificate cert = (X509Certificate) keys.getCertificate(alias);
        TimeStampTokenGenerator tokens = new TimeStampTokenGenerator(new JcaSimpleSignerInfoGeneratorBuilder()
                .build("SHA256withRSA", (PrivateKey) keys.getKey(alias, PASS.toCharArray()), cert),
                new JcaDigestCalculatorProviderBuilder().build()
                        .get(new DefaultDigestAlgorithmIdentifierFinder().find("SHA-256")),
                new ASN1ObjectIdentifier("1.2.3.4"));
        tokens.addCertificates(new JcaCertStore(Collections.singletonList(cert)));
        TimeStampResponseGenerator responses = new TimeStampResponseGenerator(tokens, TSPAlgorithms.ALLOWED);
        s_timestampAuthorities.createContext("/" + alias, exchange -> {
            try {
                byte[] response = responses.generate(new TimeStampRequest(exchange.getRequestBody().readAllBytes()),
                        BigInteger.valueOf(System.nanoTime()), A_YEAR_AGO).getEncoded();
                exchange.getResponseHeaders().add("Content-Type", "application/timestamp-reply");
                exchange.sendResponseHeaders(200, response.length);
                exchange.getResponseBody().write(response);
            } catch (Exception e) {
                exchange.sendResponseHeaders(500, -1);
            }
            exchange.close();
        });
    }

    private static void writeJar(Path jar, String connector) throws IOException {
        Manifest manifest = new Manifest();
        manifest.getMainAttributes().putValue("Manifest-Version", "1.0");
        try (OutputStream file = Files.newOutputStream(jar); JarOutputStream out = new JarOutputStream(file, manifest)) {
            out.putNextEntry(new JarEntry("connector.xml"));
            out.write(connector.getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void sign(String jar, String signedJar, String alias, String... tsa) throws Exception {
        List<String> command = new ArrayList<>(Arrays.asList(tool("jarsigner"), "-keystore", path("signing.p12"),
                "-storepass", PASS, "-signedjar", path(signedJar), path(jar), alias));
        for (String authority : tsa) {
            command.addAll(Arrays.asList("-tsa", "http://localhost:" + s_timestampAuthorities.getAddress().getPort()
                    + "/" + authority));
        }
        run(command.toArray(new String[0]));
    }

    // A key pair for the alias with a certificate from the test CA, issued with the given options
    private static void issue(String alias, String... options) throws Exception {
        keytool("-genkeypair", "-keyalg", "RSA", "-alias", alias, "-dname", "CN=" + alias, "-startdate", "-2y");
        keytool("-certreq", "-alias", alias, "-file", path(alias + ".csr"));
        List<String> gencert = new ArrayList<>(Arrays.asList("-gencert", "-alias", "ca", "-infile",
                path(alias + ".csr"), "-outfile", path(alias + ".cer"), "-ext", OCSP));
        gencert.addAll(Arrays.asList(options));
        keytool(gencert.toArray(new String[0]));
        keytool("-importcert", "-alias", alias, "-file", path(alias + ".cer"));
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
