/*
 * Signals, as a 500 fault coded FailedToEnableNfcHost, that the NFC host could not be enabled for
 * one datastore, and keeps that datastore for callers.
 */
package com.vmware.h4.replicator.api.exceptions;

import com.vmware.h4.api.error.Fault;
import com.vmware.h4.api.error.exceptions.GenericServerException;

@Fault(errorCode = "FailedToEnableNfcHost", httpStatus = 500, defaultMessage = "Failed to enable NFC host for datastore: %s.")
public class FailedToEnableNfcHost extends GenericServerException {
   public final String datastore;

   public FailedToEnableNfcHost(String datastore) {
      super(datastore);
      this.datastore = datastore;
   }
}
