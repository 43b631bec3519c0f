/*
 * Turns every exception raised by a request handler into an ApiError response body with a matching
 * HTTP status. The error is built by ApiErrorProvider, then GenericServerExceptionProvider maps it
 * back to an exception instance, and FaultUtils derives the status from that instance's class. An
 * init binder also switches data binding to direct field access.
 */
package com.vmware.h4.common.controller.error;

import com.vmware.h4.api.error.ApiError;
import com.vmware.h4.api.error.FaultUtils;
import com.vmware.h4.api.error.GenericServerExceptionProvider;
import com.vmware.h4.common.error.ApiErrorProvider;
import com.vmware.h4.common.servlet.ServletUtil;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.validation.DataBinder;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.InitBinder;
import org.springframework.web.bind.annotation.ResponseBody;

public class ExceptionAdvisorBase {

   private static final Logger log = LoggerFactory.getLogger(ExceptionAdvisorBase.class);

   @Autowired
   private GenericServerExceptionProvider exceptionProvider;
   @Autowired
   private ApiErrorProvider apiErrorProvider;

   @InitBinder
   private void activateDirectFieldAccess(DataBinder dataBinder) {
      dataBinder.initDirectFieldAccess();
   }

   //TODO this exception advisor handles all exceptions. so if we are to use what
   // spring provides for custom exceptions (e.g implementing ErrorResponse interface),
   // this advisor will actually have to know about all the exceptions. this is not good.
   @ResponseBody
   @ExceptionHandler(value = Exception.class)
   public ApiError handleGenericException(HttpServletRequest request,
                                          HttpServletResponse response,
                                          Exception exception) {
      // Logs the method, remote user, remote address and URL; the exception is passed after the
      // four placeholder arguments, so SLF4J prints its stack trace.
      log.error("A {} request from {}[{}] to {} failed. ",
            request.getMethod(), request.getRemoteUser(), request.getRemoteAddr(),
            ServletUtil.getRequestedUrl(request), exception);
      ApiError error = apiErrorProvider.convertException(exception);
      @SuppressWarnings("unchecked")
      int status = FaultUtils.getHttpStatus(exceptionProvider.get(error).getClass());
      // The status has to be set on the response here because the method's return value only
      // supplies the body.
      response.setStatus(status);
      return error;
   }
}
