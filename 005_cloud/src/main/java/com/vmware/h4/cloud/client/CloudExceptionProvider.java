/*
 * Lazily builds one shared exception provider from the common fault resource list with a
 * cloud-specific properties file appended.
 */
package com.vmware.h4.cloud.client;

import com.vmware.h4.api.error.GenericServerExceptionProvider;
import com.vmware.h4.common.H4ExceptionProvider;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class CloudExceptionProvider {

	/**
	 * Computed once when the class is initialised, before instance() can run.
	 */
	public static final String[] C4_FAULTS = c4Faults();

	private static volatile GenericServerExceptionProvider instance;

	public static GenericServerExceptionProvider instance() {
		if (instance == null) {
			instance = new GenericServerExceptionProvider(C4_FAULTS);
		}
		return instance;
	}

	protected static String[] c4Faults() {
		// Copied into an ArrayList because the list from Arrays.asList is fixed-size and would
		// throw on add.
		List<String> faults = new ArrayList<>(Arrays.asList(H4ExceptionProvider.H4_FAULTS));
		faults.add("/com/vmware/h4/c4-client-fault.properties");
		return faults.toArray(new String[faults.size()]);
	}

}
