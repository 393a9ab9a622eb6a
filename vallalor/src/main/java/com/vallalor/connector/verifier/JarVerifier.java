/*
 * Checks that each jar-format package entry, other than directories and signing files, is signed
 * by a signer whose certificate chain validates against the platform's default trust store. The
 * outcome is returned as a VerificationResult and also printed to standard output. The constructor
 * builds PKIX trust anchors once. verify opens the package with verification on and reads each
 * entry in full so the JarFile checks its digest, then passes each new signer through
 * verifyTimestamp and verifyCertChain, which calls checkKeyUsage for the leaf. Chains that pass
 * are kept in a list that verify clears at its start, so a chain seen on many entries is checked
 * once per call.
 */
package com.vallalor.connector.verifier;

import java.io.IOException;
import java.io.InputStream;
import java.security.CodeSigner;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStore;
import java.security.Timestamp;
import java.security.cert.CertPath;
import java.security.cert.CertPathValidator;
import java.security.cert.CertPathValidatorException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.CertificateParsingException;
import java.security.cert.PKIXParameters;
import java.security.cert.PKIXRevocationChecker;
import java.security.cert.TrustAnchor;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EnumSet;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class JarVerifier {

    /**
     * Both are set in the constructor from the first X509TrustManager found; each check clones
     * validatorParams, so setDate and addCertPathChecker act on a copy and the shared parameters
     * stay unchanged between calls.
     */
    private CertPathValidator validator;
    private PKIXParameters validatorParams;
    /**
     * Holds the chains already validated during the current verify call; they are compared with
     * List.equals, so two signers share an entry only when they have equal certificates in the
     * same order.
     */
    private List<List<? extends Certificate>> validatedCertChains = new ArrayList<>();
    private List<Timestamp> timestamps;

    /**
     * Takes the accepted issuers of the first X509TrustManager as trust anchors with no name
     * constraints. If that list is empty, the PKIXParameters constructor throws for the empty
     * anchor set and the exception propagates to the caller.
     */
    JarVerifier() throws Exception {
        TrustManagerFactory trustManagerFactory =
                TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // null to get the default system KeyStore
        trustManagerFactory.init((KeyStore)null);
        // loop through the active trust managers
        for (TrustManager trustManager : trustManagerFactory.getTrustManagers()) {
            if (trustManager instanceof X509TrustManager) {
                X509TrustManager x509TrustManager = (X509TrustManager)trustManager;

                Set<TrustAnchor> anchors = new HashSet<>();
                for (X509Certificate cert : x509TrustManager.getAcceptedIssuers()) {
                    anchors.add(new TrustAnchor(cert, null));
                }
                validatorParams = new PKIXParameters(anchors);
                validator = CertPathValidator.getInstance("PKIX");
                break;
            }
        }
        // validator is assigned only after validatorParams, so this check throws when no
        // X509TrustManager was found at all.
        if (validator == null || validatorParams == null) {
            throw new Exception("Failed to initialize taco signature verifier.");
        }
    }

    /**
     * Returns a failed result at the first problem, with messages explaining it. certs gathers the
     * subject names of every chain validated or attempted so far. Open, manifest and entry read
     * failures become failed results instead of being thrown.
     */
    public VerificationResult verify(String tacoPath) {
        // Clearing the list here means the cache holds only chains seen in this package.
        validatedCertChains.clear();
        List<String> messages = new ArrayList<>();
        List<String> certs = new ArrayList<>();
        Date timestamp = null;

        JarFile jarFile;
        try {
            // Passing true turns on signature checking, so an entry stream throws
            // SecurityException when a digest does not match.
            jarFile = new JarFile(tacoPath, true);
        } catch (IOException e) {
            messages.add("Failed to open taco package " + tacoPath);
            messages.add(e.getMessage());
            VerificationResult result = new VerificationResult(false, certs, messages, null);
            log(result);
            return result;
        }

        // The finally block closes the jar on every return path below.
        try {
            // a package without a manifest cannot be signed
            try {
                Manifest man = jarFile.getManifest();
                // getManifest returns null when the package has no META-INF/MANIFEST.MF.
                if (man == null) {
                    messages.add("taco is not signed.");
                    VerificationResult result = new VerificationResult(false, certs, messages, null);
                    log(result);
                    return result;
                }
            } catch (IOException ioe) {
                messages.add("taco is not signed.");
                messages.add(ioe.getMessage());
                VerificationResult result = new VerificationResult(false, certs, messages, null);
                log(result);
                return result;
            }

            // The buffer is reused for every entry; its contents are discarded, because only
            // reading each stream to its end matters.
            byte[] buffer = new byte[8192];
            Enumeration<JarEntry> entries = jarFile.entries();
            while (entries.hasMoreElements()) {
                JarEntry je = entries.nextElement();
                // ignore directories
                if (je.isDirectory()) continue;

                // signing file
                if (isSigningEntry(je)) continue;

                // attempt to read the file and decode it
                try {
                    InputStream is = jarFile.getInputStream(je);
                    // JarFile checks an entry's digest only once its stream has been read to the
                    // end, and getCodeSigners returns null until then, so this full read must come
                    // before the signer lookup below.
                    while (is.read(buffer, 0, buffer.length) != -1) {
                        // we just read; this will throw a SecurityException if a signature/digest check fails
                    }
                    is.close();
                } catch (SecurityException | IOException se) {
                    messages.add("There are unsigned files in the taco.");
                    messages.add(se.getMessage());
                    VerificationResult result = new VerificationResult(false, certs, messages, null);
                    log(result);
                    return result;
                }

                // Null here means the manifest's signatures do not cover this entry, for example a
                // file added after signing.
                CodeSigner[] signers = je.getCodeSigners();
                if (signers == null) {
                    messages.add("There are unsigned files in the taco.");
                    VerificationResult result = new VerificationResult(false, certs, messages, null);
                    log(result);
                    return result;
                }

                for (CodeSigner signer : signers) {
                    List<? extends Certificate> signingCerts = signer.getSignerCertPath().getCertificates();
                    // An empty path counts as unsigned; the result carries the timestamp of any
                    // signer handled earlier.
                    if (signingCerts == null || signingCerts.size() == 0) {
                        messages.add("There are unsigned files in the taco.");
                        VerificationResult result = new VerificationResult(false, certs, messages, timestamp);
                        log(result);
                        return result;
                    }

                    // A chain already validated for an earlier entry is skipped without reading
                    // its timestamp again, so the final timestamp comes from the last chain that
                    // was validated for the first time.
                    boolean chainValidated = false;
                    for (List<? extends Certificate> validated : validatedCertChains) {
                        if (validated.equals(signingCerts)) {
                            chainValidated = true;
                            break;
                        }
                    }
                    if (chainValidated) continue;

                    Timestamp ts = signer.getTimestamp();
                    // a signer without a trusted timestamp is validated as of now
                    timestamp = ts != null && verifyTimestamp(ts, messages) ? ts.getTimestamp() : null;

                    for (Certificate cert : signingCerts) {
                        // Names are added before validation, so a failed result still lists the
                        // chain that failed; the cast expects X.509 signer certificates.
                        certs.add(((X509Certificate)cert).getSubjectX500Principal().toString());
                    }

                    if (verifyCertChain(signingCerts, messages, timestamp)) {
                        // Stored so that later entries signed by the same chain skip validation.
                        validatedCertChains.add(signingCerts);
                    } else {
                        messages.add("The signer certificate chain is not validated.");
                        VerificationResult result = new VerificationResult(false, certs, messages, timestamp);
                        log(result);
                        return result;
                    }
                }
            }

            VerificationResult result = new VerificationResult(true, certs, messages, timestamp);
            log(result);
            return result;
        } finally {
            try {
                jarFile.close();
            } catch (IOException e) {
                // the package was only read; the result stands
            }
        }
    }

    /**
     * First checks each certificate's validity period at the given date, or at the current time
     * when it is null, and applies key usage rules to the leaf at index 0 only. It then validates
     * the whole path against the trust anchors with revocation checking. On the first failure it
     * adds messages and returns false. For example, a leaf that has since expired but was
     * timestamped while still valid passes the first loop, because checkValidity uses the
     * timestamp.
     */
    private boolean verifyCertChain(List<? extends Certificate> chain, List<String> messages, Date timestamp) {
        List<X509Certificate> x509Chain = new ArrayList<>(chain.size());
        for(int i = 0; i < chain.size(); i++) {
            X509Certificate xc = (X509Certificate) chain.get(i);
            try {
                if (timestamp == null) {
                    xc.checkValidity();
                } else {
                    xc.checkValidity(timestamp);
                }

                if (i == 0) {
                    if (!checkKeyUsage(xc, messages)) {
                        return false;
                    }
                }

                x509Chain.add(xc);
            }
            catch (CertificateExpiredException e) {
                messages.add("The signer certificate has expired.");
                return false;
            }
            catch (CertificateNotYetValidException e) {
                messages.add("The signer certificate is not yet valid.");
                return false;
            }
        }

        try {
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            CertPath path = cf.generateCertPath(x509Chain);
            // Cloned so that the date and the added checker apply to this call only; setDate(null)
            // means the current time.
            PKIXParameters params = (PKIXParameters) validatorParams.clone();
            // validate the chain as of the signature timestamp, if there is one
            params.setDate(timestamp);
            // an undetermined revocation status is accepted
            PKIXRevocationChecker revocationChecker = (PKIXRevocationChecker) validator.getRevocationChecker();
            revocationChecker.setOptions(EnumSet.of(PKIXRevocationChecker.Option.SOFT_FAIL));
            params.addCertPathChecker(revocationChecker);
            // Throws CertPathValidatorException when the path does not chain to an anchor, when a
            // certificate is revoked or when a constraint fails; with SOFT_FAIL, network or
            // responder errors do not fail the check.
            validator.validate(path, params);
        } catch (CertificateException e) {
            messages.add("CertificateException");
            messages.add(e.getMessage());
            return false;
        } catch (InvalidAlgorithmParameterException e) {
            messages.add("InvalidAlgorithmParameterException");
            messages.add(e.getMessage());
            return false;
        } catch (CertPathValidatorException e) {
            messages.add(e.getMessage());
            // The cause, when present, is added as a second message.
            if (e.getCause() != null) {
                messages.add(e.getCause().getMessage());
            }
            return false;
        }

        return true;
    }


    /**
     * Validates the timestamp authority's certificate path against the same anchors at the current
     * time, with soft-fail revocation. Any failure adds one message and returns false, and the
     * caller then validates the signer as of now.
     */
    private boolean verifyTimestamp(Timestamp ts, List<String> messages) {
        try {
            PKIXParameters params = (PKIXParameters) validatorParams.clone();
            PKIXRevocationChecker revocationChecker = (PKIXRevocationChecker) validator.getRevocationChecker();
            revocationChecker.setOptions(EnumSet.of(PKIXRevocationChecker.Option.SOFT_FAIL));
            params.addCertPathChecker(revocationChecker);
            validator.validate(ts.getSignerCertPath(), params);
            return true;
        } catch (InvalidAlgorithmParameterException | CertPathValidatorException e) {
            messages.add("The timestamp authority is not trusted; the signer certificate is validated as of now.");
            return false;
        }
    }

    /**
     * Checks the leaf certificate's key usage and extended key usage; a certificate that has
     * neither extension passes.
     */
    private boolean checkKeyUsage(X509Certificate userCert, List<String> messages) {
        boolean[] keyUsage = userCert.getKeyUsage();
        if (keyUsage != null) {
            // Padding to the nine defined KeyUsage bits makes missing trailing bits read as false
            // and keeps the index reads in range. The leaf must allow digitalSignature (bit 0) or
            // nonRepudiation (bit 1). For example, an encoding of {true} pads to true at index 0
            // and passes, while {false, false} fails.
            keyUsage = Arrays.copyOf(keyUsage, 9);
            if (!keyUsage[0] && !keyUsage[1]) {
                messages.add("Bad key usage");
                return false;
            }
        }
        try {
            List<String> xKeyUsage = userCert.getExtendedKeyUsage();
            // Only a list that names neither anyExtendedKeyUsage nor code signing fails; the catch
            // below treats an unparsable extension as absent.
            if (xKeyUsage != null) {
                if (!xKeyUsage.contains("2.5.29.37.0") // anyExtendedKeyUsage OID
                        && !xKeyUsage.contains("1.3.6.1.5.5.7.3.3")) { // code signing OID
                    messages.add("Bad extended key usage");
                    return false;
                }
            }
        } catch (CertificateParsingException e) {
            // ignore
        }

        return true;
    }

    /**
     * Matches, case-insensitively, files directly under META-INF that belong to signing: the
     * manifest, INDEX.LIST, names ending in .SF, .DSA, .RSA or .EC, and names starting with SIG-.
     * For example, META-INF/cert.rsa matches, but META-INF/sub/CERT.RSA does not because of the
     * nested slash. Matched entries are not required to have signers.
     */
    private boolean isSigningEntry(JarEntry je) {
        // Locale.ENGLISH keeps the upper-casing independent of the default locale, such as the
        // Turkish dotted i.
        String name=je.getName().toUpperCase(Locale.ENGLISH);
        if (name.startsWith("META-INF/")) {
            // 9 is the length of "META-INF/".
            name = name.substring(9);
            if (name.contains("/")) {
                return false;
            }
            if (name.equals("MANIFEST.MF") || name.equals("INDEX.LIST")) {
                return true;
            }
            if (name.endsWith(".SF")
                    || name.endsWith(".DSA")
                    || name.endsWith(".RSA")
                    || name.endsWith(".EC")) {
                return true;
            }
            if (name.startsWith("SIG-")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Prints a status line, then the timestamp, the signer names and the messages only when each
     * is present, followed by a blank line.
     */
    private static void log(VerificationResult result) {
        if (result.isVerified()) {
            System.out.println("Taco verified.");
        } else {
            System.out.println("Taco is unsigned or the signer certificate is not trusted.");
        }

        Date timestamp = result.getTimestamp();
        if (timestamp != null) {
            System.out.println("Signature timestamp: " + timestamp);
        }

        String certs = result.getCerts();
        if (certs != null && certs.length() > 0) {
            System.out.println("Signed by:\n" + certs);
        }

        String messages = result.getMessages();
        if (messages != null && messages.length() > 0) {
            System.out.println(messages);
        }

        System.out.println();
    }
}
