/*
 * Serves the /error path as a REST endpoint that returns the ApiError built by the base error
 * controller from the current request and response.
 */
package com.vmware.h4.manager.controller.error;

import com.vmware.h4.api.error.ApiError;
import com.vmware.h4.common.controller.BaseErrorController;
import com.vmware.h4.common.error.ApiErrorProvider;
import com.vmware.spring.security.SecurityHolder;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class JsonErrorController extends BaseErrorController {

   public JsonErrorController(
         ApiErrorProvider apiErrorProvider, SecurityHolder securityHolder) {
      super(apiErrorProvider, securityHolder);
   }

   /**
    * The mapping names no HTTP method, so every method routed to /error reaches this handler. The
    * override only attaches the mapping and hands the whole result to the base class.
    */
   @RequestMapping(value = "/error")
   @Override
   public ApiError error(HttpServletRequest request, HttpServletResponse response) {
      return super.error(request, response);
   }
}
