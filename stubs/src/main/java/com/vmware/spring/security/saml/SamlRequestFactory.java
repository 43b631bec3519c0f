// Stand-in for the security add-on's factory of SAML token login bodies.
package com.vmware.spring.security.saml;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.Base64;

public final class SamlRequestFactory {

    private SamlRequestFactory() {
    }

    public static SamlRequest loginRequest(PrivateKey privateKey, String samlToken, String principal) {
        try {
            Signature signer = Signature.getInstance("SHA256withRSA");
            signer.initSign(privateKey);
            signer.update(samlToken.getBytes(StandardCharsets.UTF_8));
            return new SamlRequest(samlToken, principal, Base64.getEncoder().encodeToString(signer.sign()));
        } catch (GeneralSecurityException e) {
            throw new IllegalArgumentException("Cannot sign the SAML token", e);
        }
    }
}
