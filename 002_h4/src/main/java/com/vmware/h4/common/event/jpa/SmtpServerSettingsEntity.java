/*
 * Persists SMTP connection settings as a JPA embeddable and maps them to and from the API's
 * SmtpServerSettings. The constructor and update share the same field-by-field copy, and
 * toSmtpServerSettings performs the reverse mapping. The secure mode is stored as the enum
 * constant's name, and a null mode becomes NONE in both directions.
 */
package com.vmware.h4.common.event.jpa;

import com.vmware.h4.common.api.event.SmtpServerSettings;

import javax.persistence.Embeddable;

@Embeddable
public class SmtpServerSettingsEntity {
    private String smtpServerHost;
    /**
     * Boxed, so a column with no value loads as null rather than 0.
     */
    private Integer smtpServerPort;
    private Boolean smtpServerUseAuthentication;
    private String smtpServerUsername;
    /**
     * Holds an SmtpSecureMode constant name such as "NONE", which toSmtpServerSettings parses back
     * with valueOf.
     */
    private String smtpServerSecureMode;
    private String smtpServerSslTrustStore;

    public SmtpServerSettingsEntity() {
    }

    /**
     * Delegates to update so that creating and updating an entity use one mapping.
     */
    public SmtpServerSettingsEntity(SmtpServerSettings smtpServerSettings) {
        update(smtpServerSettings);
    }

    /**
     * Overwrites every field, including with nulls from the argument, unlike the null-skipping
     * merge in EmailSettingsEntity.update; the argument itself must be non-null.
     */
    public void update(SmtpServerSettings smtpServerSettings) {
        this.smtpServerHost = smtpServerSettings.host;
        this.smtpServerPort = smtpServerSettings.port;
        this.smtpServerUseAuthentication = smtpServerSettings.isUseAuthentication;
        this.smtpServerUsername = smtpServerSettings.username;
        // A null secure mode is stored as "NONE", so the column is non-null after any update.
        this.smtpServerSecureMode = smtpServerSettings.smtpSecureMode != null ?
                smtpServerSettings.smtpSecureMode.name() : SmtpServerSettings.SmtpSecureMode.NONE.name();
        this.smtpServerSslTrustStore = smtpServerSettings.sslTrustStore;
    }

    public String getSmtpServerHost() {
        return smtpServerHost;
    }

    public void setSmtpServerHost(String smtpServerHost) {
        this.smtpServerHost = smtpServerHost;
    }

    public Integer getSmtpServerPort() {
        return smtpServerPort;
    }

    public void setSmtpServerPort(Integer smtpServerPort) {
        this.smtpServerPort = smtpServerPort;
    }

    public Boolean getSmtpServerUseAuthentication() {
        return smtpServerUseAuthentication;
    }

    public void setSmtpServerUseAuthentication(Boolean smtpServerUseAuthentication) {
        this.smtpServerUseAuthentication = smtpServerUseAuthentication;
    }

    public String getSmtpServerUsername() {
        return smtpServerUsername;
    }

    public void setSmtpServerUsername(String smtpServerUsername) {
        this.smtpServerUsername = smtpServerUsername;
    }

    public String getSmtpServerSecureMode() {
        return smtpServerSecureMode;
    }

    public void setSmtpServerSecureMode(String smtpServerSecureMode) {
        this.smtpServerSecureMode = smtpServerSecureMode;
    }

    public String getSmtpServerSslTrustStore() {
        return smtpServerSslTrustStore;
    }

    public void setSmtpServerSslTrustStore(String smtpServerSslTrustStore) {
        this.smtpServerSslTrustStore = smtpServerSslTrustStore;
    }

    /**
     * Enum.valueOf throws IllegalArgumentException if the stored string is not a constant name; a
     * null column maps to NONE, and a stored "NONE" maps back to NONE.
     */
    public SmtpServerSettings toSmtpServerSettings() {
        return new SmtpServerSettings(
                smtpServerHost,
                smtpServerPort,
                smtpServerUseAuthentication,
                smtpServerUsername,
                smtpServerSecureMode != null ?
                        SmtpServerSettings.SmtpSecureMode.valueOf(smtpServerSecureMode) :
                        SmtpServerSettings.SmtpSecureMode.NONE,
                smtpServerSslTrustStore);
    }

    /**
     * Lists every column; the password is held by EmailSettingsEntity, not here.
     */
    @Override
    public String toString() {
        return "SmtpServerSettingsEntity{" +
                "smtpServerHost='" + smtpServerHost + '\'' +
                ", smtpServerPort=" + smtpServerPort +
                ", smtpServerUseAuthentication=" + smtpServerUseAuthentication +
                ", smtpServerUsername='" + smtpServerUsername + '\'' +
                ", smtpServerSecureMode='" + smtpServerSecureMode + '\'' +
                ", smtpServerSslTrustStore='" + smtpServerSslTrustStore + '\'' +
                '}';
    }
}
