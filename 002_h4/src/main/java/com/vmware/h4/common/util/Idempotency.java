/*
 * Holds one idempotency UUID per thread; callers must clear it, since pooled threads otherwise
 * keep the previous value.
 */
package com.vmware.h4.common.util;

import java.util.UUID;

public class Idempotency {
   private static final ThreadLocal<UUID> token = new ThreadLocal<>();

   public static void put(UUID uuid) {
      token.set(uuid);
   }

   public static UUID get() {
      return token.get();
   }

   public static void clear() {
      token.remove();
   }
}
