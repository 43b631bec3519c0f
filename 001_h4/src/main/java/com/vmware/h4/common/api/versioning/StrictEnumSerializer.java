/*
 * Wraps an existing serializer for enum values and lets it write a constant only when that
 * constant's field annotations admit the version from the provider. Otherwise it logs an error and
 * throws BadRequestException. The version is read on every serialize call.
 */
package com.vmware.h4.common.api.versioning;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.vmware.h4.api.error.exceptions.BadRequestException;
import com.vmware.h4.api.versioning.ApiVersion;
import com.vmware.h4.api.versioning.Since;
import com.vmware.h4.api.versioning.Until;

import java.io.IOException;
import java.lang.reflect.Field;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class checks if the serialized enum value exists in the
 * accepted version.
 */
public class StrictEnumSerializer<T> extends JsonSerializer<T> {
   private static final Logger log = LoggerFactory.getLogger(StrictEnumSerializer.class);
   private final JsonSerializer<T> originalSerializer;
   private final RequestVersionProvider versionProvider;

   public StrictEnumSerializer(JsonSerializer<T> originalSerializer,
                               RequestVersionProvider versionProvider) {
      this.originalSerializer = originalSerializer;
      this.versionProvider = versionProvider;
   }

   @Override
   public void serialize(T value,
                         JsonGenerator gen,
                         SerializerProvider serializers) throws IOException {
      Field field = getField(value);

      String version = versionProvider.getVersion();
      Since since = field.getAnnotation(Since.class);
      Until until = field.getAnnotation(Until.class);
      // No class-level check is made here, unlike StrictEnumDeserializer; only the constant's own
      // Since and Until annotations are used.
      if (ApiVersion.isSupported(since, until, version)) {
         originalSerializer.serialize(value, gen, serializers);
      } else {
         // The error is logged before the exception is thrown, so the offending value and the
         // version appear in the log.
         log.error("The enum value {} does not exist in version {}!", value, version);
         throw new BadRequestException();
      }
   }

   private Field getField(T value) {
      try {
         // Each enum constant is a public field named by name(). A failed lookup is rethrown as an
         // unchecked RuntimeException.
         return value.getClass().getField(((Enum) value).name());
      } catch (Exception e) {
         throw new RuntimeException(e);
      }
   }
}
