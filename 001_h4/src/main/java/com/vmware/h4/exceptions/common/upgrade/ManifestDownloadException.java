/*
 * Declares an HTTP 500 fault for a failed release-manifest download that records the repository
 * URL. The URL is passed to the superclass as the only message argument, which matches the single
 * %s placeholder in the default message.
 */
package com.vmware.h4.exceptions.common.upgrade;

import com.vmware.h4.api.error.Fault;
import com.vmware.h4.api.error.exceptions.GenericServerException;

@Fault(httpStatus = 500,
       errorCode = "ManifestDownloadFailure",
       defaultMessage = "Could not download the release manifest from %s")
public class ManifestDownloadException extends GenericServerException {
    public final String repositoryUrl;

    public ManifestDownloadException(String repositoryUrl) {
        super(new String[]{repositoryUrl});
        this.repositoryUrl = repositoryUrl;
    }
}
