/*
 * Signals a client error (HTTP 400, code StorageProfileNotFound) for a storage profile id that
 * does not exist.
 */
package com.vmware.h4.cloud.api.exceptions;

import com.vmware.h4.api.error.Fault;
import com.vmware.h4.api.error.exceptions.GenericServerException;

@Fault(httpStatus = 400, 
	errorCode = "StorageProfileNotFound", 
	defaultMessage = "A storage profile with id %s does not exist.")
public class StorageProfileNotFoundException extends GenericServerException
{
	public final String storageProfile;
	
	public StorageProfileNotFoundException(String storageProfileRef)
	{
		// The id is both the single message argument and the value kept in the public field.
		super(new String[] { storageProfileRef });
		this.storageProfile = storageProfileRef;
	}
}
