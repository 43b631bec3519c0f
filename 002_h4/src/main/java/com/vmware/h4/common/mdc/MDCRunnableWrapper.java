/*
 * Runnable version of the callable wrapper. It makes sure an "operationID" exists, generating a
 * random UUID if it is missing, runs the task, and then clears the running thread's entire MDC.
 */
package com.vmware.h4.common.mdc;

import java.util.UUID;

import org.slf4j.MDC;

public class MDCRunnableWrapper implements Runnable {

   private final Runnable wrappedRunnable;

   public MDCRunnableWrapper(Runnable wrappedRunnable) {
      this.wrappedRunnable = wrappedRunnable;
   }

   @Override
   public void run() {
      if (MDC.get("operationID") == null) {
         MDC.put("operationID", UUID.randomUUID().toString());
      }
      try {
         wrappedRunnable.run();
      } finally {
         MDC.clear();
      }
   }
}
