package com.vmware.h4.common.api.versioning;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.deser.BeanDeserializer;
import com.fasterxml.jackson.databind.deser.ResolvableDeserializer;
import com.vmware.h4.api.error.exceptions.BadRequestException;
import com.vmware.h4.api.error.exceptions.BadUserInput;
import com.vmware.h4.api.versioning.ApiVersion;
import com.vmware.h4.api.versioning.Since;
import com.vmware.h4.api.versioning.Until;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Collections;

/**
 * This class wraps the original BeanDeserializer and adds version check.
 *
 * The goal of this class is to prevent a class to be deserialized when the
 * accepted version is not between the {@link Since} and {@link Until}
 * annotations.
 *
 * The version verification is done in the class as well as in the fields.
 *
 * Only public, non-static, final, non-primitive fields are checked:
 *      * A field that has a value but isn't supported in the accepted
 *        version is rejected.
 *
 *      * A null field whose {@link Since} annotation marks it as required
 *        is rejected.
 *
 *      * Primitive fields are skipped, because mapping a JSON null to a
 *        Java primitive already raises an exception.
 */
public class StrictPojoDeserializer extends JsonDeserializer implements ResolvableDeserializer {
   private final BeanDeserializer originalDeserializer;
   private final RequestVersionProvider versionProvider;

   public StrictPojoDeserializer(BeanDeserializer originalDeserializer, RequestVersionProvider versionProvider) {
      this.originalDeserializer = originalDeserializer;
      this.versionProvider = versionProvider;
   }

   /**
    * Reports the wrapped bean's type, so Jackson and the class check see the real class.
    */
   @Override
   public Class<?> handledType() {
      return originalDeserializer.handledType();
   }

   @Override
   public Object deserialize(JsonParser p, DeserializationContext ctxt) throws IOException {
      // The class check runs before the input is read, so an unsupported type fails immediately.
      validateClassAnnotations();

      Object result = originalDeserializer.deserialize(p, ctxt);
      if (result == null) {
         return result;
      }

      Class<?> rawClass = handledType();
      // getFields returns public fields only, inherited ones included.
      for (Field field : rawClass.getFields()) {
         // Primitive fields are skipped because FAIL_ON_NULL_FOR_PRIMITIVES already rejects a JSON
         // null for them.
         if (!Modifier.isStatic(field.getModifiers()) &&
                 Modifier.isFinal(field.getModifiers()) &&
                 !field.getType().isPrimitive()) {
            Object fieldValue;
            try {
               fieldValue = field.get(result);
            } catch (IllegalAccessException e) {
               throw new RuntimeException(e);
            }

            String acceptedVersion = versionProvider.getVersion();
            Since since = field.getAnnotation(Since.class);
            Until until = field.getAnnotation(Until.class);
            // The check sees the built object, so a non-null default set by the constructor counts
            // as sent. It is reported like an unknown property.
            if (fieldValue != null) {
               if (!ApiVersion.isSupported(since, until, acceptedVersion)) {
                  throw new UnexpectedJsonPropertiesException(Collections.singleton(field.getName()));
               }
            } else {
               // A null field fails only when it has Since, Since's version is supported for the
               // request, and the field is marked required; a field without Since is always
               // optional.
               if (since != null &&
                       ApiVersion.isSupported(since, acceptedVersion) &&
                       since.required()) {
                  throw new BadUserInput(field.getName(), null);
               }
            }
         }
      }

      return result;
   }

   private void validateClassAnnotations() {
      Since since = originalDeserializer.handledType().getAnnotation(Since.class);
      Until until = originalDeserializer.handledType().getAnnotation(Until.class);
      if (!ApiVersion.isSupported(since, until, versionProvider.getVersion())) {
         throw new BadRequestException();
      }
   }

   /**
    * Jackson calls resolve only on this wrapper. Without delegation, the wrapped deserializer
    * would keep its property deserializers unlinked.
    */
   @Override
   public void resolve(DeserializationContext ctxt) throws JsonMappingException {
      originalDeserializer.resolve(ctxt);
   }
}
