/*
 * Registers, updates and removes one shared vSphere client extension on each VC found through the
 * lookup service, where several instances of this server can each hold an entry. register,
 * unregister and status list the VCs with listVcs, change the allowed CORS origins for them, and
 * then work through each VC's ExtensionManager. For each VC, makeExtension builds the expected
 * Extension, which is either merged into the stored one or compared with it. An instance is found
 * inside the extension by a server entry of type "<serverType>:<instanceUuid>". Its clients are
 * found by URLs that start with that server entry's URL. Subclasses supply the runtime config,
 * about info, server type and the VC connection used for status checks.
 */
package com.vmware.h4.common.service;

import com.vmware.h4.api.error.exceptions.GenericServerException;
import com.vmware.h4.common.api.AboutInfo;
import com.vmware.h4.common.api.SsoCredentials;
import com.vmware.h4.common.api.UiPluginStatus;
import com.vmware.h4.common.config.RuntimeConfigBase;
import com.vmware.h4.common.error.ExceptionConversionService;
import com.vmware.h4.common.security.DynamicCorsConfiguration;
import com.vmware.util.HashUtil;
import com.vmware.vim.binding.lookup.version.version1_5;
import com.vmware.vim.binding.vim.Description;
import com.vmware.vim.binding.vim.Extension;
import com.vmware.vim.binding.vim.Extension.ClientInfo;
import com.vmware.vim.binding.vim.Extension.ServerInfo;
import com.vmware.vim.binding.vim.ExtensionManager;
import com.vmware.vim.binding.vim.fault.NotFound;
import com.vmware.vlsi.client.SimpleContext;
import com.vmware.vlsi.client.VlsiSettings;
import com.vmware.vlsi.client.http.ShaThumbprintVerifier;
import com.vmware.vlsi.client.sso.LookupSvcConnection;
import com.vmware.vlsi.client.sso.LookupSvcFactory;
import com.vmware.vlsi.client.sso.LsGateway;
import com.vmware.vlsi.client.sso.explorer.VcLsExplorer;
import com.vmware.vlsi.client.sso.explorer.VcRegistration;
import com.vmware.vlsi.client.vc.VcConnection;
import com.vmware.vlsi.client.vc.VcFactory;

import java.net.URI;
import java.net.URISyntaxException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.TimeZone;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

/**
 * Base logic for registering/unregistering/updating 
 * the plugin extension on vSphere.
 */
public abstract class BaseVsphereUiPluginInstaller {
    protected static final Logger log = LoggerFactory.getLogger(BaseVsphereUiPluginInstaller.class);
    
    /**
     * Extension key that is looked up, registered, updated and unregistered on every VC.
     */
    public static final String REMOTE_PLUGIN_ID = "com.vmware.vcda.plugin";
    
    /**
     * Client type used for the fallback JSON client on 6.7 VCs and for the signed zip client on
     * other VCs.
     */
    private static final String REMOTE_PLUGIN_TYPE = "vsphere-client-remote";
    
    /**
     * Client type used only on VCs other than 6.7, for the JSON manifest client.
     */
    private static final String VCDA_PLUGIN_TYPE = "vcda-plugin";
    
    private static final String REMOTE_PLUGIN_PATH = "/ui/vsphere-plugin.json";
    
    private static final String REMOTE_CERTIFIED_PLUGIN_PATH = "/ui/vsphere-signed-plugin.zip";
    
    private static final String REMOTE_PLUGIN_FALLBACK_PATH = "/ui/vsphere-plugin.fallback.json";
    
    private static final String REMOTE_PLUGIN_NAME = "VMware Cloud Director Availability On-Premises Plugin";
    
    private static final String REMOTE_PLUGIN_INFO = "DRaaS and Migration between vSphere and vCloud Director sites";
    
    private static final String REMOTE_PLUGIN_VENDOR = "VMware, Inc.";
    
    /**
     * Sole admin email set on each server entry this class builds.
     */
    private static final String H4_MAIL_LIST = "plugin-admins@vendor.example";
    
    /**
     * Builds the VC connection settings in makeVcSettings.
     */
    @Autowired
    protected SimpleContext context;
    
    /**
     * Receives the origins that are allowed or disallowed for each VC and for the lookup service.
     */
    @Autowired
    protected DynamicCorsConfiguration dynamicCorsConfiguration;
    
    /**
     * Its encoded form is hashed into the server thumbprint that a VC stores for this instance.
     */
    @Autowired
    @Qualifier("clientCert")
    protected X509Certificate clientCertificate;
    
    /**
     * Turns failures caught in registerVc and unregisterVc into the exception thrown to the
     * caller.
     */
    @Autowired
    protected ExceptionConversionService exceptionConverter;
    
    /**
     * Set up CORS at startup when a lookup service is configured.
     */
    @PostConstruct
    public void setupCors() {
        // A null result means no lookup service is configured, so no origins are opened at
        // startup.
        if (makeLsSettings() != null) {
            setupCors(listVcs());
        }
    }
    
    /**
     * CORS is opened for all listed VCs before any registration, so origins stay allowed even when
     * some VCs fail.
     */
    public void register(SsoCredentials request) {
        Set<VcRegistration> vcs = listVcs();
        setupCors(vcs);
        // Only GenericServerException is deferred; any other exception from registerVc ends the
        // loop at once.
        GenericServerException firstError = null;
        for (VcRegistration vc : vcs) {
            try {
                registerVc(vc, request);
            } catch (GenericServerException e) {
                // just collect the error, but still process
                // the other VC registrations (if they exist)
                if (firstError == null) {
                    firstError = e;
                }
            }
        }
        if (firstError != null) {
            // a registration failed, report the first error
            throw firstError;
        }
    }
    
    /**
     * Origins are cleared before cleanup; forEach catches nothing, so the first failing VC stops
     * the cleanup of the rest.
     */
    public void unregister(SsoCredentials info) {
        Set<VcRegistration> vcs = listVcs();
        clearCors(vcs);
        // cleanup will likely contain 0 or 1 entries.
        vcs.stream().forEach(vc -> unregisterVc(vc, info));
    }
    
    /**
     * Identical per-VC statuses collapse in the set, using UiPluginStatus equality. With no VCs
     * the result is MISSING, with one distinct value it is that value, and with several distinct
     * values it is OUTDATED. For example, VC A at OK and VC B at MISSING give OUTDATED.
     */
    public UiPluginStatus status() {
        Set<UiPluginStatus> byVc = new HashSet<>();
        for (VcRegistration vcReg : listVcs()) {
            try {
                byVc.add(withVc(vcReg, vc -> {
                    Extension expectedState = makeExtension(vcReg);
                    UiPluginStatus vcStatus = checkVcStatus(vc.getExtensionManager().findExtension(REMOTE_PLUGIN_ID), expectedState);
                    return vcStatus;
                }));
            } catch (Exception e) {
                // unexpected error, return UNKNOWN state
                log.warn("Failed to check VC plugin status on: " + vcReg.getServiceUrl(), e);
                // The first VC that throws makes the whole result UNKNOWN, and the remaining VCs
                // are not checked.
                return new UiPluginStatus(UiPluginStatus.Status.UNKNOWN);
            }
        }
        if (byVc.isEmpty()) {
            return new UiPluginStatus(UiPluginStatus.Status.MISSING);
        }
        if (byVc.size() == 1) {
            return byVc.iterator().next();
        }
        return new UiPluginStatus(UiPluginStatus.Status.OUTDATED);
    }
    
    /**
     * Subclasses open the connection to the given VC and apply the function to it; used only by
     * status.
     */
    protected abstract <R> R withVc(VcRegistration vcReg, Function<VcConnection, R> connectionFunction);
    
    protected Set<VcRegistration> listVcs() {
        VlsiSettings lsSettings = makeLsSettings();
        if (lsSettings == null) {
            return Collections.emptySet();
        }
        if (version1_5.class.equals(lsSettings.getHttpSettings().getVersion())) {
            // VCs are not listed from a 1.5 lookup service
            return Collections.emptySet();
        }
        // try-with-resources closes the lookup service connection once the VC list has been read.
        try(LookupSvcConnection ls = new LookupSvcFactory().acquire(lsSettings)) {
            return new VcLsExplorer(ls.getServiceRegistration()).list();
        }
    }
    
    protected abstract RuntimeConfigBase getRuntimeConfig();
    
    protected abstract AboutInfo getAboutInfo();
    
    /**
     * Prefix of this instance's server type; it is joined with the instance UUID by a colon.
     */
    protected abstract String getServerType();
    
    protected void registerVc(VcRegistration vc, SsoCredentials ssoCredentials) {
        // The VC connection is closed on every path; any exception is logged and then converted.
        try (VcConnection vcSettings = new VcFactory().acquire(makeVcSettings(vc, ssoCredentials))) {
            ExtensionManager extensionManager = vcSettings.getExtensionManager();
            Extension existing = extensionManager.findExtension(REMOTE_PLUGIN_ID);
            // No extension yet on this VC, so ours is registered as built, with only our server
            // and clients.
            if (existing == null) {
                extensionManager.registerExtension(makeExtension(vc));
                return;
            }
            // We need to upgrade the existing registration if our build number
            // is 'higher'. We also need to append our instance entry if we're lower, or cleanup
            // the entry if we're equal-but-different (eg. key rotation, or address change).
            String buildNumber = buildNumber();
            // The trimmed build number is compared component by component, numerically, with the
            // version of the first existing client; a positive result rebuilds the extension
            // around our entries, anything else merges ours into the registered one.
            if (compareVersions(buildNumber, existing.getClient()[0].getVersion()) > 0) {
                // For example, 4.7.1 against a stored 4.7 compares 4=4, 7=7, then 1 against a
                // padded 0, so it upgrades, while 4.7 against 4.7.0 is equal and appends.
                // sortClients puts the highest version first, so client[0] is the newest one when
                // this class last wrote the array.
                upgradeExisting(extensionManager, existing, vc);
            } else {
                appendExisting(extensionManager, existing, vc);
            }
        } catch (Exception e) {
            log.error("Failed to register remote plugin on VC: " + vc.getServiceUrl(), e);
            throw exceptionConverter.convert(e);
        }
    }
    
    /**
     * The freshly built extension replaces the stored one, so the key's version, description and
     * heartbeat become ours. Other instances' servers and clients are carried over.
     */
    protected void upgradeExisting(ExtensionManager extensionManager, Extension existing, VcRegistration vc) throws NotFound {
        Extension newExtension = makeExtension(vc);
        // Our entry will be placed first, other entries follow.
        ServerInfo thisServer = newExtension.getServer()[0];
        List<ServerInfo> newServers = new ArrayList<>();
        newServers.add(thisServer);
        Arrays.stream(existing.getServer())
            .filter(s -> !s.getType().equals(thisServer.getType()))
            .forEach(s -> newServers.add(s));
        // The previous entry with our type gives our old server URL. The clients under that URL
        // are our stale ones and are dropped, even when the address has changed.
        Optional<ServerInfo> wasPresent = Arrays.stream(existing.getServer())
                .filter(s -> s.getType().equals(thisServer.getType()))
                .findAny();
        newExtension.setServer(newServers.toArray(new ServerInfo[0]));
        ClientInfo[] thisClients = newExtension.getClient();
        List<ClientInfo> newClients = new ArrayList<>(Arrays.asList(thisClients));
        Arrays.stream(existing.getClient())
            .filter(c -> wasPresent.isEmpty() || !c.getUrl().startsWith(wasPresent.get().getUrl()))
            .forEach(c -> newClients.add(c));
        newExtension.setClient(sortClients(newClients));
        extensionManager.updateExtension(newExtension);
    }
    
    /**
     * The stored extension object is edited and written back, so its version and description stay
     * as they were. A lower or equal build therefore does not lower the registered version. Our
     * server entry goes last, not first.
     */
    protected void appendExisting(ExtensionManager extensionManager, Extension existing, VcRegistration vc) throws NotFound {
        Extension thisExtension = makeExtension(vc);
        // Replace our own server entry (if any) with the new one, keeping other instances.
        // Also remove any of our clients registered before under our previous server url.
        Optional<ServerInfo> wasFound = Arrays.stream(existing.getServer())
                .filter(s -> s.getType().equals(thisExtension.getServer()[0].getType()))
                .findAny();
        List<ServerInfo> newServers = new ArrayList<>(Arrays.stream(existing.getServer())
                .filter(s -> !s.getType().equals(thisExtension.getServer()[0].getType()))
                .collect(Collectors.toList()));
        // The server URL and thumbprint are always rewritten, which covers key rotation or an
        // address change at an equal build.
        newServers.add(thisExtension.getServer()[0]);
        existing.setServer(newServers.toArray(new ServerInfo[0]));
        List<ClientInfo> newClients = new ArrayList<>(Arrays.stream(existing.getClient())
                .filter(c -> wasFound.isEmpty() || !c.getUrl().startsWith(wasFound.get().getUrl()))
                .collect(Collectors.toList()));
        newClients.addAll(Arrays.asList(thisExtension.getClient()));
        existing.setClient(sortClients(newClients));
        extensionManager.updateExtension(existing);
    }

    /**
     * Finds this instance's server entry by type and then removes either just our entries or the
     * whole extension.
     */
    protected void unregisterVc(VcRegistration vc, SsoCredentials ssoCredentials) {
        try (VcConnection vcSettings = new VcFactory().acquire(makeVcSettings(vc, ssoCredentials))) {
            ExtensionManager extensionManager = vcSettings.getExtensionManager();
            Extension extension = extensionManager.findExtension(REMOTE_PLUGIN_ID);
            if (extension == null) {
                return;
            }
            // find our key, update or unregister
            ServerInfo thisServer = null;
            // Server info contains 1 or more instances; we remove our server instance
            // and the clients served from it, or the whole extension if only ours remain.
            List<ServerInfo> newServers = new ArrayList<>();
            for (ServerInfo server : extension.getServer()) {
                // Same type string as makeServerInfo builds, so only this instance's entry
                // matches.
                if (server.getType().equals(getServerType() + ":" + getRuntimeConfig().instanceUuid())) {
                    thisServer = server;
                } else {
                    newServers.add(server);
                }
            }
            if (thisServer == null) {
                // we weren't installed on this VC at all
                return;
            }
            String serverEndpoint = thisServer.getUrl();
            List<ClientInfo> thisClients = Arrays.stream(extension.getClient())
                .filter(c -> c.getUrl().startsWith(serverEndpoint))
                .collect(Collectors.toList());
            // The choice rests on clients: when every client URL starts with our server URL, the
            // whole key is unregistered.
            if (thisClients.size() == extension.getClient().length) {
                extensionManager.unregisterExtension(REMOTE_PLUGIN_ID);
                // not much point in going further - the extension is gone.
                return;
            }
            // Our server entry is dropped from here on, whether or not any of our clients remain.
            extension.setServer(newServers.toArray(new ServerInfo[0]));
            if (thisClients.isEmpty()) {
                // just update the server list, no point in dropping any clients
                extensionManager.updateExtension(extension);
                return;
            }
            List<ClientInfo> newClients = Arrays.stream(extension.getClient())
                    .filter(c -> !c.getUrl().startsWith(serverEndpoint))
                    .collect(Collectors.toList());
            extension.setClient(sortClients(newClients));
            extensionManager.updateExtension(extension);
        } catch (Exception e) {
            log.warn("Failed to cleanup remote plugin from VC: " + vc.getServiceUrl(), e);
            throw exceptionConverter.convert(e);
        }
    }

    /**
     * Compares the stored extension with the one this instance would register now. Extra servers
     * and clients from other instances do not affect the result.
     */
    protected UiPluginStatus checkVcStatus(Extension actual, Extension expected) {
        if (actual == null) {
            return new UiPluginStatus(UiPluginStatus.Status.MISSING);
        }
        // Check type, url and thumbprint of our server, and url, type and version
        // of our clients (these may hint at a certificate change or plugin version update).
        // Do not check last heartbeat, name, description.
        // Another instance may also be present; this instance is found by its server type.
        Optional<ServerInfo> server = Arrays.stream(actual.getServer())
                .filter(s -> s.getType().equals(getServerType() + ":" + getRuntimeConfig().instanceUuid()))
                .findAny();
        if (server.isEmpty()) {
            return new UiPluginStatus(UiPluginStatus.Status.MISSING);
        }
        // The expected thumbprint depends on the VC version (SHA-1 for 6.7, otherwise SHA-256), so
        // it also changes when the certificate changes.
        ServerInfo expectedServer = expected.getServer()[0];
        if (!server.get().getType().equals(expectedServer.getType()) ||
                !server.get().getUrl().equals(expectedServer.getUrl()) ||
                !server.get().getServerThumbprint().equals(expectedServer.getServerThumbprint())) {
            return new UiPluginStatus(UiPluginStatus.Status.OUTDATED);
        }
        // Every expected client must match on URL, type and version. After an upgrade from 4.7 to
        // 4.8, the stored 4.7 clients no longer match, so the result is OUTDATED.
        for (ClientInfo expectedClient : expected.getClient()) {
            Optional<ClientInfo> foundClient = Arrays.stream(actual.getClient())
                    .filter(client -> client.getUrl().equals(expectedClient.getUrl()) &&
                            client.getType().equals(expectedClient.getType()) &&
                            client.getVersion().equals(expectedClient.getVersion()))
                    .findAny();
            if (foundClient.isEmpty()) {
                return new UiPluginStatus(UiPluginStatus.Status.OUTDATED);
            }
        }
        // all expected clients are registered
        return new UiPluginStatus(UiPluginStatus.Status.OK);
    }
    
    /**
     * Returns null when there is no gateway or it has no SSO info; callers read null as "no lookup
     * service".
     */
    protected VlsiSettings makeLsSettings() {
        LsGateway lsGateway = getRuntimeConfig().lsGateway();
        if (lsGateway == null || lsGateway.getSsoInfo() == null) {
            return null;
        }
        return lsGateway.getSsoInfo().getLsSettings();
    }
    
    protected VlsiSettings makeVcSettings(VcRegistration vcReg, SsoCredentials credentials) {
        // pin the VC by the thumbprint of its first registered certificate
        String trust = vcReg.getSslTrust()[0];
        byte[] encodedCert = Base64.getDecoder().decode(trust);
        HashUtil hashUtil = new HashUtil();
        // Only the host of the service URL is used; the VC certificate is pinned by the SHA-512 of
        // the Base64-decoded trust bytes.
        VlsiSettings vcSettings = context.makeVcSettings(vcReg.getServiceUrl().getHost(), credentials.ssoUser, 
                credentials.ssoPassword, new ShaThumbprintVerifier(hashUtil.sha512(encodedCert), hashUtil));
        return vcSettings;
    }
    
    protected Description makeDescription(String label, String description) {
        Description result = new Description();
        result.setLabel(label);
        result.setSummary(description);
        return result;
    }
    
    /**
     * The company and description are fixed; only the type, version and URL vary between clients.
     */
    protected ClientInfo makeClientInfo(String type, String version, URI endpoint) {
        ClientInfo clientInfo = new ClientInfo();
        clientInfo.setType(type);
        clientInfo.setCompany(REMOTE_PLUGIN_VENDOR);
        clientInfo.setDescription(makeDescription(REMOTE_PLUGIN_NAME, REMOTE_PLUGIN_INFO));
        clientInfo.setVersion(version);
        clientInfo.setUrl(endpoint.toString());
        return clientInfo;
    }
    
    /**
     * The type "<serverType>:<instanceId>" is the key unregisterVc and checkVcStatus use to find
     * this instance among others.
     */
    protected ServerInfo makeServerInfo(String instanceId, URI endpoint, String sha1Thumbprint) {
        ServerInfo server = new ServerInfo();
        server.setDescription(makeDescription(REMOTE_PLUGIN_NAME, REMOTE_PLUGIN_INFO));
        server.setCompany(REMOTE_PLUGIN_VENDOR);
        server.setType(getServerType() + ":" + instanceId);
        server.setUrl(endpoint.toString());
        server.setAdminEmail(new String[] {H4_MAIL_LIST});
        server.setServerThumbprint(sha1Thumbprint);
        return server;
    }
    
    protected Extension makeExtension(VcRegistration vc) {
        // 6.7 gets a SHA-1 thumbprint and only the fallback json client.
        boolean is67 = vc.getVersion().startsWith("6.7");
        String buildNumber = buildNumber();
        String address = getRuntimeConfig().getMgmtAddress();
        byte[] trust;
        try {
            // An encoding failure is rethrown unchecked. In registerVc it is then converted, but
            // in status it yields UNKNOWN.
            trust = clientCertificate.getEncoded();
        } catch (CertificateException e) {
            throw new RuntimeException(e);
        }
        Extension ext = new Extension();
        ext.setKey(REMOTE_PLUGIN_ID);
        // The extension version is the trimmed build number, the same value each client carries.
        ext.setVersion(buildNumber);
        ext.setCompany(REMOTE_PLUGIN_VENDOR);
        ext.setDescription(makeDescription(REMOTE_PLUGIN_NAME, REMOTE_PLUGIN_INFO));
        if (is67) {
            ext.setClient(new ClientInfo[] {
                    makeClientInfo(REMOTE_PLUGIN_TYPE, buildNumber, mkUri(address, 443, REMOTE_PLUGIN_FALLBACK_PATH)),
            });
        } else {
            ext.setClient(new ClientInfo[] {
                    makeClientInfo(VCDA_PLUGIN_TYPE, buildNumber, mkUri(address, 443, REMOTE_PLUGIN_PATH)),
                    makeClientInfo(REMOTE_PLUGIN_TYPE, buildNumber, mkUri(address, 443, REMOTE_CERTIFIED_PLUGIN_PATH)),
            });
        }
        String shaAlgo = is67 ? "SHA-1" : "SHA-256";
        HashUtil hashUtil = new HashUtil();
        ext.setServer(new ServerInfo[] {
                makeServerInfo(getRuntimeConfig().instanceUuid().toString(), mkUri(address, 443, null), 
                        hashUtil.withoutAlgo(hashUtil.sha(trust, shaAlgo))),
        });
        // the last heartbeat time is set to the current time
        GregorianCalendar cal = new GregorianCalendar(TimeZone.getTimeZone("GMT"));
        ext.setLastHeartbeatTime(cal);
        return ext;
    }

    protected void setupCors(Set<VcRegistration> vcs) {
        // Each VC origin and the lookup service origin are passed in one call.
        dynamicCorsConfiguration.allowOrigin(corsUris(vcs));
    }

    protected void clearCors(Set<VcRegistration> vcs) {
        dynamicCorsConfiguration.disallowOrigin(corsUris(vcs));
    }
    
    /**
     * The set removes duplicate origins, such as two VCs on the same host.
     */
    protected URI[] corsUris(Set<VcRegistration> vcs) {
        Set<URI> result = new HashSet<>();
        for (VcRegistration vc : vcs) {
            result.add(corsUri(vc.getServiceUrl()));
        }
        if (makeLsSettings() != null) {
            // The lookup service origin is added even when the VC set is empty.
            result.add(corsUri(makeLsSettings().getHttpSettings().makeUri()));
        }
        return result.toArray(new URI[0]);
    }
    
    protected URI corsUri(URI baseURI) {
        try {
            int port = baseURI.getPort() == 443 ? -1 : baseURI.getPort();
            return new URI(baseURI.getScheme(), null, baseURI.getHost(), port, null, null, null);
        } catch (URISyntaxException e) {
            throw new RuntimeException(e);
        }
    }
    
    /**
     * Produces the version written into the extension and clients. For example, "4.7.1.r2-x" is
     * cut at '-' to "4.7.1.r2", and the non-numeric "r2" is then dropped to give "4.7.1". An empty
     * build version gives "".
     */
    protected String buildNumber() {
        // About info build version may contain a git hash after a '-'.
        // We want to cut off the git hash
        String buildNum = getAboutInfo().buildVersion;
        int hashSeparatorIdx = buildNum.indexOf('-');
        if (hashSeparatorIdx != -1) {
            buildNum = buildNum.substring(0, hashSeparatorIdx);
        }
        // Additionally, keep only the numeric components of the build number
        return Arrays.stream(buildNum.split("\\."))
                .filter(s -> { try { Integer.parseInt(s); return true; } catch (NumberFormatException nfe) { return false; } })
                .collect(Collectors.joining("."));
    }
    
    /**
     * Compares dot-separated parts one by one and pads the shorter side with "0". Parts are
     * compared as longs, so "4.10" is greater than "4.9". A part that does not parse as a long
     * falls back to a string comparison for that position only.
     */
    private static int compareVersions(String a, String b) {
        String[] x = a.split("\\.");
        String[] y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            String p = i < x.length ? x[i] : "0";
            String q = i < y.length ? y[i] : "0";
            int c;
            try {
                c = Long.compare(Long.parseLong(p), Long.parseLong(q));
            } catch (NumberFormatException e) {
                c = p.compareTo(q);
            }
            if (c != 0) {
                return c;
            }
        }
        return 0;
    }
    
    /**
     * The port is always written out, so 443 appears in the string, and a null path is left out.
     */
    protected static URI mkUri(String host, int port, String path) {
        try {
            return new URI("https", null, host, port, path, null, null);
        } catch (URISyntaxException e) {
            throw new RuntimeException(e);
        }
    }
    
    protected ClientInfo[] sortClients(List<ClientInfo> clients) {
        // Highest version first, compared as in registerVc, then by type, then by URL, giving a fixed order
        // for equal versions.
        return clients.stream().sorted((x, y) -> {
            // compare by version (desc)
            // then type
            // then url
            int versionCompare = compareVersions(y.getVersion(), x.getVersion());
            if (versionCompare != 0) {
                return versionCompare;
            }
            int typeCompare = x.getType().compareTo(y.getType());
            if (typeCompare != 0) {
                return typeCompare;
            }
            // The URL is the final tie-breaker, so two clients with the same version and type
            // still sort the same way each time.
            return x.getUrl().compareTo(y.getUrl());
        }).collect(Collectors.toList()).toArray(new ClientInfo[0]);
    }
}
