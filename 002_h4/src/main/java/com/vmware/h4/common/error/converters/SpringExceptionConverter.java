/*
 * Maps Spring MVC request-handling exceptions to client-facing errors. An unreadable message body,
 * a failed argument validation, an argument type mismatch and a request binding failure all become
 * a plain BadRequestException. An unsupported request media type becomes
 * UnsupportedContentTypeException. No detail from the source exception is copied across.
 */
package com.vmware.h4.common.error.converters;

import static com.vmware.h4.common.error.converters.ExceptionConverter.converter;

import com.vmware.h4.api.error.exceptions.BadRequestException;
import com.vmware.h4.exceptions.common.UnsupportedContentTypeException;

import java.util.Arrays;
import java.util.List;

import org.springframework.http.converter.HttpMessageNotReadableException;
import org.springframework.web.HttpMediaTypeNotSupportedException;
import org.springframework.web.bind.MethodArgumentNotValidException;
import org.springframework.web.bind.ServletRequestBindingException;
import org.springframework.web.method.annotation.MethodArgumentTypeMismatchException;

public class SpringExceptionConverter {

   /**
    * Each entry builds a fresh exception on every call, so no instance is shared between requests.
    */
   public static final List<ExceptionConverter> SPRING_CONVERTERS = Arrays.asList(
      converter(HttpMessageNotReadableException.class, e -> new BadRequestException()),
      converter(MethodArgumentNotValidException.class, e -> new BadRequestException()),
      converter(MethodArgumentTypeMismatchException.class, e -> new BadRequestException()),
      converter(ServletRequestBindingException.class, e -> new BadRequestException()),
      converter(HttpMediaTypeNotSupportedException.class, e -> new UnsupportedContentTypeException())
   );
}
