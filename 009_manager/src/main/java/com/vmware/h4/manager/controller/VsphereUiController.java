/*
 * Manages the vSphere UI plugin at /config/vsphere-ui: GET reports the installer's status, POST
 * registers the plugin and returns the status read right afterwards, and DELETE unregisters it and
 * answers 204. Register and unregister both need SSO admin credentials from the runtime config and
 * fail when none are set. Each posts an install or uninstall event, built with a null error on
 * success or with the caught exception on failure, and rethrows that exception.
 */
package com.vmware.h4.manager.controller;

import com.vmware.h4.common.annotation.H4RequestMapping;
import com.vmware.h4.common.annotation.RequestMappingVer46Plus;
import com.vmware.h4.common.api.SsoCredentials;
import com.vmware.h4.common.api.UiPluginStatus;
import com.vmware.h4.exceptions.common.MissingSsoAdminCredentialsException;
import com.vmware.h4.manager.config.RuntimeConfig;
import com.vmware.h4.manager.event.ManagementEventsService;
import com.vmware.h4.manager.services.VspherePluginInstaller;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;

@Api(tags = "vsphere-ui-plugin")
@RestController
@H4RequestMapping
public class VsphereUiController extends ControllerBase {
    @Autowired
    private VspherePluginInstaller vcInstaller;

    @Autowired
    private RuntimeConfig runtimeConfig;

    @Autowired
    private ManagementEventsService eventsService;

    @ApiOperation(
            nickname = "plugin-status",
            value = "${vsphereUiPlugin.status.summary}",
            notes = "${vsphereUiPlugin.status.notes}"
    )
    @RequestMappingVer46Plus(method = RequestMethod.GET, value = "/config/vsphere-ui")
    public UiPluginStatus pluginStatus() {
        return vcInstaller.status();
    }

    @ApiOperation(
            nickname = "register-plugin",
            value = "${vsphereUiPlugin.registerPlugin.summary}",
            notes = "${vsphereUiPlugin.registerPlugin.notes}"
    )
    @RequestMappingVer46Plus(method = RequestMethod.POST, value = "/config/vsphere-ui")
    public UiPluginStatus registerPlugin() {
        try {
            // Read from the runtime config on every call, not held in a field.
            SsoCredentials ssoCreds = runtimeConfig.ssoAdminCredentials();
            if (null == ssoCreds) {
                // Thrown inside the try, so missing credentials also produce a failed-install
                // event before the exception reaches the caller.
                throw new MissingSsoAdminCredentialsException();
            }
            vcInstaller.register(ssoCreds);
            // Read after registration so the response shows the new state; the success event is
            // posted only after both register and status return.
            UiPluginStatus result = vcInstaller.status();
            this.eventsService.postEvent(() -> {
                return this.eventsService.buildInstallVspherePluginEvent(null);
            });
            return result;
        }
        catch (Exception x) {
            // Also reached when posting the success event throws, which then posts a second event
            // carrying that exception.
            this.eventsService.postEvent(() -> {
                return this.eventsService.buildInstallVspherePluginEvent(x);
            });
            throw x;
        }
    }

    @ApiOperation(
            nickname = "unregister-plugin",
            value = "${vsphereUiPlugin.unregisterPlugin.summary}",
            notes = "${vsphereUiPlugin.unregisterPlugin.notes}"
    )
    @RequestMappingVer46Plus(method = RequestMethod.DELETE, value = "/config/vsphere-ui")
    @ResponseStatus(HttpStatus.NO_CONTENT)
    public void unregisterPlugin() {
        try {
            SsoCredentials ssoCreds = runtimeConfig.ssoAdminCredentials();
            // The same credential check as in registration; a null here leads to an uninstall
            // event that carries the exception.
            if (null == ssoCreds) {
                throw new MissingSsoAdminCredentialsException();
            }
            vcInstaller.unregister(ssoCreds);
            // A null error in the event marks a successful uninstall.
            eventsService.postEvent(() -> {
                return this.eventsService.buildUninstallVspherePluginEvent(null);
            });
        }
        catch (Exception x) {
            this.eventsService.postEvent(() -> {
                return this.eventsService.buildUninstallVspherePluginEvent(x);
            });
            // Rethrown so the caller gets the original failure rather than a 204.
            throw x;
        }

    }

}
