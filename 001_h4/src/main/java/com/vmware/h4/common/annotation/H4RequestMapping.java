/*
 * Composed Spring mapping: the handler it marks is matched against the request's Accept header
 * using the four media types in produces, while path, HTTP method and params pass through to
 * RequestMapping. Its produces list is the same as that of RequestMappingVer45Plus.
 */
package com.vmware.h4.common.annotation;

import static com.vmware.h4.api.versioning.ApiVersion.*;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.core.annotation.AliasFor;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;

/**
 * A JSON handler for every supported API version (4.5 to 4.7) and for plain JSON, which means the latest.
 */
@Target({ElementType.METHOD, ElementType.TYPE})
@Retention(RetentionPolicy.RUNTIME)
@Documented
@RequestMapping(produces = {LATEST_VERSION, H4_V4_5, H4_V4_6, H4_V4_7})
public @interface H4RequestMapping {

    // Alias of RequestMapping.value, the handler path; empty leaves the path to a class-level
    // mapping.
    @AliasFor(annotation = RequestMapping.class)
    String[] value() default {};

    // Empty matches every HTTP method.
    @AliasFor(annotation = RequestMapping.class)
    RequestMethod[] method() default {};

    // Empty adds no request-parameter condition.
    @AliasFor(annotation = RequestMapping.class)
    String[] params() default {};
}
