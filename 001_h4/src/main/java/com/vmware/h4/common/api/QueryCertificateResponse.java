/*
 * Extends CertificateResponse, which holds the certificate details and its encoded form, with
 * whether the certificate was already accepted and an optional validity flag. Jackson builds it
 * through the creator, which passes certificate and encoded up to the superclass. equals, hashCode
 * and toString all combine the inherited state with these two fields.
 */
package com.vmware.h4.common.api;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.vmware.h4.api.versioning.Since;
import com.vmware.va.certificate.CertificateResponse;
import com.vmware.va.certificate.X509CertDetails;

import java.util.Objects;

public class QueryCertificateResponse extends CertificateResponse {
    /**
     * Primitive, so it defaults to false when the JSON omits it.
     */
    public final boolean alreadyAccepted;

    /**
     * Boxed Boolean, so null (not reported) stays distinct from an explicit false.
     */
    @Since(value = "4.3")
    public final Boolean valid;

    @JsonCreator
    public QueryCertificateResponse(
            @JsonProperty("certificate") X509CertDetails certificate,
            @JsonProperty("encoded") String encoded,
            @JsonProperty("alreadyAccepted") boolean alreadyAccepted,
            @JsonProperty("valid") Boolean valid) {
        super(certificate, encoded);
        this.alreadyAccepted = alreadyAccepted;
        this.valid = valid;
    }

    @Override
    public String toString() {
        return "QueryCertificateResponse{" +
                "alreadyAccepted=" + alreadyAccepted +
                ", valid=" + valid +
                ", certificate=" + certificate +
                ", encoded='" + encoded + '\'' +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        // Inherited certificate state must match before the two local fields are compared.
        if (!super.equals(o)) return false;
        QueryCertificateResponse that = (QueryCertificateResponse) o;
        return alreadyAccepted == that.alreadyAccepted && Objects.equals(valid, that.valid);
    }

    @Override
    public int hashCode() {

        // Folds the superclass hash together with both local fields, consistent with equals.
        return Objects.hash(super.hashCode(), alreadyAccepted, valid);
    }
}
