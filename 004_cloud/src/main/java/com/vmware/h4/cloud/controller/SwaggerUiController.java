/*
 * Serves the Swagger API definition as a JSON string at /swagger-ui/swagger.json, taken as-is from
 * SwaggerDefinitionsProvider. An IOException from the provider goes on out of the handler.
 */
package com.vmware.h4.cloud.controller;

import com.vmware.h4.cloud.service.SwaggerDefinitionsProvider;
import com.vmware.h4.common.annotation.H4RequestMapping;

import java.io.IOException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class SwaggerUiController {

    @Autowired private SwaggerDefinitionsProvider swaggerProvider;

    @H4RequestMapping(method = RequestMethod.GET, value = "/swagger-ui/swagger.json")
    public String getSwaggerDefinitions() throws IOException {
        return swaggerProvider.getSwaggerDefinitionsJson();
    }
}
