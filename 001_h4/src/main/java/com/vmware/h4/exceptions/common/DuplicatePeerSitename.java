/*
 * Reports with HTTP 400 that a peer site name is already registered. The site name fills the
 * single message placeholder and is exposed as a public field.
 */
package com.vmware.h4.exceptions.common;

import com.vmware.h4.api.error.Fault;
import com.vmware.h4.api.error.exceptions.GenericServerException;

import java.net.HttpURLConnection;

@Fault(
    httpStatus = HttpURLConnection.HTTP_BAD_REQUEST,
    errorCode = "DuplicatePeerSitename",
    defaultMessage = "A peer with site name '%s' has already been registered."
)
public class DuplicatePeerSitename extends GenericServerException {
    public final String site;

    public DuplicatePeerSitename(String site) {
        super(site);
        this.site = site;
    }
}
