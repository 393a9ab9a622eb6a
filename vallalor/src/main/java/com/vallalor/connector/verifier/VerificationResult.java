/*
 * Holds one verification outcome. The signer name and message lists are joined with newlines at
 * construction, so an empty list becomes an empty string, which log in JarVerifier skips.
 */
package com.vallalor.connector.verifier;

import java.util.Date;
import java.util.List;

public class VerificationResult {
    private boolean verified;
    private String certs;
    private String messages;
    private Date timestamp;

    public VerificationResult (boolean verified, List<String> certs, List<String> messages, Date timestamp) {
        this.verified = verified;
        this.certs = String.join("\n", certs);
        this.messages = String.join("\n", messages);
        this.timestamp = timestamp;
    }

    public boolean isVerified() {
        return verified;
    }

    public String getCerts() {
        return certs;
    }

    public String getMessages() {
        return messages;
    }

    public Date getTimestamp() {
        return timestamp;
    }
}
