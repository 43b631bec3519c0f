/*
 * Wraps an existing enum deserializer and rejects input whose enum type or chosen constant falls
 * outside the version reported by the provider. deserialize first checks the enum class's Since
 * and Until annotations. It then delegates to the wrapped deserializer and checks the annotations
 * on the public field of the returned constant. Both checks read the version from the provider on
 * each call, and a failure in either raises BadRequestException.
 */
package com.vmware.h4.common.api.versioning;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.vmware.h4.api.error.exceptions.BadRequestException;
import com.vmware.h4.api.versioning.ApiVersion;
import com.vmware.h4.api.versioning.Since;
import com.vmware.h4.api.versioning.Until;

import java.io.IOException;
import java.lang.reflect.Field;

/**
 * The goal of this class is to prevent an enum from being deserialized
 * when the accepted version is not between the {@link Since} and {@link Until}
 * annotations.
 *
 * The version verification is done in the class as well as in the enum fields.
 */
public class StrictEnumDeserializer extends JsonDeserializer {
   private final JsonDeserializer originalDeserializer;
   private final RequestVersionProvider versionProvider;

   public StrictEnumDeserializer(JsonDeserializer originalDeserializer,
                                 RequestVersionProvider versionProvider) {
      this.originalDeserializer = originalDeserializer;
      this.versionProvider = versionProvider;
   }

   @Override
   public Object deserialize(JsonParser p, DeserializationContext ctxt) throws IOException, JsonProcessingException {
      // The class-level check runs before any token is read, so an unsupported enum type fails
      // whatever the value is.
      validateEnumAnnotations();

      Object result = originalDeserializer.deserialize(p, ctxt);
      // A null result skips the constant check and is returned as it is.
      if (result != null) {
         Field field;
         try {
            // Each enum constant is a public static field named after the constant, so getField on
            // name() finds the field that carries the constant's annotations.
            field = originalDeserializer.handledType().getField(((Enum) result).name());
         } catch (Exception e) {
            throw new RuntimeException(e);
         }

         String version = versionProvider.getVersion();
         Since since = field.getAnnotation(Since.class);
         Until until = field.getAnnotation(Until.class);
         if (!ApiVersion.isSupported(since, until, version)) {
            throw new BadRequestException();
         }
      }

      return result;
   }

   private void validateEnumAnnotations() {
      Since since = (Since) originalDeserializer.handledType().getAnnotation(Since.class);
      Until until = (Until) originalDeserializer.handledType().getAnnotation(Until.class);

      if (!ApiVersion.isSupported(since, until, versionProvider.getVersion())) {
         throw new BadRequestException();
      }
   }
}
