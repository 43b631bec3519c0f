/*
 * Serves GET /swagger-ui/swagger.json by returning the JSON string built by the definitions
 * provider, and lets any IOException from the provider propagate out of the handler.
 */
package com.vmware.h4.manager.controller;

import com.vmware.h4.common.annotation.H4RequestMapping;
import com.vmware.h4.manager.services.SwaggerDefinitionsProvider;

import java.io.IOException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class SwaggerUiController {
    @Autowired
    private SwaggerDefinitionsProvider swaggerProvider;

    @H4RequestMapping(method = RequestMethod.GET, value = "/swagger-ui/swagger.json")
    public String getSwaggerDefinitions() throws IOException {
        return swaggerProvider.getSwaggerDefinitionsJson();
    }
}
