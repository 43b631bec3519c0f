package com.vmware.h4.common.api.versioning;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.ser.BeanPropertyWriter;
import com.vmware.h4.api.versioning.ApiVersion;
import com.vmware.h4.api.versioning.Since;
import com.vmware.h4.api.versioning.Until;

import java.lang.annotation.Annotation;

/**
 * The goal of this class is to prevent a field from being serialized when
 * the accepted version is not between the {@link Since} and {@link Until}
 * annotations.
 */
public class StrictBeanPropertyWriter extends BeanPropertyWriter {
   private final RequestVersionProvider versionProvider;

   /**
    * Copies the wrapped writer's state; only field output is changed by the version rules.
    */
   public StrictBeanPropertyWriter(RequestVersionProvider versionProvider,
                                   BeanPropertyWriter w) {
      super(w);
      this.versionProvider = versionProvider;
   }

   @Override
   public void serializeAsField(Object bean,
                                JsonGenerator gen,
                                SerializerProvider prov) throws Exception {
      // A field outside its own Since/Until range is omitted entirely, field name included.
      if (fieldAnnotationsAllowSerialization()) {
         if (fieldTypeAnnotationsAllowSerialization(bean)) {
            super.serializeAsField(bean, gen, prov);
         } else {
            // The type of the field's value isn't supported in this version,
            // so the field is written as null
            gen.writeFieldName(_name);
            gen.writeNull();
         }
      }
   }

   protected boolean fieldAnnotationsAllowSerialization() {
      Since since = _member.getAnnotation(Since.class);
      Until until = _member.getAnnotation(Until.class);
      return ApiVersion.isSupported(since, until, this.versionProvider.getVersion());
   }

   /**
    * Reads Since/Until from the runtime class of the field's value, not the declared type; a null
    * value yields null for both bounds.
    */
   protected boolean fieldTypeAnnotationsAllowSerialization(Object bean) throws Exception {
      Since since = getFieldClassAnnotation(bean, Since.class);
      Until until = getFieldClassAnnotation(bean, Until.class);

      return ApiVersion.isSupported(since, until, this.versionProvider.getVersion());
   }

   protected <A extends Annotation> A getFieldClassAnnotation(Object bean,
                                                               Class<A> annotationClass) throws Exception {
      // Reads the field reflectively rather than through a getter.
      Object fieldValue = _field.get(bean);

      return fieldValue == null? null : fieldValue.getClass().getAnnotation(annotationClass);
   }

}
