package com.vmware.h4.common.api.versioning;

import com.fasterxml.jackson.databind.BeanDescription;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializationConfig;
import com.fasterxml.jackson.databind.introspect.AnnotatedField;
import com.fasterxml.jackson.databind.ser.BeanPropertyWriter;
import com.fasterxml.jackson.databind.ser.BeanSerializerModifier;

import java.util.List;
import java.util.stream.Collectors;

/**
 * Applies the Since/Until rules of the request's version on serialization: field properties are
 * written by StrictBeanPropertyWriter, enum values by StrictEnumSerializer. Properties read through
 * a getter keep their writer, since the version rules are read from fields.
 */
public class StrictBeanSerializerModifier extends BeanSerializerModifier {
   private final RequestVersionProvider versionProvider;

   public StrictBeanSerializerModifier(RequestVersionProvider versionProvider) {
      this.versionProvider = versionProvider;
   }

   @Override
   public List<BeanPropertyWriter> changeProperties(SerializationConfig config, BeanDescription beanDesc,
                                                    List<BeanPropertyWriter> beanProperties) {
      return beanProperties.stream()
            .map(w -> w.getMember() instanceof AnnotatedField ? new StrictBeanPropertyWriter(versionProvider, w) : w)
            .collect(Collectors.toList());
   }

   @Override
   @SuppressWarnings({"unchecked", "rawtypes"})
   public JsonSerializer<?> modifyEnumSerializer(SerializationConfig config, JavaType valueType,
                                                 BeanDescription beanDesc, JsonSerializer<?> serializer) {
      return new StrictEnumSerializer(serializer, versionProvider);
   }
}
