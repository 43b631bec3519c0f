/*
 * Mutable holder of everything needed to send one e-mail, filled through setters and read back
 * through getters. No setter checks its value, so nulls, zero and negative numbers are stored
 * exactly as given and pass on unchanged to whatever reads them. The fields form two groups. The
 * SMTP connection group holds host, port, secure mode, trust store, credentials and two timeouts.
 * The message group holds the sender, the subject, the body and the flag saying whether that body
 * is plain text.
 */
package com.vmware.h4.common.event.email;

import java.security.KeyStore;

/**
 * Everything needed to send one e-mail: the SMTP server and how to reach it, the sender, and the
 * subject and body. A port or timeout of zero or less means the mail sender's default.
 */
public class EmailParams {
    /** The standard SMTP port. */
    public static final int DEFAULT_SMTP_PORT = 25;

    private String hostname;
    /**
     * Stays 0 until set, because DEFAULT_SMTP_PORT is never assigned here. Callers that want port
     * 25 must set it themselves.
     */
    private int port;
    private SmtpSecureMode secureMode;
    /**
     * Null until set. Nothing here loads or checks the key store.
     */
    private KeyStore sslTrustStore;
    private String username;
    private String password;
    private String emailFrom;
    /**
     * Both timeouts are in milliseconds, stored as long, and 0 until set.
     */
    private long connectionTimeoutMs;
    private long timeoutMs;
    private String subjectText;
    private String bodyText;
    /**
     * A primitive, so a new instance starts as false, which isTextBody reports as an HTML body.
     */
    private boolean textBody;

    public String getHostname() {
        return hostname;
    }

    public void setHostname(String hostname) {
        this.hostname = hostname;
    }

    public int getPort() {
        return port;
    }

    /**
     * No range check is made. Values of 0 or below, or above the TCP port range, are stored as
     * given.
     */
    public void setPort(int port) {
        this.port = port;
    }

    public SmtpSecureMode getSecureMode() {
        return secureMode;
    }

    public void setSecureMode(SmtpSecureMode secureMode) {
        this.secureMode = secureMode;
    }

    public KeyStore getSslTrustStore() {
        return sslTrustStore;
    }

    public void setSslTrustStore(KeyStore sslTrustStore) {
        this.sslTrustStore = sslTrustStore;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getEmailFrom() {
        return emailFrom;
    }

    public void setEmailFrom(String emailFrom) {
        this.emailFrom = emailFrom;
    }

    public long getConnectionTimeoutMs() {
        return connectionTimeoutMs;
    }

    public void setConnectionTimeoutMs(long connectionTimeoutMs) {
        this.connectionTimeoutMs = connectionTimeoutMs;
    }

    public long getTimeoutMs() {
        return timeoutMs;
    }

    /**
     * Kept separate from the connection timeout above, so the two can be set independently.
     */
    public void setTimeoutMs(long timeoutMs) {
        this.timeoutMs = timeoutMs;
    }

    public String getSubjectText() {
        return subjectText;
    }

    public void setSubjectText(String subjectText) {
        this.subjectText = subjectText;
    }

    public String getBodyText() {
        return bodyText;
    }

    public void setBodyText(String bodyText) {
        this.bodyText = bodyText;
    }

    /** True for a plain-text body, false for HTML. */
    public boolean isTextBody() {
        return textBody;
    }

    public void setTextBody(boolean textBody) {
        this.textBody = textBody;
    }
}
