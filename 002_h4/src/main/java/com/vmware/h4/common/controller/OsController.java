package com.vmware.h4.common.controller;

import com.vmware.h4.common.annotation.H4RequestMapping;
import com.vmware.h4.common.annotation.RequestMappingVer45Plus;
import com.vmware.h4.common.annotation.RequestMappingVer46Plus;
import com.vmware.h4.common.api.SshHostInfo;
import com.vmware.h4.common.api.SshTrustInfo;
import com.vmware.h4.common.api.backup.SshPublicKey;
import com.vmware.h4.common.event.BaseManagementEventsService;
import com.vmware.h4.common.va.os.AccountLockoutManager;
import com.vmware.h4.common.va.os.NtpManager;
import com.vmware.h4.common.va.os.OsJobFactory;
import com.vmware.h4.common.va.os.SshdManager;
import com.vmware.task.rest.model.ApiTask;
import com.vmware.va.ntp.ConfigureNtpSeversRequest;
import com.vmware.va.ntp.NtpServersResponse;
import com.vmware.va.security.AccountLockoutConfig;
import com.vmware.va.sshd.ConfigureSshdRequest;
import com.vmware.va.sshd.ConfigureSshdResponse;

import java.util.List;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseStatus;

/**
 * Controller for OS management REST API.
 */
public class OsController extends H4BaseController {

    private final OsJobFactory osJobFactory;
    private final SshdManager sshdManager;
    private final NtpManager ntpManager;
    private final AccountLockoutManager accountLockoutManager;
    private final BaseManagementEventsService eventsService;

    public OsController(OsJobFactory osJobFactory, SshdManager sshdManager, NtpManager ntpManager,
            AccountLockoutManager accountLockoutManager, BaseManagementEventsService eventsService) {
        this.osJobFactory = osJobFactory;
        this.sshdManager = sshdManager;
        this.ntpManager = ntpManager;
        this.accountLockoutManager = accountLockoutManager;
        this.eventsService = eventsService;
    }

    /**
     * Reboots the virtual machine on which appliance is running. This API only prepares a reboot
     * job and returns the {@link ApiTask} structure.
     */
    @RequestMapping(value = "/os/reboot", method = RequestMethod.POST)
    public ApiTask<Void> rebootVm() {
        // Returns the task right away; the reboot itself runs as a job after this request
        // completes.
        return osJobFactory.rebootVm();
    }

    /**
     * Reboots system services. This API only prepares a reboot job and returns the
     * {@link ApiTask} structure.
     */
    @RequestMapping(value = "/os/reboot-services", method = RequestMethod.POST)
    public ApiTask<Void> rebootServices() {
        // Like rebootVm, only the task is returned and the restart happens later.
        return osJobFactory.rebootServices();
    }

    /**
     * Gets SSHD service status.
     */
    @H4RequestMapping(value = "/os/sshd", method = RequestMethod.GET)
    public ConfigureSshdResponse getSshdStatus() {
        SshdManager.SshdStatus sshdStatus = sshdManager.getSshdStatus();
        return sshdStatusToResponse(sshdStatus);
    }

    /**
     * Configures SSH service.
     *
     * @param request Request which contains the configuration to apply.
     */
    @H4RequestMapping(value = "/os/sshd", method = RequestMethod.POST)
    public ConfigureSshdResponse configureSshd(@RequestBody ConfigureSshdRequest request) {
        try {
            // The status is read back after configuring, so both the response and the event report
            // the actual state of sshd rather than the requested flag.
            sshdManager.configureSshd(request.enable);
            SshdManager.SshdStatus sshdStatus = sshdManager.getSshdStatus();
            eventsService.postEvent(() -> eventsService.buildSshdEvent(request, sshdStatus, null));
            return sshdStatusToResponse(sshdStatus);
        } catch (Exception ex) {
            // The status is null in the failure event because it was never read.
            eventsService.postEvent(() -> eventsService.buildSshdEvent(request, null, ex));
            throw ex;
        }
    }

    /**
     * Gets NTP servers configuration.
     */
    @H4RequestMapping(value = "/os/ntp", method = RequestMethod.GET)
    public NtpServersResponse getNtpServers() {
        List<String> ntpServers = ntpManager.getNtpServers();
        return new NtpServersResponse(ntpServers);
    }

    /**
     * Sets the NTP servers configuration.
     *
     * @param request Request containing the list of NTP servers.
     */
    @H4RequestMapping(value = "/os/ntp", method = RequestMethod.POST)
    public void configureNtpServers(@RequestBody ConfigureNtpSeversRequest request) {
        try {
            // There is no @ResponseStatus here, so success returns Spring's default 200 with an
            // empty body, unlike the 204 of the network setters.
            ntpManager.configureNtpServers(request.ntpServers);
            eventsService.postEvent(() -> eventsService.buildNtpEvent(request, null));
        } catch (Exception ex) {
            eventsService.postEvent(() -> eventsService.buildNtpEvent(request, ex));
            throw ex;
        }
    }

    /**
     * Gets SSH Public Key
     * @return SSH Public Key
     */
    @RequestMappingVer45Plus(method = RequestMethod.GET, value = "/os/ssh-public-key")
    public SshPublicKey getSshPublicKey() {
        return sshdManager.getSshPublicKey();
    }

    /**
     * Regenerates a new SSH public key
     */
    @RequestMappingVer45Plus(method = RequestMethod.POST, value = "/os/ssh-public-key")
    @ResponseStatus(HttpStatus.CREATED)
    public void regenerateSshPublicKey() {
        try {
            // Success returns 201 with no body; use GET on the same path to read the new key.
            sshdManager.regenerateSshPublicKey();
            eventsService.postEvent(() -> eventsService.buildRegenerateSshPublicKeyEvent(null));
        } catch (Exception e) {
            eventsService.postEvent(() -> eventsService.buildRegenerateSshPublicKeyEvent(e));
            throw e;
        }
    }

    /**
     * Scans remote SSH host
     *
     * @param sshHostInfo information to connect to the remote host
     * @return information to be used to make trust decision
     */
    @RequestMappingVer45Plus(method = RequestMethod.POST, value = "/os/ssh/scan-host")
    public SshTrustInfo scanHost(@RequestBody SshHostInfo sshHostInfo) {
        // Scanning changes no trust state, so no event is posted. The result is what a client
        // reviews before calling trust-host.
        return sshdManager.scanHost(sshHostInfo);
    }

    /**
     * Trust remote SSH host
     *
     * @param sshTrustInfo information to make trust decision
     */
    @RequestMappingVer45Plus(method = RequestMethod.POST, value = "/os/ssh/trust-host")
    public void trustHost(@RequestBody SshTrustInfo sshTrustInfo) {
        try {
            // Trust and untrust both change trust state, so each posts an event on success and on
            // failure.
            sshdManager.trustHost(sshTrustInfo);
            eventsService.postEvent(() -> eventsService.buildTrustHostEvent(sshTrustInfo, null));
        } catch (Exception e) {
            eventsService.postEvent(() -> eventsService.buildTrustHostEvent(sshTrustInfo, e));
            throw e;
        }
    }

    /**
     * Untrust remote SSH host
     *
     * @param sshHostInfo information to identify the remote host
     */
    @RequestMappingVer45Plus(method = RequestMethod.POST, value = "/os/ssh/untrust-host")
    public void untrustHost(@RequestBody SshHostInfo sshHostInfo) {
        try {
            sshdManager.untrustHost(sshHostInfo);
            eventsService.postEvent(() -> eventsService.buildUntrustHostEvent(sshHostInfo, null));
        } catch (Exception e) {
            eventsService.postEvent(() -> eventsService.buildUntrustHostEvent(sshHostInfo, e));
            throw e;
        }
    }

    /**
     * Get existing trusted SSH hosts.
     *
     * @return List of SSH hosts currently trusted by VA.
     */
    @RequestMappingVer45Plus(method = RequestMethod.GET, value = "/os/ssh/trusted-hosts")
    public List<SshTrustInfo> trustedHosts() {
        return sshdManager.trustedHosts();
    }

    /**
     * Get Account Lockout Configuration
     * @return Account Lockout Configuration
     */
    @RequestMappingVer46Plus(method = RequestMethod.GET, value = "/os/account-lockout")
    public AccountLockoutConfig getAccountLockoutConfiguration() {
        return accountLockoutManager.getAccountLockoutConfiguration();
    }

    /**
     * sshdStatus must not be null, because its fields are read directly.
     */
    private ConfigureSshdResponse sshdStatusToResponse(SshdManager.SshdStatus sshdStatus) {
        return new ConfigureSshdResponse(sshdStatus.enabled, sshdStatus.status);
    }
}
