// Stand-in for the data mover client library's H4dmClientSecretAuthenticator: signs a client in with the data
// mover's client secret.
package com.vmware.h4dm.auth;

import com.vmware.rest.client.AbstractRestClient;
import com.vmware.rest.client.Authenticator;

import java.util.Objects;

public class H4dmClientSecretAuthenticator extends Authenticator {
    public final String secret;

    public H4dmClientSecretAuthenticator(String secret) {
        this.secret = secret;
    }

    /** The client checks the secret against the data mover it talks to. */
    @Override
    public AbstractRestClient login(AbstractRestClient connection) {
        if (connection instanceof SecretChecked) {
            ((SecretChecked) connection).checkSecret(secret);
        }
        return connection;
    }

    @Override
    public boolean equals(Object o) {
        return super.equals(o) && Objects.equals(secret, ((H4dmClientSecretAuthenticator) o).secret);
    }

    @Override
    public int hashCode() {
        return Objects.hash(secret);
    }

    /** A client that can present a client secret to its data mover. */
    public interface SecretChecked {
        void checkSecret(String secret);
    }
}
