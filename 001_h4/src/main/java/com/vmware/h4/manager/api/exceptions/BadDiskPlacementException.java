/*
 * Exception for explicit disk placements that refer to invalid disks, reported as HTTP 400 with
 * the disk keys filling the message placeholder.
 */
package com.vmware.h4.manager.api.exceptions;

import com.vmware.h4.api.error.Fault;
import com.vmware.h4.api.error.exceptions.GenericServerException;

import java.util.Collection;
import java.util.stream.Collectors;

@Fault(
    httpStatus = 400,
    errorCode = "BadDiskPlacement",
    defaultMessage = "Bad disk placement settings. Explicit disk placement for disks: [%s] cannot refer to disks missing from source VM, excluded disks or disks already configured for replication."
)
public class BadDiskPlacementException extends GenericServerException {

    /**
     * Holds the comma-joined string passed to the superclass, split apart; for example, "3,7"
     * becomes ["3", "7"].
     */
    public final String[] diskKeys;

    /**
     * Expects a non-null, comma-separated list. The whole string goes to the superclass, and the
     * split parts are kept in the field.
     */
    public BadDiskPlacementException(String diskKeys) {
        super(diskKeys);
        this.diskKeys = diskKeys.split(",");
    }

    public BadDiskPlacementException(Collection<Integer> diskKeys) {
        // Integer keys [3, 7] become "3,7", which the String constructor then handles.
        this(String.join(",", diskKeys.stream().map(diskKey -> String.valueOf(diskKey)).collect(Collectors.toList())));
    }
}
