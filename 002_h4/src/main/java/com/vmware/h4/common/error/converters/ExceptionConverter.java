/*
 * Pairs an exception class with a Converter that turns an instance of that class into a
 * GenericServerException; the per-area converter lists are built from these pairs.
 */
package com.vmware.h4.common.error.converters;

import com.vmware.h4.api.error.exceptions.GenericServerException;

public class ExceptionConverter {

   public final Class<? extends Exception> type;

   public final Converter<? extends Exception> converter;

   public ExceptionConverter(final Class<? extends Exception> type, final Converter<? extends Exception> converter) {
      this.type = type;
      this.converter = converter;
   }

   /**
    * Binds the class and the lambda to the same T, which the wildcard constructor does not check,
    * so a mismatched pair fails to compile.
    */
   public static <T extends Exception> ExceptionConverter converter(Class<T> type, Converter<T> converter) {
      return new ExceptionConverter(type, converter);
   }

   public interface Converter<T extends Exception> {

      GenericServerException convert(T t);
   }
}
