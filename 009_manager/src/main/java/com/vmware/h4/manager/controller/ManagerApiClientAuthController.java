/*
 * Serves create, list and delete of API client authorization records under /api-client-auth. Each
 * route hands its input to ManagerApiClientAuthService without changing it and returns what the
 * service returns.
 */
package com.vmware.h4.manager.controller;

import com.vmware.h4.common.annotation.H4RequestMapping;
import com.vmware.h4.common.api.clientauth.ApiClientAuth;
import com.vmware.h4.common.api.clientauth.RegisterClientAuthRequest;
import com.vmware.h4.common.controller.H4BaseController;
import com.vmware.h4.manager.services.ManagerApiClientAuthService;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.validation.annotation.Validated;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class ManagerApiClientAuthController extends H4BaseController {
    private static final Logger log = LoggerFactory.getLogger(ManagerApiClientAuthController.class);

    /**
     * Holds the records; this controller keeps no state of its own.
     */
    @Autowired
    protected ManagerApiClientAuthService apiClientAuthService;

    @H4RequestMapping(method = RequestMethod.POST, value = "/api-client-auth")
    public ApiClientAuth register(@Validated @RequestBody RegisterClientAuthRequest request) {
       // The request body is validated before add is called; the response is the record the
       // service created.
       return apiClientAuthService.add(request);
    }

    @H4RequestMapping(method = RequestMethod.GET, value = "/api-client-auth")
    public List<ApiClientAuth> list() {
        return apiClientAuthService.list();
    }

    /**
     * On success the reply is 204 No Content with no body; what happens for an unknown clientId
     * depends on the service.
     */
    @H4RequestMapping(method = RequestMethod.DELETE, value = "/api-client-auth/{clientId}")
    @ResponseStatus(HttpStatus.NO_CONTENT)
    public void remove(@PathVariable String clientId) {
        apiClientAuthService.remove(clientId);
    }
}
