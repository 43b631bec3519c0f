/*
 * Maps two standard java.lang exceptions to h4 exceptions with the same simple names; each entry
 * ignores the caught instance and builds a new exception with no arguments.
 */
package com.vmware.h4.common.error.converters;

import static com.vmware.h4.common.error.converters.ExceptionConverter.converter;

import java.util.Arrays;
import java.util.List;

public class JavaLangExceptionConverter {

   public static final List<ExceptionConverter> JAVA_LANG_CONVERTERS = Arrays.asList(
      converter(UnsupportedOperationException.class,
         e -> new com.vmware.h4.exceptions.common.UnsupportedOperationException()),
      converter(InterruptedException.class, e -> new com.vmware.h4.api.error.exceptions.InterruptedException())
   );
}
