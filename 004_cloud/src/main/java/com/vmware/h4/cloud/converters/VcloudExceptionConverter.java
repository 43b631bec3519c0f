/*
 * Supplies converters that map vCloud client exceptions to API errors: authentication failures
 * become InvalidCredentialsException without detail, and VcloudException errors become a
 * VcloudError built from the server's error body.
 */
package com.vmware.h4.cloud.converters;

import com.vmware.h4.api.error.exceptions.GenericServerException;
import com.vmware.h4.cloud.api.exceptions.VcloudError;
import com.vmware.h4.common.error.converters.ExceptionConverter;
import com.vmware.h4.exceptions.common.InvalidCredentialsException;
import com.vmware.vcloud.client.exception.VcloudAuthenticationException;
import com.vmware.vcloud.client.exception.VcloudException;

import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * {@link ExceptionConverter}s to convert vCloud exceptions to {@link GenericServerException}.
 */
public class VcloudExceptionConverter {
   private static final Logger log = LoggerFactory.getLogger(VcloudExceptionConverter.class);

   public static final List<ExceptionConverter> VCD_CONVERTERS = Arrays.asList(
         ExceptionConverter.converter(VcloudException.class, e -> cloudError(e)),
         ExceptionConverter.converter(VcloudAuthenticationException.class, e -> new InvalidCredentialsException()));

   /**
    * With no error body all three VcloudError fields are null and nothing is logged; otherwise the
    * message, the major code as text (404 becomes "404") and the minor code are copied.
    */
   private static VcloudError cloudError(VcloudException e) {
      VcloudError result;
      if (e.error == null) {
         result = new VcloudError(null, null, null);
      } else {
         result = new VcloudError(e.error.getMessage(), Integer.toString(e.error.getMajorErrorCode()), e.error.getMinorErrorCode());
         // Debug logging happens after the result is built, so it never alters the returned error.
         log.debug("Received a vCD error - message = {}, majorCode = {}, minorCode = {}", e.error.getMessage(),
                 e.error.getMajorErrorCode(), e.error.getMinorErrorCode());
         log.debug("vCD stacktrace = {}", e.error.getStackTrace());
      }
      return result;
   }
}
