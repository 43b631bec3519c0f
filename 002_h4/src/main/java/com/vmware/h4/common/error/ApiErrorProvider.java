package com.vmware.h4.common.error;

import com.vmware.h4.api.error.ApiError;
import com.vmware.h4.api.error.exceptions.BadRequestException;
import com.vmware.h4.api.error.exceptions.GenericServerException;
import com.vmware.h4.api.error.exceptions.PermissionDeniedException;
import com.vmware.h4.common.security.H4SecurityHolder;
import com.vmware.h4.exceptions.common.ApiVersionNotSupportedException;
import com.vmware.h4.exceptions.common.MethodNotAllowedException;
import com.vmware.h4.exceptions.common.NotAuthenticatedException;
import com.vmware.h4.exceptions.common.NotFoundException;
import com.vmware.h4dm.client.fault.ApiFault;
import com.vmware.h4dm.client.fault.Timeout;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

import org.apache.commons.lang.exception.ExceptionUtils;

/**
 * ApiErrorProvider is a helper class to convert exceptions and HTTP status codes into ApiErrors.
 */
public class ApiErrorProvider {

   public static final Integer UNKNOWN_ERROR_CODE = -1;

   /**
    * Keyed by HTTP status, plus UNKNOWN_ERROR_CODE as the default. Each supplier builds a new
    * ApiError per call.
    */
   public final Map<Integer, Supplier<ApiError>> httpStatusMap;
   public final ExceptionConversionService exceptionConverter;
   public final H4SecurityHolder securityHolder;

   /**
    * Constructor.
    * @param exceptionConverter service that translate exception into {@link GenericServerException}
    * @param securityHolder H4 security holder
    */
   public ApiErrorProvider(ExceptionConversionService exceptionConverter, H4SecurityHolder securityHolder) {
      this.exceptionConverter = exceptionConverter;
      this.securityHolder = securityHolder;
      this.httpStatusMap = createStatusCodeMap();
   }

   /**
    * Use this method to covert a response status in an API error.
    * We don't have exceptions where it occurs the conversion may happen.
    * @param code Response status code.
    * @return ApiError that contains the right code and message or a default value of the code has no equivalent.
    */
   public final ApiError convertHttpStatusCode(int code) {
      // Codes with no entry, such as 500 or 409, map to the generic server error.
      if (httpStatusMap.containsKey(code)) {
         return httpStatusMap.get(code).get();
      }
      // Let's keep a default value so we only throw exceptions, when is module is actually broken
      return httpStatusMap.get(UNKNOWN_ERROR_CODE).get();
   }

   /**
    * Converts exception into ApiError. The conversion uses {@link ExceptionConverter} if provided.
    * If not, tries to discover the generic server exception for the supplied exception.
    * If fails, returns "unknown error" server exception.
    * @param exception exception
    * @return corresponding {@link ApiError}.
    */
   public final ApiError convertException(Exception exception) {
      // The full stack trace is included only for admins; everyone else gets null.
      String stackTrace = securityHolder.isAdmin() ? ExceptionUtils.getFullStackTrace(exception) : null;
      // An ApiFault already carries its code, message and args. A Timeout is excluded from this
      // path and goes through the converter instead.
      if (ApiFault.class.isAssignableFrom(exception.getClass()) &&
              !Timeout.class.isAssignableFrom(exception.getClass())) {
         ApiFault apiFault = (ApiFault) exception;
         return new ApiError(apiFault.code, apiFault.msg, apiFault.args, stackTrace);
      } else {
         GenericServerException genericServerException = exceptionConverter.convert(exception);
         return new ApiError(genericServerException, stackTrace);
      }
   }

   private Map<Integer, Supplier<ApiError>> createStatusCodeMap() {
      Map<Integer, Supplier<ApiError>> httpStatusMap = new HashMap<>();
      // convertException runs when the supplier is invoked, so the admin check applies to the
      // caller at that time, not at construction.
      httpStatusMap.put(400, () -> convertException(new BadRequestException()));
      httpStatusMap.put(405, () -> convertException(new MethodNotAllowedException()));
      httpStatusMap.put(404, () -> convertException(new NotFoundException()));
      httpStatusMap.put(401, () -> convertException(new NotAuthenticatedException()));
      httpStatusMap.put(403, () -> convertException(new PermissionDeniedException()));
      httpStatusMap.put(406, () -> convertException(new ApiVersionNotSupportedException()));
      // Let's keep a default generic server error code so we only throw exceptions, when is module is actually broken
      httpStatusMap.put(UNKNOWN_ERROR_CODE, () -> convertException(new GenericServerException()));
      // Unmodifiable because the map is exposed as a public field.
      return Collections.unmodifiableMap(httpStatusMap);
   }
}
