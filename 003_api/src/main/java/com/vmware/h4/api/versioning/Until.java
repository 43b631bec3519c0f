/*
 * Runtime-visible marker on fields or types naming the last API version they apply to, checked by
 * ApiVersion.isSupported.
 */
package com.vmware.h4.api.versioning;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ElementType.FIELD, ElementType.TYPE})
@Retention(RetentionPolicy.RUNTIME)
public @interface Until {
    String value();
}
