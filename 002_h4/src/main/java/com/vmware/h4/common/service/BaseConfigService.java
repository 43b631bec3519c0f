/*
 * Backs the appliance configuration operations: lookup service registration, SSO credential
 * checks, certificate inspection, root password expiry, tunnel endpoint, backup schedule and admin
 * source-IP rules. Validation methods build a temporary lookup service gateway from the request's
 * URL and thumbprint through getSsoInfoFromLs and leave the configured state untouched. Methods
 * that change settings first update the in-memory runtimeConfig and then call load, setProperty
 * and save on appConfig, so the persisted properties follow the runtime values. Subclasses supply
 * isConfigured and can reuse the protected helpers and property keys.
 */
package com.vmware.h4.common.service;

import com.vmware.exception.GenericSSLException;
import com.vmware.h4.api.error.exceptions.BadUserInput;
import com.vmware.h4.api.error.exceptions.ServiceNotConfiguredException;
import com.vmware.h4.common.api.ChangeRootPasswordRequest;
import com.vmware.h4.common.api.ConfigureLsRequest;
import com.vmware.h4.common.api.ConfigureLsResponse;
import com.vmware.h4.common.api.IsConfiguredResponse;
import com.vmware.h4.common.api.QueryCertificateResponse;
import com.vmware.h4.common.api.ValidateCredentialsRequest;
import com.vmware.h4.common.api.ValidateEndpointRequest;
import com.vmware.h4.common.backup.BackupScheduleSpec;
import com.vmware.h4.common.config.RuntimeConfigBase;
import com.vmware.h4.common.system.AppliancePasswordHelper;
import com.vmware.h4.common.util.CertificateRetriever;
import com.vmware.h4.exceptions.common.FailedToConnectToLookupServiceException;
import com.vmware.h4.exceptions.common.FailedToRetrieveCertificateException;
import com.vmware.h4.exceptions.common.InvalidCredentialsException;
import com.vmware.h4.exceptions.common.NoPermissionsVcUserException;
import com.vmware.h4.replicator.api.ui.VsphereVcInstance;
import com.vmware.http.UriHelper;
import com.vmware.rest.client.RestSettings;
import com.vmware.rest.client.http.HttpMethod;
import com.vmware.rest.client.json.RestClient;
import com.vmware.rest.client.json.RestFactory;
import com.vmware.spring.config.AppConfig;
import com.vmware.spring.security.SourceIpAuthorizer;
import com.vmware.util.HashUtil;
import com.vmware.va.certificate.X509CertDetails;
import com.vmware.va.security.RootPasswordExpired;
import com.vmware.vim.binding.lookup.version.version1_5;
import com.vmware.vim.sso.client.SamlToken;
import com.vmware.vim.vmomi.client.http.ThumbprintVerifier;
import com.vmware.vlsi.client.SimpleContext;
import com.vmware.vlsi.client.SsoInfo;
import com.vmware.vlsi.client.VlsiSettings;
import com.vmware.vlsi.client.sso.LookupSvcConnection;
import com.vmware.vlsi.client.sso.LsGateway;
import com.vmware.vlsi.client.sso.LsGatewayFactory;
import com.vmware.vlsi.client.sso.SsoException;
import com.vmware.vlsi.client.sso.StsService;
import com.vmware.vlsi.client.sso.explorer.VcLsExplorer;
import com.vmware.vlsi.client.sso.explorer.VcRegistration;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import javax.naming.InvalidNameException;
import javax.net.ssl.SSLException;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class BaseConfigService {

    private static final Logger log = LoggerFactory.getLogger(BaseConfigService.class);
    /**
     * Keys under which configureLookupService persists the lookup service URL, normalized
     * thumbprint and version string; isLsConfigured reads the first two.
     */
    protected static final String LS_URL_PROPERTY = "ls.url";
    protected static final String LS_THUMBPRINT_PROPERTY = "ls.thumbprint";
    protected static final String LS_VER_PROPERTY = "ls.ver";

    protected static final String MANAGEMENT_ADDRESS_PROPERTY = "https.endpoint.address";
    protected static final String MANAGEMENT_PORT_PROPERTY = "https.endpoint.port";
    protected static final String MGMT_PUBLIC_ADDRESS_PROPERTY = "https.public.address";
    protected static final String MGMT_PUBLIC_PORT_PROPERTY = "https.public.port";
    protected static final String ADMIN_ALLOW_FROM_PROPERTY = "admin.allow.from";
    protected static final String TUNNEL_ENDPOINT_PROPERTY = "tunnel.data.endpoint";

    public static final String FILE_SERVER_URL_PROPERTY = "backup.fileserver.url";
    public static final String FILE_SERVER_USERNAME_PROPERTY = "backup.fileserver.username";
    public static final String FILE_SERVER_PASSWORD_PROPERTY = "backup.fileserver.password";
    public static final String FILE_SERVER_AUTHENTICATION_PROPERTY = "backup.fileserver.authentication";
    public static final String FILE_SERVER_RETENTION_PROPERTY = "backup.fileserver.retention";
    public static final String BACKUP_SCHEDULE_INTERVAL_PROPERTY =  "backup.interval";
    public static final String BACKUP_PASSWORD_PROPERTY =  "backup.password";
    public static final String BACKUP_SCHEDULE_START_RUN_TIME_PROPERTY =  "backup.schedule.start.run.time";
    public static final String BACKUP_SCHEDULE_LAST_RUN_TIME_PROPERTY =  "backup.schedule.last.run.time";

    /**
     * Compared against group names that have been upper-cased, so this constant has to stay upper
     * case for the membership check to match.
     */
    public static final String SSO_ADMINISTRATORS_GROUP = "ADMINISTRATORS";

    protected final RuntimeConfigBase runtimeConfig;
    protected final AppConfig appConfig;
    protected final AppliancePasswordHelper passwordHelper;
    protected final HashUtil hashUtil;
    protected final CertificateRetriever certRetriever;
    protected final SimpleContext ctx;

    public BaseConfigService(
            RuntimeConfigBase runtimeConfig,
            AppConfig appConfig,
            AppliancePasswordHelper passwordHelper,
            HashUtil hashUtil,
            CertificateRetriever certRetriever,
            SimpleContext ctx) {
        this.runtimeConfig = runtimeConfig;
        this.appConfig = appConfig;
        this.passwordHelper = passwordHelper;
        this.hashUtil = hashUtil;
        this.certRetriever = certRetriever;
        this.ctx = ctx;
    }

    /**
     * A blank URL becomes null, which makes configureLookupService clear the configuration exactly
     * as unsetLookupService does. A malformed URL is rejected as BadUserInput for parameter "url".
     */
    public ConfigureLsResponse setLookupServiceSso(ConfigureLsRequest request) {
        return configureLookupService(
                StringUtils.isBlank(request.url) ? null : createLsUrl(request.url, "url"),
                request.thumbprint);
    }

    public void unsetLookupService() {
        configureLookupService(null, null);
    }

    /**
     * Two checks in sequence: the credentials must yield an STS bearer token, and that token's
     * groups must include the administrators group.
     */
    public void validateSsoAdminCredentials(ValidateCredentialsRequest request) {
        final SsoInfo ssoInfo = getSsoInfoFromLs(request.url, request.thumbprint);
        final StsService sts = new StsService(ssoInfo.getStsEndpoint(), ssoInfo.getStsCerts());
        SamlToken ssoToken;
        try {
            // Only SsoException is mapped to InvalidCredentialsException; other failures from the
            // STS call propagate unchanged.
            ssoToken = sts.acquireBearer(request.username, request.password);
        } catch (SsoException e) {
            throw new InvalidCredentialsException();
        }
        // Group names are upper-cased before comparison, so a token group named "Administrators"
        // still matches "ADMINISTRATORS".
        final List<String> groups = ssoToken
                .getGroupList()
                .stream()
                .map(r -> r.getName().toUpperCase())
                .collect(Collectors.toList());
        if (!groups.contains(SSO_ADMINISTRATORS_GROUP)) {
            throw new NoPermissionsVcUserException();
        }
    }

    public void changeRootPassword(ChangeRootPasswordRequest request, String secret) {
        passwordHelper.updateRootPassword(secret, request.rootPassword);
    }

    public QueryCertificateResponse getCertificate(String url) {
        return getX509CertificateDetails(url);
    }

    abstract public IsConfiguredResponse isConfigured();

    /**
     * The in-memory SSO info is checked first. Otherwise the stored properties decide, and both
     * URL and thumbprint must be non-blank. configureLookupService writes empty strings when
     * unconfiguring, so this returns false afterwards.
     */
    protected boolean isLsConfigured() {
        if (runtimeConfig.ssoInfo() != null) {
            return true;
        }
        appConfig.load();
        String lsUrl = (String) appConfig.getProperty(LS_URL_PROPERTY);
        String lsThumbprint = (String) appConfig.getProperty(LS_THUMBPRINT_PROPERTY);
        return StringUtils.isNotBlank(lsUrl) && StringUtils.isNotBlank(lsThumbprint);
    }

    public RootPasswordExpired isRootPasswordExpired() {
        // The expiration date counts from midnight UTC of that day. Example: with expiry on day D
        // and the current time 18:00 UTC on D-1, the difference is 21600 seconds and the password
        // is not expired; from 00:00 UTC on D the value is 0 or negative and counts as expired.
        ZonedDateTime expirationDate = passwordHelper.getRootPassExpirationDate().atStartOfDay(ZoneOffset.UTC);
        long secondsUntilExpiration = ZonedDateTime.now(ZoneOffset.UTC).until(expirationDate, ChronoUnit.SECONDS);
        return new RootPasswordExpired(secondsUntilExpiration <= 0, secondsUntilExpiration);
    }

    /**
     * Succeeds if the lookup service can be reached and its SSO info initialized; otherwise
     * getSsoInfoFromLs throws FailedToConnectToLookupServiceException.
     */
    public void validateLookupService(ValidateEndpointRequest request) {
        getSsoInfoFromLs(request.url, request.thumbprint);
    }

    /**
     * Unlike validateSsoAdminCredentials, this only proves the credentials are accepted and does
     * not check group membership.
     */
    public void validateSsoCredentials(ValidateCredentialsRequest request) {
        SsoInfo ssoInfo = getSsoInfoFromLs(request.url, request.thumbprint);
        StsService sts = new StsService(ssoInfo.getStsEndpoint(), ssoInfo.getStsCerts());
        try {
            sts.acquireBearer(request.username, request.password);
        } catch (SsoException e) {
            throw new InvalidCredentialsException();
        }
    }

    /**
     * Requires a configured lookup service and throws ServiceNotConfiguredException otherwise.
     * Missing LS settings or a version1_5 lookup service give an empty list rather than an error.
     */
    public List<VsphereVcInstance> discoverSsoVcs() {
        SsoInfo ssoInfo = runtimeConfig.ssoInfo();
        if (ssoInfo == null) {
            throw new ServiceNotConfiguredException();
        }

        VlsiSettings lsSettings = ssoInfo.getLsSettings();
        if (lsSettings == null || version1_5.class.equals(lsSettings.getHttpSettings().getVersion())) {
            // i.e. wrong lookup service version
            return Collections.emptyList();
        }

        Set<VcRegistration> vcRegistrations;
        // Registrations are collected into a set while the connection is open; mapping into
        // VsphereVcInstance happens after it has been closed.
        try (LookupSvcConnection ls = ssoInfo.getLsFactory().acquire(lsSettings)) {
            VcLsExplorer registrations = new VcLsExplorer(ls.getServiceRegistration());
            vcRegistrations = registrations.list();
        }
        List<VsphereVcInstance> result = vcRegistrations
                .stream()
                .map(reg -> new VsphereVcInstance(
                        reg.getUuid().toString(),
                        reg.getVcName(),
                        reg.getServiceUrl().toString(),
                        reg.getVersion()))
                .collect(Collectors.toList());
        return result;
    }

    /**
     * mkUrl runs only to check the URL's shape. Any exception from that check, from gateway
     * creation or from SSO info initialization is logged and rethrown as
     * FailedToConnectToLookupServiceException carrying the URL.
     */
    protected SsoInfo getSsoInfoFromLs(String lsUrl, String lsThumbprint) {
        try {
            UriHelper.mkUrl(lsUrl);
            LsGateway newLsGateway = new LsGatewayFactory().create(lsUrl, lsThumbprint);
            return newLsGateway.initSsoInfo(ctx, hashUtil);
        } catch (Exception e) {
            log.error("Failed to connect to lookup service at {}.", lsUrl, e);
            throw new FailedToConnectToLookupServiceException(lsUrl);
        }
    }

    protected URL createLsUrl(String url, String parameterName) {
        try {
            return new URL(url);
        } catch (MalformedURLException e) {
            throw new BadUserInput(parameterName, url);
        }
    }

    /**
     * A null URL clears the runtime SSO state and stores empty strings for the three lookup
     * service keys. Otherwise the thumbprint is normalized by parseSha and the runtime config is
     * updated first, so a failure there happens before anything is saved. The properties are then
     * persisted with the gateway's version string. The response returns the normalized thumbprint,
     * while the debug log prints the raw input.
     */
    protected ConfigureLsResponse configureLookupService(URL lsUrl, String thumbprint) {
        if (lsUrl == null) {
            runtimeConfig.unconfigureLs();
            appConfig.load();
            appConfig.setProperty(LS_URL_PROPERTY, "");
            appConfig.setProperty(LS_THUMBPRINT_PROPERTY, "");
            appConfig.setProperty(LS_VER_PROPERTY, "");
            appConfig.save();
            return new ConfigureLsResponse(null, null);
        }
        final String lsThumbprint = hashUtil.parseSha(thumbprint);
        final LsGateway lsGateway = runtimeConfig.updateSsoInfo(lsUrl.toString(), lsThumbprint);
        appConfig.load();
        appConfig.setProperty(LS_URL_PROPERTY, lsUrl.toString());
        appConfig.setProperty(LS_THUMBPRINT_PROPERTY, lsThumbprint);
        appConfig.setProperty(LS_VER_PROPERTY, lsGateway.getLsVerString());
        appConfig.save();
        log.debug("Lookup service address was changed to {} - certificate thumbprint = {}", lsUrl, thumbprint);
        return new ConfigureLsResponse(lsUrl.toString(), lsThumbprint);
    }

    /**
     * Returns true only if the certificate's SHA-256 thumbprint passes the configured lookup
     * service's thumbprint verifier. A null certificate, an unconfigured lookup service, a
     * mismatch, a rejection by onSuccess or an encoding error all give false instead of an
     * exception.
     */
    protected boolean isLsCert(java.security.cert.Certificate cert) {
        if (cert == null) {
            return false;
        }
        if (runtimeConfig.ssoInfo() == null) {
            return false;
        }
        try {
            ThumbprintVerifier thumbprintVerifier = runtimeConfig
                    .ssoInfo()
                    .getLsSettings()
                    .getHttpSettings()
                    .getThumbprintVerifier();
            String certThumbprint = hashUtil.sha256(cert.getEncoded());
            ThumbprintVerifier.Result result = thumbprintVerifier.verify(certThumbprint);

            // Only an outright mismatch is rejected here; any other verifier result is handed to
            // onSuccess, which makes the final decision by throwing or not.
            if (ThumbprintVerifier.Result.MISMATCH.equals(result)) {
                log.debug("Certificate thumbprint mismatch");
                return false;
            }

            try {
                thumbprintVerifier.onSuccess(
                        new X509Certificate[] { (X509Certificate) cert },
                        certThumbprint,
                        result,
                        false,
                        false);
            } catch (SSLException e) {
                if (log.isTraceEnabled()) {
                    log.trace("Unable to pass certificate validation using thumbprint verifier. Unknown certificate.", e);
                } else {
                    log.debug("Unable to pass certificate validation using thumbprint verifier. Unknown certificate.");
                }
                return false;
            }

            return true;
        } catch (CertificateEncodingException e) {
            log.error("Unable to calculate certificate thumbprint", e);
            return false;
        }
    }

    protected boolean isValidCert(URI uri) {
        // Sends a single GET to "/", and the status handler accepts every code while the body is
        // discarded. The outcome therefore depends only on whether a TLS connection can be set up:
        // a GenericSSLException gives false, and other exceptions propagate.
        RestSettings httpClientSettings = new RestSettings(uri, 10000, 1, null, null, null, null);
        try (RestClient client = new RestFactory().acquire(httpClientSettings)) {
            client.exchange(HttpMethod.GET,
                    "/",
                    null,
                    Collections.singletonMap("Accept", Collections.singletonList("*/*")),
                    null,
                    (code, reason) -> true,

                    // a dummy response deserializer
                    client.jsonConverter.noopResponseDeserializer(),
                    null);

            return true;
        } catch (GenericSSLException e) {
            if (log.isTraceEnabled()) {
                log.trace("Failed to establish connection to " + uri, e);
            }
            return false;
        }
    }

    /**
     * Builds the response from the parsed certificate details, the Base64 of its DER encoding and
     * two independent checks. isValidCert opens a second connection to the same URI.
     */
    protected QueryCertificateResponse getX509CertificateDetails(String url) {
        try {
            URI uri = UriHelper.mkUri(url);
            X509Certificate x509certificate = (X509Certificate) obtainCert(uri);
            X509CertDetails details = X509CertDetails.fromX509Certificate(x509certificate);
            return new QueryCertificateResponse(
                    details,
                    Base64.encodeBase64String(x509certificate.getEncoded()),
                    isLsCert(x509certificate),
                    isValidCert(uri));
        } catch (InvalidNameException | CertificateEncodingException e) {
            log.error("Invalid certificate", e);
            throw new FailedToRetrieveCertificateException(url);
        }
    }

    /**
     * Every retrieval failure is logged and wrapped in FailedToRetrieveCertificateException naming
     * the URI.
     */
    protected java.security.cert.Certificate obtainCert(URI uri)
            throws FailedToRetrieveCertificateException {

        try {
            return certRetriever.retrieve(uri);
        } catch (Exception e) {
            log.error("Failed to retrieve certificate from " + uri, e);
            throw new FailedToRetrieveCertificateException(uri.toString());
        }
    }

    public void saveTunnelEndpoint(URI tunnelEndpoint) {
        runtimeConfig.setTunnelEndpoint(tunnelEndpoint);
        this.appConfig.load();
        // A null endpoint is persisted as an empty string, because the property store receives a
        // String here.
        this.appConfig.setProperty(TUNNEL_ENDPOINT_PROPERTY, tunnelEndpoint == null ? "" : tunnelEndpoint.toString());
        this.appConfig.save();
    }

    public void saveBackupScheduleSpec(BackupScheduleSpec spec) {
        this.runtimeConfig.setBackupScheduleSpec(spec);
        this.appConfig.load();
        this.appConfig.setProperty(FILE_SERVER_URL_PROPERTY, spec.fileServerUrl);
        this.appConfig.setProperty(FILE_SERVER_USERNAME_PROPERTY, spec.fileServerUsername);
        this.appConfig.setProperty(FILE_SERVER_PASSWORD_PROPERTY, spec.fileServerPassword);
        this.appConfig.setProperty(FILE_SERVER_AUTHENTICATION_PROPERTY, spec.fileServerAuthentication);
        this.appConfig.setProperty(FILE_SERVER_RETENTION_PROPERTY, spec.fileServerRetention);
        this.appConfig.setProperty(BACKUP_SCHEDULE_INTERVAL_PROPERTY, spec.intervalInMinutes);
        this.appConfig.setProperty(BACKUP_PASSWORD_PROPERTY, spec.backupPassword);
        // Null start and last run times are stored as empty strings; the other spec fields are
        // stored as given.
        this.appConfig.setProperty(BACKUP_SCHEDULE_START_RUN_TIME_PROPERTY, Objects.requireNonNullElse(spec.startRunTime, ""));
        this.appConfig.setProperty(BACKUP_SCHEDULE_LAST_RUN_TIME_PROPERTY, Objects.requireNonNullElse(spec.lastRunTime, ""));
        this.appConfig.save();
    }

    /**
     * Requires a backup schedule spec already present in runtimeConfig. Only the last run time
     * changes, through the spec's with-copy, and only that key is rewritten in the persisted
     * properties.
     */
    public void updateBackupScheduleSpecLastRunTime(Long backupScheduleLastRunTime) {
        BackupScheduleSpec spec = runtimeConfig.getBackupScheduleSpec();
        spec = spec.withLastRunTime(backupScheduleLastRunTime);
        this.runtimeConfig.setBackupScheduleSpec(spec);
        this.appConfig.load();
        this.appConfig.setProperty(BACKUP_SCHEDULE_LAST_RUN_TIME_PROPERTY, backupScheduleLastRunTime);
        this.appConfig.save();
    }

    /**
     * Renders the runtime rules back to text; if rendering fails, the error is logged and an empty
     * string is returned.
     */
    public String getAdminAllowFrom() {
        try {
            return SourceIpAuthorizer.renderRules(runtimeConfig.getAdminAllowFrom());
        } catch (Exception e) {
            log.warn("Could not convert source IP authorization rules to a string", e);
        }
        return "";
    }

    /**
     * The input is parsed only to validate it, and any parse failure becomes BadUserInput. Blank
     * input is normalized to the empty string. The persisted value is re-rendered from
     * runtimeConfig through getAdminAllowFrom, so the runtime must be set first and the file holds
     * the rendered form rather than the raw input.
     */
    public void updateAdminAllowFrom(String adminAllowFrom) {
        try {
            SourceIpAuthorizer.parseRules(adminAllowFrom);
        } catch (Exception e) {
            throw new BadUserInput("adminAllowFrom", adminAllowFrom);
        }
        if (StringUtils.isBlank(adminAllowFrom)) {
            adminAllowFrom = "";
        }
        runtimeConfig.setAdminAllowFrom(adminAllowFrom);
        this.appConfig.load();
        this.appConfig.setProperty(ADMIN_ALLOW_FROM_PROPERTY, getAdminAllowFrom());
        this.appConfig.save();
    }

    /**
     * Normalizes blank or whitespace-only input to null so callers can test a single case.
     */
    protected static String blank2null(String s) {
        return StringUtils.isBlank(s) ? null : s;
    }

    /**
     * Null, zero and negative ports all become ""; for example 443 becomes "443" and -1 becomes
     * "".
     */
    protected static String port2str(Integer port) {
        return (port != null && port > 0) ? port.toString() : "";
    }
}
