/*
 * Composed Spring mapping limited to the H4_V4_5 and H4_V4_6 media types. On a path also mapped
 * with RequestMappingVer47Plus, the two produces lists split the four JSON types without overlap,
 * so the Accept header decides which handler runs.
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
 * A JSON handler for API versions up to 4.6; a newer handler serves the same path for later versions.
 */
@Target({ElementType.METHOD, ElementType.TYPE})
@Retention(RetentionPolicy.RUNTIME)
@Documented
@RequestMapping(produces = {H4_V4_5, H4_V4_6})
public @interface RequestMappingUntilVer46 {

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
