/*
 * Signals a server error (HTTP 500, code FailedToUpdateVappDescription) when a recovered vApp's
 * description cannot be updated, and keeps the vApp's name and id as public fields.
 */
package com.vmware.h4.cloud.api.exceptions;

import com.vmware.h4.api.error.Fault;
import com.vmware.h4.api.error.exceptions.GenericServerException;

@Fault(httpStatus = 500, 
		errorCode = "FailedToUpdateVappDescription", 
		defaultMessage = "Failed to update the description of the recovered vApp '%s'.")
public class FailedToUpdateVappDescrioptionException extends GenericServerException
{

	public final String vappName;
	public final String vappId;
	
	public FailedToUpdateVappDescrioptionException(String vappName, String vappId)
	{
		// Passes the name, then the id, in that order, to the superclass as message arguments.
		super(new String[] { vappName, vappId });
		
		this.vappName = vappName;
		this.vappId = vappId;
	}

}
