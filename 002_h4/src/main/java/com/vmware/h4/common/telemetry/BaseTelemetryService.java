/*
 * Converts TelemetryData models into PhClient resources and buffers them for upload. It also
 * manages the enabled flag and environment, which are persisted through AppConfig and mirrored in
 * RuntimeConfigBase. initialize runs after injection and builds the client from the subclass's
 * TelemetrySettings. setupTelemetry saves changes and rebuilds the client only when the
 * environment changes. buildResource walks a model's public fields by reflection: primitives and
 * strings become attributes, and nested models become foreign-key relations. phClient is shared by
 * all send methods, and buildClient replaces it under a lock.
 */
package com.vmware.h4.common.telemetry;

import com.vmware.h4.api.error.exceptions.BadUserInput;
import com.vmware.h4.common.api.TelemetrySetup;
import com.vmware.h4.common.config.RuntimeConfigBase;
import com.vmware.ph.client.api.PhClient;
import com.vmware.ph.client.api.commondataformat.Payload;
import com.vmware.ph.client.api.commondataformat.PayloadBuilder;
import com.vmware.ph.client.api.commondataformat.dimensions.Collector;
import com.vmware.ph.client.api.commondataformat.types.Resource;
import com.vmware.ph.client.api.commondataformat.types.nontoplevel.AnyPrimitive;
import com.vmware.ph.client.api.commondataformat.types.nontoplevel.RelatedResource;
import com.vmware.ph.client.api.impl.PhClientBuilder;
import com.vmware.ph.upload.service.UploadServiceBuilder;
import com.vmware.spring.config.AppConfig;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.PostConstruct;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public abstract class BaseTelemetryService {
   private static final Logger log = LoggerFactory.getLogger(BaseTelemetryService.class);

   protected static final String CEIP_ENABLED_PROPERTY = "ceip.enabled";
   protected static final String CEIP_ENV_PROPERTY = "ceip.env";

   @Autowired
   protected RuntimeConfigBase runtimeConfig;

   @Autowired
   protected AppConfig appConfig;

   @Autowired
   protected TelemetryHelper telemetryHelper;

   /**
    * Null until initialize runs. It is replaced, never mutated, by buildClient.
    */
   protected PhClient phClient;

   @PostConstruct
   public void initialize() {
      // Falls back to TESTING when the configured name matches no enum constant.
      UploadServiceBuilder.Environment env = UploadServiceBuilder.Environment.TESTING;
      try {
         env = UploadServiceBuilder.Environment.valueOf(this.getTelemetrySettings().getTelemetryEnv());
      } catch (IllegalArgumentException e) {
         log.error("Invalid CEIP env setting {}. Using TESTING env.", this.getTelemetrySettings().getTelemetryEnv());
      }
      buildClient(env);
   }

   /**
    * Each payload carries exactly one resource, built from the model.
    */
   protected Payload modelToPayload(TelemetryData model) {
      final PayloadBuilder builder = new PayloadBuilder();
      final Resource resource = toResource(model);
      builder.add(resource);
      return builder.build();
   }

   /**
    * Returns at once when the requested setup equals the current one. A blank environment, or one
    * equal to the current name, keeps the current environment, so env stays null and the existing
    * client is kept. An unknown name throws BadUserInput before anything is saved. Example:
    * switching only enabled writes both properties but does not rebuild the client.
    */
   public TelemetrySetup setupTelemetry(TelemetrySetup settings) {
      if (runtimeConfig.getTelemetrySetup().equals(settings)) {
         return settings;
      }

      UploadServiceBuilder.Environment env = null;
      String envName = runtimeConfig.getTelemetrySetup().environment;

      if (StringUtils.isNotBlank(settings.environment) && !settings.environment.equals(envName)) {
         try {
            env = UploadServiceBuilder.Environment.valueOf(settings.environment);
            envName = settings.environment;
         } catch (IllegalArgumentException e) {
            log.error("Invalid CEIP env setting {}.", settings.environment);
            throw new BadUserInput("environment", settings.environment);
         }
      }

      // The configuration is loaded, both properties are set, and it is saved before the runtime
      // copy changes. An exception here therefore leaves the runtime setup as it was.
      appConfig.load();
      appConfig.setProperty(CEIP_ENV_PROPERTY, envName);
      appConfig.setProperty(CEIP_ENABLED_PROPERTY, settings.enabled);
      appConfig.save();

      runtimeConfig.setTelemetrySetup(new TelemetrySetup(settings.enabled, envName));

      if (env != null) {
         buildClient(env);
      }

      // Returns the runtime copy that was just stored, not the caller's object.
      return this.getTelemetrySetup();
   }

   public TelemetrySetup getTelemetrySetup() {
      return runtimeConfig.getTelemetrySetup();
   }

   /**
    * Synchronized so that two rebuilds cannot interleave closing and replacing phClient; the old
    * client is closed before the new one is built. The CEIP provider lambda calls
    * getTelemetrySettings on every invocation instead of capturing a value. The upload interval is
    * passed as milliseconds.
    */
   private synchronized void buildClient(UploadServiceBuilder.Environment env) {
      if (this.phClient != null) {
         this.phClient.close();
      }
      final PhClientBuilder bldr = PhClientBuilder.create(env, new Collector(getTelemetrySettings().getCollectorId(),
            this.getCollectorInstanceId()));
      bldr.setCeipConfigProvider(() -> {
         return getTelemetrySettings().isTelemetryEnabled();
      });
      bldr.setBufferUploadPeriodMillis(this.getTelemetrySettings().getUploadInterval());
      this.phClient = bldr.build();
   }

   /**
    * Subclasses supply every setting the client and resource naming depend on.
    */
   public abstract TelemetrySettings getTelemetrySettings();

   protected String getCollectorInstanceId() {
      return getTelemetrySettings().getInstanceId();
   }

   /**
    * The model is sanitized first, so only the sanitized copy is sent. Every exception is logged
    * and swallowed, including unsupported field types raised by buildResource, so callers never
    * see a failure.
    */
   public void sendTelemetryData(TelemetryData data) {
      try {
         Payload payload = modelToPayload(data.sanitize(telemetryHelper));
         this.phClient.add(payload.getResources());
      } catch (Exception e) {
         log.error("Unable to buffer/send telemetry data.", e);
      }
   }

   /**
    * Sends a prebuilt resource as is, skipping sanitize and reflection; failures are only logged.
    */
   public void sendRawData(Resource resource) {
      try {
         final PayloadBuilder builder = new PayloadBuilder();
         builder.add(resource);
         this.phClient.add(builder.build().getResources());
      } catch (Exception e) {
         log.error("Unable to buffer/send raw telemetry data.", e);
      }
   }

   protected Resource toResource(TelemetryData model) {
      String productPrefix = this.getTelemetrySettings().getProductPrefix();
      return buildResource(model, productPrefix);
   }

   /**
    * The resource type is the prefix, an underscore, and the class's simple name in snake case;
    * with prefix "h4", a class SiteInfo gives "h4_site_info". getFields sees only public fields,
    * inherited ones included. Each supported field becomes a snake-case attribute.
    */
   protected static Resource buildResource(TelemetryData model, String productPrefix) {
      String prodPrefix = productPrefix + "_" + camelToUnderscores(model.getClass().getSimpleName());
      String resourceId = model.getModelId();
      List<Resource.KeyValue> attributes = new ArrayList<>();
      List<RelatedResource> relations = new ArrayList<>();
      for (Field field : model.getClass().getFields()) {
         Class<?> fieldType = field.getType();
         // getFields returns public fields only, so this call does not widen what can be read.
         field.setAccessible(true);
         AnyPrimitive anyPrimitiveValue;
         Object value = getFieldValue(field, model);
         String key = field.getName();
         if (fieldType == Boolean.class || fieldType == boolean.class) {
            // Field.get returns primitives boxed, so one cast covers both forms, and a null
            // wrapper value is passed on as null.
            anyPrimitiveValue = new AnyPrimitive((Boolean) value);
         } else if (fieldType == Integer.class || fieldType == int.class) {
            anyPrimitiveValue = new AnyPrimitive((Integer) value);
         } else if (fieldType == Long.class || fieldType == long.class) {
            anyPrimitiveValue = new AnyPrimitive((Long) value);
         } else if (fieldType == Double.class || fieldType == double.class) {
            anyPrimitiveValue = new AnyPrimitive((Double) value);
         } else if (fieldType == String.class) {
            anyPrimitiveValue = new AnyPrimitive((String) value);
         } else if (TelemetryData.class.isAssignableFrom(fieldType)) {
            // Nested models are linked as related resources instead of attributes
            TelemetryData relation = (TelemetryData) value;
            if (relation != null && relation.getModelId() != null) {
               RelatedResource relatedResource = new RelatedResource(camelToUnderscores(key) + "__fk",
                     relation.getModelId());
               relations.add(relatedResource);
            }
            continue;
         } else {
            // Any other type, such as a List, enum or float, aborts the whole resource.
            throw new IllegalArgumentException(
                  model.getClass().getName() + "." + field.getName() + " is of non supported type [" + fieldType + "]");
         }
         Resource.KeyValue attribute = new Resource.KeyValue(camelToUnderscores(key), anyPrimitiveValue);
         attributes.add(attribute);
      }
      log.trace(
            "new Resource(" + prodPrefix + ", " + resourceId + ", " + attributes + ", " + relations + ")");
      return new Resource(prodPrefix, resourceId, attributes.toArray(new Resource.KeyValue[0]),
            relations.toArray(new RelatedResource[0]));
   }

   /**
    * Lowercases the first character and puts an underscore before every later uppercase letter, so
    * runs of capitals split letter by letter: "APIData" becomes "a_p_i_data".
    */
   private static String camelToUnderscores(final String input) {
      StringBuilder newName = new StringBuilder().append(Character.toLowerCase(input.charAt(0)));
      for (int i = 1; i < input.length(); i++) {
         if (Character.isUpperCase(input.charAt(i))) {
            newName.append("_").append(Character.toLowerCase(input.charAt(i)));
         } else {
            newName.append(input.charAt(i));
         }
      }
      return newName.toString();
   }

   /**
    * Wraps any reflection failure in an unchecked exception whose message is the field name.
    */
   private static Object getFieldValue(Field field, Object object) {
      try {
         Object fieldValue = field.get(object);
         return fieldValue;
      } catch (Exception e) {
         log.error("Unable to access model fields.", e);
         throw new UnableToParseResourceFieldException(field.getName());
      }
   }
}
