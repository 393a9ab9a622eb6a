package com.vallalor.connector.verifier;

// Verifies each connector package given; exits non-zero when one is not verified.
public class JarVerifierMain {
    public static void main(String[] args) throws Exception {
        JarVerifier verifier = new JarVerifier();
        boolean allVerified = true;
        for (String tacoPath : args) {
            allVerified &= verifier.verify(tacoPath).isVerified();
        }
        if (!allVerified) {
            System.exit(1);
        }
    }
}
