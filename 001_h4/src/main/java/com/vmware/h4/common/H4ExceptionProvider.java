package com.vmware.h4.common;

import com.vmware.h4.api.error.GenericServerExceptionProvider;

/**
 * The H4 exception provider. All H4 exception property files should be added
 * to the {@link H4ExceptionProvider#H4_FAULTS} files set.
 */
public class H4ExceptionProvider {

   // all h4 exception property files should be added here
   public static final String[] H4_FAULTS = {
         "/com/vmware/h4/h4-client-fault.properties",
         "/com/vmware/h4/spring-common-client-fault.properties",
         "/com/vmware/h4/va-management-client-fault.properties"
   };

   private static volatile GenericServerExceptionProvider instance;

   /**
    * Built on first call from the H4_FAULTS files and then reused. The field is volatile so other
    * threads see the written reference.
    */
   public static GenericServerExceptionProvider instance() {
      if (instance == null) {
         instance = new GenericServerExceptionProvider(H4_FAULTS);
      }
      return instance;
   }
}
