/*
 * Applies a bandwidth cap to replication data. It takes the smallest onpremDataCap among paired
 * clouds, writes it to the app config as onprem.data.cap, then runs the traffic control script
 * under sudo for device lo and port 8049.
 */
package com.vmware.h4.replicator.services.onprem;

import com.vmware.h4.exceptions.common.TrafficShapingException;
import com.vmware.spring.config.AppConfig;
import com.vmware.subprocess.BadExitCodeException;
import com.vmware.subprocess.Subprocess;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Service;

@Service
@Profile("onprem")
public class TrafficShapingService {

    private static final Logger log = LoggerFactory.getLogger(TrafficShapingService.class);
    public static final String DEVICE = "lo";
    public static final String DST_PORT = "8049";
    public static final String TRAFFIC_CONTROL = "/opt/vmware/h4/bin/traffic_control.py";

    @Autowired
    protected CloudRepo cloudRepo;

    @Autowired
    protected AppConfig appConfig;

    public void configureDataCap() {
        // Sorting ascending and taking the first gives the minimum: caps 100 and 50 give 50, and
        // no paired clouds give 0.
        long cap = cloudRepo.findAll().stream().map(c -> c.onpremDataCap).sorted().findFirst().orElse(0L);
        log.info("Bandwidth limit for v2c replication data: {} mbit/sec", cap);
        // A failure to write the config is only logged, so the script still runs with the new cap.
        try {
            appConfig.load();
            appConfig.setProperty("onprem.data.cap", ""+cap);
            appConfig.save();
        } catch (Exception e) {
            log.error("Could not update configuration file", e);
        }
        try {
            // Unlike config errors, a failed launch or a non-zero exit of the script raises
            // TrafficShapingException.
            Subprocess.exec(new String[]{"/usr/bin/sudo", TRAFFIC_CONTROL, DEVICE, DST_PORT, "" + cap});
        } catch (IOException | BadExitCodeException e) {
            log.error("Could not (re)configure traffic control.", e);
            throw new TrafficShapingException();
        }
    }

}
