/*
 * Maps authentication failures to API exceptions. Any Spring Security AuthenticationException
 * becomes NotAuthenticatedException, and a missing client certificate becomes the manager API's
 * MissingClientCertificateException. Both are built without arguments.
 */
package com.vmware.h4.common.error.converters;

import static com.vmware.h4.common.error.converters.ExceptionConverter.converter;

import com.vmware.h4.exceptions.common.NotAuthenticatedException;
import com.vmware.spring.security.exceptions.MissingClientCertificateException;

import java.util.Arrays;
import java.util.List;

import org.springframework.security.core.AuthenticationException;

public class SpringSecurityExceptionConverter {

   public static final List<ExceptionConverter> SPRING_SECURITY_CONVERTERS = Arrays.asList(
      converter(AuthenticationException.class, e -> new NotAuthenticatedException()),
      converter(MissingClientCertificateException.class, e -> new com.vmware.h4.manager.api.exceptions
         .MissingClientCertificateException())
   );
}
