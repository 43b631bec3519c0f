/*
 * Serves the /error path with an ApiError that BaseErrorController builds from the request and
 * response, using the ApiErrorProvider and SecurityHolder given to the constructor.
 */
package com.vmware.h4.cloud.controller.error;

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

	/**
	 * Constructor injection: both collaborators go straight to the base class.
	 */
	public JsonErrorController(ApiErrorProvider apiErrorProvider, SecurityHolder securityHolder) {
		super(apiErrorProvider, securityHolder);
	}

	@Override
	@RequestMapping(value = "/error")
	public ApiError error(HttpServletRequest request, HttpServletResponse response) {
		// TODO: i18n
		return super.error(request, response);
	}
}
