/*
 * Supplies a one-entry, immutable converter list that turns an H4DM Timeout fault into the common
 * TimeoutException, always built with the fixed argument "N/A", so no detail from the fault is
 * carried over.
 */
package com.vmware.h4.cloud.converters;

import com.vmware.h4.api.error.exceptions.GenericServerException;
import com.vmware.h4.common.error.converters.ExceptionConverter;
import com.vmware.h4.exceptions.common.TimeoutException;
import com.vmware.h4dm.client.fault.Timeout;

import java.util.Collections;
import java.util.List;

/**
 * {@link ExceptionConverter}s to convert H4DM exceptions to {@link GenericServerException}.
 */
public class H4dmExceptionConverter {
    public static final List<ExceptionConverter> H4DM_CONVERTERS =
            Collections.singletonList(ExceptionConverter.converter(Timeout.class, e -> new TimeoutException("N/A")));
}
