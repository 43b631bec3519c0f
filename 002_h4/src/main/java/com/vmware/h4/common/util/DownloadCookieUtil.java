/*
 * Issues short-lived, single-use random tokens bound to a resource name. generateCookie stores
 * each token against its resource in a concurrent map and schedules its removal, and
 * validateCookie consumes the token. A token is accepted once, only for the resource it was issued
 * for, and only before the scheduler removes it.
 */
package com.vmware.h4.common.util;

import com.vmware.h4.common.api.diagnostics.DownloadCookie;
import com.vmware.h4.exceptions.common.InvalidDownloadCookieException;
import com.vmware.spring.security.RandomUtil;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class DownloadCookieUtil {

   protected final ScheduledExecutorService scheduler;
   protected final long defaultTimeout;
   protected final RandomUtil randomUtil;

   protected final Map<String, String> cookies = new ConcurrentHashMap<>();

   public DownloadCookieUtil(ScheduledExecutorService scheduler, long defaultTimeout, RandomUtil randomUtil) {
      this.scheduler = scheduler;
      this.defaultTimeout = defaultTimeout;
      this.randomUtil = randomUtil;
   }

   public DownloadCookie generateCookie(String resource) {
      return generateCookie(resource, this.defaultTimeout);
   }

   public DownloadCookie generateCookie(String resource, long timeout) {
      String cookie = this.randomUtil.randomString();
      this.cookies.put(cookie, resource);

      // The timeout is in seconds. Removal by key alone does nothing if the token was already
      // consumed by validation.
      this.scheduler.schedule(() -> this.cookies.remove(cookie), timeout, TimeUnit.SECONDS);
      return new DownloadCookie(cookie);
   }

   public void validateCookie(String cookie, String resource) {
      // The two-argument remove atomically deletes the entry only if the token maps to this exact
      // resource, so a second validation or a mismatched resource fails.
      if (!this.cookies.remove(cookie, resource)) {
         throw new InvalidDownloadCookieException(cookie);
      }
   }

}
