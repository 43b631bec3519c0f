/*
 * Runs a Callable with an "operationID" in the SLF4J MDC, generating a random UUID if the running
 * thread has none. The whole MDC is cleared afterwards, even when the call throws.
 */
package com.vmware.h4.common.mdc;

import java.util.UUID;
import java.util.concurrent.Callable;

import org.slf4j.MDC;

public class MDCCallableWrapper<V> implements Callable<V> {
   private final Callable<V> callable;

   public MDCCallableWrapper(Callable<V> callable) {
      this.callable = callable;
   }

   @Override
   public V call() throws Exception {
      if (MDC.get("operationID") == null) {
         MDC.put("operationID", UUID.randomUUID().toString());
      }
      try {
         return callable.call();
      } finally {
         MDC.clear();
      }
   }
}
