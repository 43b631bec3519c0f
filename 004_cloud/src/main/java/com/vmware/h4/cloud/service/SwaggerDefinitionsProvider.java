/*
 * Gives the base Swagger definitions provider the resource path of this service's JSON API
 * specification.
 */
package com.vmware.h4.cloud.service;

import com.vmware.h4.common.service.BaseSwaggerDefinitionsProvider;

import org.springframework.stereotype.Service;

@Service
public class SwaggerDefinitionsProvider extends BaseSwaggerDefinitionsProvider {
    @Override
    protected String getSpecResourcePath() {
        return "/static/docs/cloud-director-dr-and-migration-apis.json";
    }
}
