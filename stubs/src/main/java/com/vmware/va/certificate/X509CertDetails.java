// Stand-in for the appliance management library's summary of an X.509 certificate: subject and issuer
// names, validity, serial number and SHA-256 thumbprint.
package com.vmware.va.certificate;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.Date;

import javax.naming.InvalidNameException;
import javax.naming.ldap.LdapName;

@JsonIgnoreProperties(ignoreUnknown = true)
public class X509CertDetails {
    public final String subject;
    public final String issuer;
    public final Date notBefore;
    public final Date notAfter;
    public final String serialNumber;
    /** "SHA-256:" followed by the colon separated hex digest of the encoded certificate. */
    public final String thumbPrint;

    @JsonCreator
    public X509CertDetails(@JsonProperty("subject") String subject, @JsonProperty("issuer") String issuer,
                           @JsonProperty("notBefore") Date notBefore, @JsonProperty("notAfter") Date notAfter,
                           @JsonProperty("serialNumber") String serialNumber,
                           @JsonProperty("thumbPrint") String thumbPrint) {
        this.subject = subject;
        this.issuer = issuer;
        this.notBefore = notBefore;
        this.notAfter = notAfter;
        this.serialNumber = serialNumber;
        this.thumbPrint = thumbPrint;
    }

    public static X509CertDetails fromX509Certificate(X509Certificate cert)
            throws InvalidNameException, CertificateEncodingException {
        String subject = new LdapName(cert.getSubjectX500Principal().getName()).toString();
        String issuer = new LdapName(cert.getIssuerX500Principal().getName()).toString();
        return new X509CertDetails(subject, issuer, cert.getNotBefore(), cert.getNotAfter(),
                cert.getSerialNumber().toString(16), thumbprint(cert.getEncoded()));
    }

    private static String thumbprint(byte[] encoded) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(encoded);
            StringBuilder sb = new StringBuilder("SHA-256:");
            for (int i = 0; i < digest.length; i++) {
                if (i > 0) {
                    sb.append(':');
                }
                sb.append(String.format("%02X", digest[i]));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public String toString() {
        return "X509CertDetails{subject='" + subject + "', issuer='" + issuer + "', thumbPrint='" + thumbPrint + "'}";
    }
}
