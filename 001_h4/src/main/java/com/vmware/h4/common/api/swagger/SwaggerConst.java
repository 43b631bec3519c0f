/*
 * Holds the path at which the generated Swagger JSON definitions are served.
 */
package com.vmware.h4.common.api.swagger;

public class SwaggerConst {
   public static final String SWAGGER_DEFINITIONS = "/swagger-ui/swagger.json";

}
