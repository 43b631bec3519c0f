/*
 * Holds one converter, which turns a job-engine LockTimeoutException into the manager API's
 * LockTimeoutException and copies over the source's lockId field.
 */
package com.vmware.h4.common.error.converters;

import static com.vmware.h4.common.error.converters.ExceptionConverter.converter;

import com.vmware.h4.jobengine.lock.exception.LockTimeoutException;

import java.util.Arrays;
import java.util.List;

public class JobEngineExceptionConverter {

   public static final List<ExceptionConverter> JOBENGINE_CONVERTERS = Arrays.asList(
      converter(LockTimeoutException.class, e -> new com.vmware.h4.manager.api.exceptions.LockTimeoutException(e.lockId))
   );
}
