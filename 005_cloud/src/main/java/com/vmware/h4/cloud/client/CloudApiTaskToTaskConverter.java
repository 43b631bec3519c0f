/*
 * Reuses the inherited task converter and only swaps in the cloud exception provider, so server
 * faults are resolved against the cloud fault list.
 */
package com.vmware.h4.cloud.client;

import com.vmware.h4.api.error.GenericServerExceptionProvider;
import com.vmware.h4.common.task.H4ApiTaskToTaskConverter;

public class CloudApiTaskToTaskConverter extends H4ApiTaskToTaskConverter {
	@Override
	protected GenericServerExceptionProvider exceptionProvider() {
		return CloudExceptionProvider.instance();
	}
}
