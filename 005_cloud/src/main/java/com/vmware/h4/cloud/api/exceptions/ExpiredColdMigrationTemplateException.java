/*
 * Reports an expired cold migration template as a 500 fault, carrying its id and name both as
 * message arguments and as public fields.
 */
package com.vmware.h4.cloud.api.exceptions;

import com.vmware.h4.api.error.Fault;
import com.vmware.h4.api.error.exceptions.GenericServerException;

/**
 * ExpiredColdMigrationTemplateException class.
 */
@Fault(
        httpStatus = 500,
        errorCode = "ExpiredColdMigrationTemplate",
        defaultMessage = "Cold migration template '%s' ('%s') has expired.")
public class ExpiredColdMigrationTemplateException extends GenericServerException {
    /**
     * ExpiredColdMigrationTemplate constructor.
     * @param templateId - the template id.
     * @param templateName - the template name.
     */
    public ExpiredColdMigrationTemplateException(String templateId, String templateName) {
        // The arguments go in as name then id, the reverse of the parameter order, so the message
        // shows the name with the id in parentheses, e.g. 'T1' ('abc').
        super(new String[]{ templateName, templateId });
        this.templateId = templateId;
        this.templateName = templateName;
    }

    public final String templateId;
    public final String templateName;
}
