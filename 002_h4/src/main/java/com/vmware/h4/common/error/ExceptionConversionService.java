package com.vmware.h4.common.error;

import com.vmware.h4.api.error.exceptions.GenericServerException;
import com.vmware.h4.common.error.converters.ExceptionConverter;
import com.vmware.h4.jobengine.SuspendExecution;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * ExceptionConversionService translates exceptions into {@link GenericServerException}s.
 * The conversion uses the {@link ExceptionConverter} provided.
 */
public class ExceptionConversionService {

   private static final Logger log = LoggerFactory.getLogger(ExceptionConversionService.class);
   /**
    * Keyed by exact exception class. A later converter for the same type replaces an earlier one.
    */
   protected final Map<Class<? extends Exception>, ExceptionConverter.Converter<? extends Exception>> converters;

   /**
    * Initialize the conversion table.
    * @param converters a collection of converter lists
    */
   @SafeVarargs
   public ExceptionConversionService(List<ExceptionConverter>... converters) {
      this.converters = new HashMap<>();
      for (List<ExceptionConverter> converterList : converters) {
         for (ExceptionConverter converter : converterList) {
            this.converters.put(converter.type, converter.converter);
         }
      }
   }

   /**
    * Transforms {@link Exception} into a {@code GenericServerException}.
    *
    * @param originalException the exception to be converted
    * @return the corresponding generic server exception
    */
   public GenericServerException convert(Exception originalException) {
      return convert(originalException, new GenericServerException());
   }

   /**
    * Transforms {@link Exception} into a {@code GenericServerException}.
    * <p>This variant let select the fallback exception to be used.
    *
    * @param originalException the exception to be converted
    * @param fallbackException exception to be used when no converter found
    * @return the corresponding generic server exception
    */
   public GenericServerException convert(Exception originalException, GenericServerException fallbackException) {
      // Only the exact SuspendExecution class is rethrown; subclasses go through conversion.
      if (originalException.getClass().equals(SuspendExecution.class)) {
         throw (SuspendExecution) originalException;
      }
      // An exception that is already a GenericServerException is returned as is.
      if (GenericServerException.class.isAssignableFrom(originalException.getClass())) {
         return (GenericServerException) originalException;
      } else {
         ExceptionConverter.Converter<Exception> converter =
                 (ExceptionConverter.Converter<Exception>) converters.get(originalException.getClass());
         if (converter != null) {
            return converter.convert(originalException);
         } else {
            Class<? extends Exception> exceptionClass = originalException.getClass();
            // The first registered supertype found wins. HashMap order is unspecified, so when
            // several supertypes match, which converter runs is not defined.
            for (Map.Entry<Class<? extends Exception>,
                    ExceptionConverter.Converter<? extends Exception>> entry : converters.entrySet()) {
               if (entry.getKey().isAssignableFrom(exceptionClass)) {
                  ExceptionConverter.Converter<Exception> entryConverter =
                          (ExceptionConverter.Converter<Exception>) entry.getValue();
                  return entryConverter.convert(originalException);
               }
            }
            // No exact or supertype converter was found; the caller's fallback is returned.
            log.warn("Unable to convert exception. Using fallback exception instead.", originalException);
            return fallbackException;
         }
      }
   }
}
