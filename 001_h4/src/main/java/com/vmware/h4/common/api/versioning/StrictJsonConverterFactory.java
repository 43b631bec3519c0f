/*
 * Builds JSON converters whose Jackson ObjectMapper enforces API versioning in both directions.
 * configureObjectMapper applies the deserializer setup and then the serializer setup to a given
 * mapper or a new one, and both newJsonConverter overloads wrap the result in a JsonConverter.
 * Bean deserializers are wrapped in StrictPojoDeserializer and enum deserializers in
 * StrictEnumDeserializer, while serialization goes through a factory with
 * StrictBeanSerializerModifier. One provider instance is shared by every wrapper.
 */
package com.vmware.h4.common.api.versioning;

import com.fasterxml.jackson.databind.BeanDescription;
import com.fasterxml.jackson.databind.DeserializationConfig;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.MapperFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.deser.BeanDeserializer;
import com.fasterxml.jackson.databind.deser.BeanDeserializerModifier;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.fasterxml.jackson.databind.ser.BeanSerializerFactory;
import com.fasterxml.jackson.databind.ser.SerializerFactory;
import com.vmware.rest.client.json.JsonConverter;

public class StrictJsonConverterFactory {
   public static JsonConverter newJsonConverter(RequestVersionProvider versionProvider) {
      return new JsonConverter(configureObjectMapper(versionProvider, new ObjectMapper()));
   }

   public static JsonConverter newJsonConverter(RequestVersionProvider versionProvider,
                                                ObjectMapper objectMapper) {
      return new JsonConverter(configureObjectMapper(versionProvider, objectMapper));
   }

   public static ObjectMapper configureObjectMapper(RequestVersionProvider versionProvider, ObjectMapper objectMapper) {
      configureDeserializer(versionProvider, objectMapper);
      configureSerializer(versionProvider, objectMapper);
      return objectMapper;
   }

   public static ObjectMapper configureSerializer(RequestVersionProvider versionProvider, ObjectMapper objectMapper) {
      // withSerializerModifier derives a new factory from the shared BeanSerializerFactory
      // instance, and setSerializerFactory replaces whatever factory the mapper had before.
      SerializerFactory serializerFactory = BeanSerializerFactory.instance.
              withSerializerModifier(new StrictBeanSerializerModifier(versionProvider));
      objectMapper.setSerializerFactory(serializerFactory);

      return objectMapper;
   }

   public static ObjectMapper configureDeserializer(final RequestVersionProvider versionProvider, ObjectMapper objectMapper) {
      // register deserializer to use StrictPojoDeserializer instead of BeanDeserializer
      SimpleModule module = new SimpleModule();
      module.setDeserializerModifier(new BeanDeserializerModifier() {
         @Override
         public JsonDeserializer<?> modifyDeserializer(DeserializationConfig config, BeanDescription beanDesc, JsonDeserializer<?> deserializer) {
            // Only BeanDeserializer instances are wrapped, because StrictPojoDeserializer takes
            // that type; any other deserializer is returned unchanged.
            if (deserializer instanceof BeanDeserializer) {
               return new StrictPojoDeserializer((BeanDeserializer) deserializer, versionProvider);
            }
            return deserializer;
         }

         @Override
         public JsonDeserializer<?> modifyEnumDeserializer(DeserializationConfig config, final JavaType type, BeanDescription beanDesc, final JsonDeserializer<?> deserializer) {
            // Every enum deserializer is wrapped, with no filter on type.
            return new StrictEnumDeserializer(deserializer, versionProvider);
         }
      });
      objectMapper.registerModule(module);

      // These settings reject a JSON null for a primitive, scalar coercion such as a string for a
      // number, and any property the target class does not declare. StrictPojoDeserializer skips
      // primitive fields because it relies on the first setting.
      objectMapper.configure(DeserializationFeature.FAIL_ON_NULL_FOR_PRIMITIVES, true);
      objectMapper.configure(MapperFeature.ALLOW_COERCION_OF_SCALARS, false);
      objectMapper.enable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);

      return objectMapper;
   }
}
