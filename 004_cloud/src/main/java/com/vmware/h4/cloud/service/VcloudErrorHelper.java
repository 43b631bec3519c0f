package com.vmware.h4.cloud.service;

import com.vmware.vcloud.client.exception.VcloudException;

import org.apache.commons.lang.StringUtils;
import org.springframework.stereotype.Service;

@Service
public class VcloudErrorHelper {
    private static final String VAPP_NOT_RUNNING_MESSAGE = "The requested operation could not be executed since vApp \"%s\" is not running";

    /**
     * Returns true if this vCD error indicates that a VM has failed
     * validation because it's already managed by another plugin.
     */
    public boolean isVmAlreadyManagedByVcd(VcloudException ve) {
        return ve.getMessage().contains("since it is already managed by");
    }
    
    /**
     * Returns true if this vCD error indicates that a vApp is already off.
     */
    public boolean isVappAlreadyOff(VcloudException ve, String vappName) {
        // The vApp name is placed into the full message, so only the error naming this exact vApp
        // matches; another vApp's not-running error returns false.
        return ve.getMessage().contains(String.format(VAPP_NOT_RUNNING_MESSAGE, vappName));
    }
    
    /**
     * Returns true if this vCD error indicates that a vApp was deleted.
     */
    public boolean isVappMissing(VcloudException ve) {
        String message = ve.getMessage();
        // A null or blank message returns false. Any text containing "does not exist." matches,
        // whatever kind of object it names.
        return StringUtils.isNotBlank(message) && message.contains("does not exist.");
    }
    
    /**
     * Returns true if this vCD error indicates that a VM was deleted.
     */
    public boolean isVmMissing(VcloudException ve) {
        String message = ve.getMessage();
        return StringUtils.isNotBlank(message) && message.contains("does not exist.");
    }

}
