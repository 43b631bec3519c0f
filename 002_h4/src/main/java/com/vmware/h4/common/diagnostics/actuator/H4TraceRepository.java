/*
 * Keeps recent HTTP request traces in Spring Boot actuator's in-memory trace repository, with the
 * capacity capped.
 */
package com.vmware.h4.common.diagnostics.actuator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.actuate.trace.http.InMemoryHttpTraceRepository;

@SuppressWarnings("squid:MaximumInheritanceDepth")
public class H4TraceRepository extends InMemoryHttpTraceRepository {

   private static final Logger log = LoggerFactory.getLogger(H4TraceRepository.class);
   private static final int MAX_CAPACITY = 100000;

   public H4TraceRepository(int capacity) {
      // A requested capacity of 250000 is stored as 100000, while smaller values pass through
      // unchanged.
      if (capacity > MAX_CAPACITY) {
         capacity = MAX_CAPACITY;
      }
      setCapacity(capacity);
   }

}
