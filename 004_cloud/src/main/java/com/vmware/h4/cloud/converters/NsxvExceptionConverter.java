/*
 * Supplies converters that turn NSX-v client exceptions into API errors: authentication failures
 * keep only the request URL, and other NsxvException errors become an NsxvError carrying the code
 * and details.
 */
package com.vmware.h4.cloud.converters;

import com.vmware.h4.api.error.exceptions.GenericServerException;
import com.vmware.h4.cloud.api.exceptions.NsxvAuthenticationFailureException;
import com.vmware.h4.cloud.api.exceptions.NsxvError;
import com.vmware.h4.common.error.converters.ExceptionConverter;
import com.vmware.nsxv.exception.NsxvAuthenticationException;
import com.vmware.nsxv.exception.NsxvException;

import java.util.Arrays;
import java.util.List;

/**
 * {@link ExceptionConverter}s to convert NSX-v exceptions to {@link GenericServerException}.
 */
public class NsxvExceptionConverter {
    public static final List<ExceptionConverter> NSXV_CONVERTERS = Arrays.asList(
            ExceptionConverter.converter(NsxvAuthenticationException.class, e -> new NsxvAuthenticationFailureException(e.url)),
            ExceptionConverter.converter(NsxvException.class, NsxvExceptionConverter::nsxvError));

    /**
     * A missing error body gives an NsxvError with both fields null; otherwise the integer code is
     * stringified, so errorCode 301 becomes "301", and details pass through unchanged.
     */
    private static NsxvError nsxvError(NsxvException e) {
        NsxvError result;
        if (e.error == null) {
            result = new NsxvError(null, null);
        } else {
            result = new NsxvError(Integer.toString(e.error.errorCode), e.error.details);
        }
        return result;
    }
}
