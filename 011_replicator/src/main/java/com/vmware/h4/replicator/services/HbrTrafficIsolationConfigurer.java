/*
 * Runs a fixed hbrsrv traffic isolation script through sudo; any exception is logged and replaced
 * with TrafficIsolationConfigurationException.
 */
package com.vmware.h4.replicator.services;

import com.vmware.h4.replicator.api.exceptions.TrafficIsolationConfigurationException;
import com.vmware.subprocess.Subprocess;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class HbrTrafficIsolationConfigurer {

   private static final Logger log = LoggerFactory.getLogger(HbrTrafficIsolationConfigurer.class);

   private static final String HBRSRV_CONFIG_SCRIPT = "/opt/vmware/h4/bin/hbrsrv-traffic-isolation.py";

   public void configureHbrTrafficIsolation() {
      try {
         Subprocess.exec("/usr/bin/sudo", HBRSRV_CONFIG_SCRIPT);
      } catch (Exception e) {
         log.error("Could not apply traffic isolation configuration to hbrsrv", e);
         // The original exception is logged here but not attached as the cause of the new one.
         throw new TrafficIsolationConfigurationException();
      }
   }
}
