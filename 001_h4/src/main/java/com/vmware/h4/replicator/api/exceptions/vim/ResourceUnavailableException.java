/*
 * Exception recording which resource was unavailable and in which container. The @Fault annotation
 * gives it a 400 status, an error code and a default message with three %s placeholders.
 */
package com.vmware.h4.replicator.api.exceptions.vim;

import com.vmware.h4.api.error.Fault;
import com.vmware.h4.api.error.exceptions.GenericServerException;

/**
 * Resource Unavailable exception for Vim.
 */
@Fault(httpStatus = 400, errorCode = "ResourceUnavailable", defaultMessage = " The resource %s is not available in %s %s")
public class ResourceUnavailableException extends GenericServerException {
    public final String type;
    public final String containerType;
    public final String containerName;

    /**
     * Passes the three arguments to the superclass in the same order as the placeholders appear in
     * the default message: resource type, then container type, then container name.
     */
    public ResourceUnavailableException(String type, String containerType, String containerName) {
        super(type, containerType, containerName);
        this.type = type;
        this.containerType = containerType;
        this.containerName = containerName;
    }
}
