/*
 * Stores email alert settings as a JPA embeddable value and converts them to and from the API's
 * EmailSettings object. The constructor builds a fresh entity from an API object, update merges a
 * partial API object into stored state, and toEmailSettings turns the stored columns back into an
 * API object. Recipients are kept as one comma-joined string and split again on read. The nested
 * SMTP server entity exists only while the incoming settings have a non-empty host and a positive
 * port, and it is null otherwise.
 */
package com.vmware.h4.common.event.jpa;

import com.vmware.h4.common.api.event.EmailSettings;
import com.vmware.h4.common.api.event.SmtpServerSettings;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import javax.persistence.Embeddable;
import javax.persistence.Embedded;

import org.apache.commons.lang3.StringUtils;

@Embeddable
public class EmailSettingsEntity {
    /**
     * toString masks this value, so the stored password does not appear in logged entity dumps.
     */
    private String smtpServerPassword;
    @Embedded
    private SmtpServerSettingsEntity smtpServerSettings;
    private String fromEmailAddress;
    private String defaultSubjectPrefix;
    /**
     * The recipient list joined with commas, for example ["ops", "dev"] is stored as "ops,dev" and
     * toEmailSettings splits it back on the same separator.
     */
    private String alertEmailTo;

    /**
     * Reads the host and port fields directly, so the argument must be non-null; callers in this
     * class check for null first.
     */
    public static boolean isEmptySmtpServerSettings(SmtpServerSettings smtpServerSettings) {
        return isEmptySmtpServerSettings(smtpServerSettings.host, smtpServerSettings.port);
    }

    /**
     * Settings count as empty when the host is null or "" or the port is zero or negative, so host
     * "smtp" with port 0 is empty.
     */
    public static boolean isEmptySmtpServerSettings(String host, int port) {
        return StringUtils.isEmpty(host) || port <= 0;
    }

    /**
     * JPA requires a no-argument constructor to build embeddable instances when loading rows.
     */
    public EmailSettingsEntity() {
    }

    public EmailSettingsEntity(EmailSettings emailSettings) {
        smtpServerPassword = emailSettings.smtpServerPassword;

        // Null or empty SMTP settings leave the nested entity null, so no SMTP server is treated
        // as configured.
        if (emailSettings.smtpServerSettings != null
                && !isEmptySmtpServerSettings(emailSettings.smtpServerSettings)) {
            this.smtpServerSettings = new SmtpServerSettingsEntity(emailSettings.smtpServerSettings);
        }

        this.fromEmailAddress = emailSettings.fromEmailAddress;
        this.defaultSubjectPrefix = emailSettings.defaultSubjectPrefix;
        this.alertEmailTo = emailSettings.alertEmailTo != null ?
                String.join(",", emailSettings.alertEmailTo) : null;
    }

    /**
     * Merges a partial update: each null field in the argument keeps the stored value, so update
     * can never set the password, sender, prefix or recipients back to null.
     */
    public void update(EmailSettings emailSettings) {
        if (emailSettings.smtpServerPassword != null) {
            smtpServerPassword = emailSettings.smtpServerPassword;
        }

        // Three outcomes: null SMTP settings leave the stored ones untouched, empty settings
        // remove them, and non-empty settings either create the nested entity or update it in
        // place.
        if (emailSettings.smtpServerSettings != null) {
            boolean isEmptySettings = isEmptySmtpServerSettings(emailSettings.smtpServerSettings);
            if (!isEmptySettings) {
                if (this.smtpServerSettings == null) {
                    this.smtpServerSettings = new SmtpServerSettingsEntity(emailSettings.smtpServerSettings);
                } else {
                    this.smtpServerSettings.update(emailSettings.smtpServerSettings);
                }
            } else {
                this.smtpServerSettings = null;
            }
        }

        if (emailSettings.fromEmailAddress != null) {
            fromEmailAddress = emailSettings.fromEmailAddress;
        }

        if (emailSettings.defaultSubjectPrefix != null) {
            defaultSubjectPrefix = emailSettings.defaultSubjectPrefix;
        }

        // A non-null list replaces all stored recipients rather than adding to them.
        if (emailSettings.alertEmailTo != null) {
            alertEmailTo = emailSettings.alertEmailTo != null ?
                    String.join(",", emailSettings.alertEmailTo) : null;
        }
    }

    public String getSmtpServerPassword() {
        return smtpServerPassword;
    }

    public void setSmtpServerPassword(String smtpServerPassword) {
        this.smtpServerPassword = smtpServerPassword;
    }

    public SmtpServerSettingsEntity getSmtpServerSettings() {
        return smtpServerSettings;
    }

    public void setSmtpServerSettings(SmtpServerSettingsEntity smtpServerSettings) {
        this.smtpServerSettings = smtpServerSettings;
    }

    public String getFromEmailAddress() {
        return fromEmailAddress;
    }

    public void setFromEmailAddress(String fromEmailAddress) {
        this.fromEmailAddress = fromEmailAddress;
    }

    public String getDefaultSubjectPrefix() {
        return defaultSubjectPrefix;
    }

    public void setDefaultSubjectPrefix(String defaultSubjectPrefix) {
        this.defaultSubjectPrefix = defaultSubjectPrefix;
    }

    public String getAlertEmailTo() {
        return alertEmailTo;
    }

    public void setAlertEmailTo(String alertEmailTo) {
        this.alertEmailTo = alertEmailTo;
    }

    /**
     * Rebuilds the API object, passing whether a non-empty password is stored, a null, and whether
     * SMTP settings exist alongside the stored values.
     */
    public EmailSettings toEmailSettings() {
        SmtpServerSettings settings = null;
        if (smtpServerSettings != null) {
            settings = smtpServerSettings.toSmtpServerSettings();
        }

        // Without stored recipients the result is an empty LinkedList; otherwise Arrays.asList
        // yields a fixed-size list backed by the split array.
        List<String> alertEmailToList = new LinkedList<>();
        if (alertEmailTo != null) {
            alertEmailToList = Arrays.asList(alertEmailTo.split(","));
        }

        return new EmailSettings(smtpServerPassword,
                !StringUtils.isEmpty(smtpServerPassword),
                null,
                settings != null,
                settings,
                fromEmailAddress,
                defaultSubjectPrefix,
                alertEmailToList);
    }

    /**
     * Prints a fixed placeholder instead of the password and uses the nested entity's own toString
     * for the SMTP part.
     */
    @Override
    public String toString() {
        return "EmailSettingsEntity{" +
                "smtpServerPassword='" + "<censored>" + '\'' +
                ", smtpServerSettings=" + smtpServerSettings +
                ", fromEmailAddress='" + fromEmailAddress + '\'' +
                ", defaultSubjectPrefix='" + defaultSubjectPrefix + '\'' +
                ", alertEmailTo='" + alertEmailTo + '\'' +
                '}';
    }
}
