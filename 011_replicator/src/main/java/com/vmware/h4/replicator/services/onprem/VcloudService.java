/*
 * Checks cloud director credentials by opening a CloudClient with the given API URL, thumbprint
 * and credentials, then closing it at once. A NotAuthenticatedException during that becomes
 * InvalidCredentialsException; any other failure passes through unchanged.
 */
package com.vmware.h4.replicator.services.onprem;

import com.vmware.h4.cloud.client.CloudClient;
import com.vmware.h4.exceptions.common.InvalidCredentialsException;
import com.vmware.h4.exceptions.common.NotAuthenticatedException;
import com.vmware.h4.replicator.api.vcloud.ValidateVcdCredentials;
import com.vmware.http.UriHelper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Service;

@Service
@Profile("onprem")
public class VcloudService {
    private static final Logger log = LoggerFactory.getLogger(VcloudService.class);

    @Autowired
    protected CloudConnector cloudConnector;

    public void checkCloudCredentials(ValidateVcdCredentials request) {
        // The body is empty because a successful acquire is the whole check.
        try (CloudClient ignored = cloudConnector.acquire(UriHelper.mkUri(request.apiUrl), request.thumbprint, request.credentials)){
        } catch (NotAuthenticatedException e) {
            throw new InvalidCredentialsException();
        }
    }
}
