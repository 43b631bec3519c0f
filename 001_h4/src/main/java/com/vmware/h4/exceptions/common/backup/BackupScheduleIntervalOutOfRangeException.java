/*
 * Exception with status 400 for a backup schedule interval outside the allowed bounds. Both bounds
 * are held as strings in public final fields.
 */
package com.vmware.h4.exceptions.common.backup;

import com.vmware.h4.api.error.Fault;
import com.vmware.h4.api.error.exceptions.GenericServerException;

@Fault(errorCode = "BackupScheduleIntervalOutOfRange",
        httpStatus = 400,
        defaultMessage = "Backup schedule interval cannot be less than '%s' or greater than '%s'.")
public class BackupScheduleIntervalOutOfRangeException extends GenericServerException {

    public final String minScheduleIntvervalInMinutes;

    public final String maxScheduleIntvervalInMinutes;

    /**
     * Takes the minimum first and the maximum second, and passes them to the superclass in that
     * same order, which is also the order in which the message template names the lower and upper
     * bound.
     */
    public BackupScheduleIntervalOutOfRangeException(String minScheduleIntvervalInMinutes,
            String maxScheduleIntvervalInMinutes) {
        super(minScheduleIntvervalInMinutes, maxScheduleIntvervalInMinutes);
        this.minScheduleIntvervalInMinutes = minScheduleIntvervalInMinutes;
        this.maxScheduleIntvervalInMinutes = maxScheduleIntvervalInMinutes;
    }
}
