/*
 * Reports a path that could not be deleted as a 500 fault coded FolderRemoval; the path is stored
 * in the dsPath field.
 */
package com.vmware.h4.replicator.api.exceptions;

import com.vmware.h4.api.error.Fault;
import com.vmware.h4.api.error.exceptions.GenericServerException;

@Fault(defaultMessage = "Failed to delete '%s'.",
       errorCode = "FolderRemoval", httpStatus = 500)
public class FolderRemovalException extends GenericServerException {
   public final String dsPath;

   public FolderRemovalException(String path) {
      super(path);
      dsPath = path;
   }
}
