/*
 * Points the shared Swagger provider at the classpath JSON resource that holds this service's API
 * specification.
 */
package com.vmware.h4.manager.services;

import com.vmware.h4.common.service.BaseSwaggerDefinitionsProvider;

import org.springframework.stereotype.Service;

@Service
public class SwaggerDefinitionsProvider extends BaseSwaggerDefinitionsProvider {
   @Override
   protected String getSpecResourcePath() {
      return "/static/docs/vsphere-dr-and-migration-apis.json";
   }
}
