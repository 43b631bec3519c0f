/*
 * Manages registration of the vSphere UI plugin through VspherePluginInstaller: status, register
 * and unregister under one path, distinguished by HTTP method. Registering and unregistering both
 * need SSO admin credentials from RuntimeConfig and fail with MissingSsoAdminCredentialsException
 * before calling the installer when none are configured.
 */
package com.vmware.h4.replicator.controller.onprem;

import com.vmware.h4.common.annotation.H4RequestMapping;
import com.vmware.h4.common.annotation.RequestMappingVer46Plus;
import com.vmware.h4.common.api.SsoCredentials;
import com.vmware.h4.common.api.UiPluginStatus;
import com.vmware.h4.exceptions.common.MissingSsoAdminCredentialsException;
import com.vmware.h4.replicator.config.RuntimeConfig;
import com.vmware.h4.replicator.controller.ControllerBase;
import com.vmware.h4.replicator.services.onprem.VspherePluginInstaller;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Profile;
import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;

@RestController
@Profile("onprem")
@H4RequestMapping
public class VsphereUiController extends ControllerBase {

    @Autowired
    private VspherePluginInstaller vcInstaller;

    @Autowired
    private RuntimeConfig runtimeConfig;

    @RequestMappingVer46Plus(method = RequestMethod.GET, value = "/config/vsphere-ui")
    public UiPluginStatus pluginStatus() {
        return vcInstaller.status();
    }

    /**
     * Returns the status read after registering, so the response reflects the registration just
     * made.
     */
    @RequestMappingVer46Plus(method = RequestMethod.POST, value = "/config/vsphere-ui")
    public UiPluginStatus registerPlugin() {
        SsoCredentials ssoAdminCredentials = runtimeConfig.ssoAdminCredentials();
        // The credentials are checked before any installer call, so the plugin is left untouched
        // when they are missing.
        if (ssoAdminCredentials == null) {
            throw new MissingSsoAdminCredentialsException();
        }

        vcInstaller.register(ssoAdminCredentials);
        return vcInstaller.status();
    }

    /**
     * Answers 204 with no body once unregister returns without throwing.
     */
    @RequestMappingVer46Plus(method = RequestMethod.DELETE, value = "/config/vsphere-ui")
    @ResponseStatus(HttpStatus.NO_CONTENT)
    public void unregisterPlugin() {
        SsoCredentials ssoAdminCredentials = runtimeConfig.ssoAdminCredentials();
        if (ssoAdminCredentials == null) {
            throw new MissingSsoAdminCredentialsException();
        }

        vcInstaller.unregister(ssoAdminCredentials);
    }

}
