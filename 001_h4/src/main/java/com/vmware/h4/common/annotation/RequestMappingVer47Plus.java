/*
 * Composed Spring mapping for LATEST_VERSION and H4_V4_7 only. Requests that accept just H4_V4_5
 * or H4_V4_6 do not match it and go to a RequestMappingUntilVer46 handler when one shares the
 * path.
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
 * A JSON handler for API version 4.7 and later, and for plain JSON.
 */
@Target({ElementType.METHOD, ElementType.TYPE})
@Retention(RetentionPolicy.RUNTIME)
@Documented
@RequestMapping(produces = {LATEST_VERSION, H4_V4_7})
public @interface RequestMappingVer47Plus {

    // Alias of RequestMapping.value, the handler path.
    @AliasFor(annotation = RequestMapping.class)
    String[] value() default {};

    // Empty matches every HTTP method.
    @AliasFor(annotation = RequestMapping.class)
    RequestMethod[] method() default {};

    // Empty adds no parameter condition.
    @AliasFor(annotation = RequestMapping.class)
    String[] params() default {};
}
