/*
 * Caps replication bandwidth by running the traffic control script under sudo, then saves the
 * applied cap and device in the app config. getDataCap reads those values back, falling back to
 * ens160 and 0.
 */
package com.vmware.h4.tunnel.service;

import com.vmware.h4.common.api.BandwidthCap;
import com.vmware.h4.exceptions.common.TrafficShapingException;
import com.vmware.spring.config.AppConfig;
import com.vmware.subprocess.BadExitCodeException;
import com.vmware.subprocess.Subprocess;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class TrafficShapingService {
    private static final Logger log = LoggerFactory.getLogger(TrafficShapingService.class);
    /**
     * Passed to the script as its port argument.
     */
    public static final String DST_PORT = "44045";
    public static final String GLOBAL_DATA_CAP = "global.data.cap";
    public static final String GLOBAL_DATA_CAP_DEVICE = "global.data.cap.device";
    public static final String TRAFFIC_CONTROL = "/opt/vmware/h4/bin/traffic_control.py";

    @Autowired
    protected AppConfig appConfig;

    public void setDataCap(long maxMbit, String nic) {
        log.info("Setting bandwidth limit for replication data to: {}", maxMbit);
        try {
            // For example, setDataCap(100, "ens192") runs: /usr/bin/sudo TRAFFIC_CONTROL ens192
            // 44045 100.
            Subprocess.exec(new String[] {
                    "/usr/bin/sudo",
                    TRAFFIC_CONTROL,
                    nic, DST_PORT, "" + maxMbit});
        } catch (IOException | BadExitCodeException e) {
            log.error("Could not (re)configure traffic control.", e);
            // The config is left untouched on failure, so it keeps the last cap that was applied
            // successfully.
            throw new TrafficShapingException();
        }

        // Loading before setting and saving means the change is applied to the stored state rather
        // than to an older in-memory copy.
        appConfig.load();
        appConfig.setProperty(GLOBAL_DATA_CAP, maxMbit);
        appConfig.setProperty(GLOBAL_DATA_CAP_DEVICE, nic);
        appConfig.save();
    }

    public BandwidthCap getDataCap() {
        appConfig.load();
        String nic = "ens160";
        long cap = 0;

        try {
            String storedNic = (String) appConfig.getProperty(GLOBAL_DATA_CAP_DEVICE);
            if (storedNic != null) {
                nic = storedNic;
            }
            // A missing cap passes null to parseLong, which throws NumberFormatException, so the
            // cap stays 0 while a stored device is still used.
            cap = Long.parseLong((String) appConfig.getProperty(GLOBAL_DATA_CAP));
        } catch (NumberFormatException e) {
            // An unparsable cap leaves it at 0.
        }

        return new BandwidthCap(cap, nic);
    }
}
