/*
 * Defines the HTTP 401 error telling the user to finish pairing at another site, giving the site
 * and the URL to visit.
 */
package com.vmware.h4.cloud.api.exceptions;

import com.vmware.h4.api.error.Fault;
import com.vmware.h4.api.error.exceptions.GenericServerException;

@Fault(errorCode = "RemoteActionRequired", httpStatus = 401, defaultMessage = "You need to complete the pairing operation at site '%s'. Visit '%s' to " +
        "do that.")
public class RemoteActionRequiredException extends GenericServerException {

    public final String site;
    public final String url;

    public RemoteActionRequiredException(String site, String url) {
        // The site comes first and the URL second, matching the message placeholders.
        super(site, url);
        this.site = site;
        this.url = url;
    }
}
