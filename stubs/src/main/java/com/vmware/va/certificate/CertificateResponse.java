// Stand-in for the appliance management library's certificate answer: its details and the Base64 DER encoding.
package com.vmware.va.certificate;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;

public class CertificateResponse {
    public final X509CertDetails certificate;
    public final String encoded;

    @JsonCreator
    public CertificateResponse(@JsonProperty("certificate") X509CertDetails certificate,
                               @JsonProperty("encoded") String encoded) {
        this.certificate = certificate;
        this.encoded = encoded;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        CertificateResponse that = (CertificateResponse) o;
        return Objects.equals(encoded, that.encoded);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(encoded);
    }
}
