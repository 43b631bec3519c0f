/*
 * Wires the cloud service's shared infrastructure beans: error conversion and reporting, security
 * and secrets, task cleanup and task result typing, job factories for upgrade, OS and certificate
 * work, appliance OS managers, tunnel connection and traffic shaping, and assorted utilities. Most
 * beans are built straight from configuration properties, many with defaults. Several share the
 * scheduler qualified as c4Scheduler, while the tunnel connector uses healthCheckScheduler and the
 * job toucher uses taskPollScheduler. Some beans feed others here: the exception converter field
 * feeds apiErrorProvider, RandomUtil feeds DownloadCookieUtil, the client certificate feeds the
 * tunnel settings provider, that provider feeds the tunnel connector, and the connector feeds
 * traffic shaping.
 */
package com.vmware.h4.cloud.config;

import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.vmware.h4.api.error.GenericServerExceptionProvider;
import com.vmware.h4.cloud.client.CloudExceptionProvider;
import com.vmware.h4.cloud.client.CloudTaskResultHelper;
import com.vmware.h4.cloud.converters.H4dmExceptionConverter;
import com.vmware.h4.cloud.converters.NsxvExceptionConverter;
import com.vmware.h4.cloud.converters.VcloudExceptionConverter;
import com.vmware.h4.cloud.model.VmGCStatus;
import com.vmware.h4.cloud.peer.PeerRepo;
import com.vmware.h4.cloud.peer.VcSiteRepo;
import com.vmware.h4.cloud.peer.api.PeerCookie;
import com.vmware.h4.cloud.peer.api.SourceVmDetails;
import com.vmware.h4.cloud.security.C4SecurityHolder;
import com.vmware.h4.cloud.service.ManagerService;
import com.vmware.h4.cloud.session.SessionRepo;
import com.vmware.h4.cloud.tunnel.TunnelRegistrar;
import com.vmware.h4.cloud.upgrade.C4UpgradeJobFactory;
import com.vmware.h4.cloud.va.certificate.C4CertificateJobFactory;
import com.vmware.h4.common.api.ServerRequestVersionProvider;
import com.vmware.h4.common.backup.BackupRepo;
import com.vmware.h4.common.backup.jpa.BackupRepository;
import com.vmware.h4.common.config.RuntimeConfigBase;
import com.vmware.h4.common.diagnostics.SupportBundleRepo;
import com.vmware.h4.common.diagnostics.jpa.SupportBundleRepository;
import com.vmware.h4.common.error.ApiErrorProvider;
import com.vmware.h4.common.error.ExceptionConversionService;
import com.vmware.h4.common.error.converters.ClientExceptionConverter;
import com.vmware.h4.common.error.converters.JavaLangExceptionConverter;
import com.vmware.h4.common.error.converters.JobEngineExceptionConverter;
import com.vmware.h4.common.error.converters.SpringExceptionConverter;
import com.vmware.h4.common.error.converters.SpringSecurityExceptionConverter;
import com.vmware.h4.common.job.JobToucher;
import com.vmware.h4.common.job.TaskCleaner;
import com.vmware.h4.common.job.TaskRepo;
import com.vmware.h4.common.jpa.PagingUtil;
import com.vmware.h4.common.jpa.SortingUtil;
import com.vmware.h4.common.onprem.OnPremTokenSerializer;
import com.vmware.h4.common.security.DynamicCorsConfiguration;
import com.vmware.h4.common.security.H4SecurityHolder;
import com.vmware.h4.common.security.SecretKeeper;
import com.vmware.h4.common.system.AppliancePasswordHelper;
import com.vmware.h4.common.task.H4TaskResultHelper;
import com.vmware.h4.common.tunnel.TrafficShapingService;
import com.vmware.h4.common.tunnel.TunnelConnector;
import com.vmware.h4.common.tunnel.TunnelSettingsProvider;
import com.vmware.h4.common.upgrade.UpgradeService;
import com.vmware.h4.common.util.DownloadCookieUtil;
import com.vmware.h4.common.util.ResourceLockManager;
import com.vmware.h4.common.util.SiteNameValidator;
import com.vmware.h4.common.va.certificate.CertificateJobFactory;
import com.vmware.h4.common.va.os.AccountLockoutManager;
import com.vmware.h4.common.va.os.NtpManager;
import com.vmware.h4.common.va.os.OsJobFactory;
import com.vmware.h4.common.va.os.SshdManager;
import com.vmware.h4.jobengine.JobEngine;
import com.vmware.resource.CachedResourceFactory;
import com.vmware.rest.client.RestSettings;
import com.vmware.spring.config.AppConfig;
import com.vmware.spring.security.RandomUtil;
import com.vmware.spring.security.SecurityHolder;
import com.vmware.spring.security.session.CustomSecurityRepo;
import com.vmware.task.rest.client.TaskResultHelper;
import com.vmware.task.rest.converter.TaskToApiTaskConverter;
import com.vmware.tnexus.client.TNexusClient;
import com.vmware.util.ClientCertificate;
import com.vmware.util.HashUtil;
import com.vmware.va.net.NetworkManager;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class ExtraBeansConfig {

    /**
     * A single converter service built from the eight converter lists below, passed in this order.
     * The exceptionConverter() bean returns this same object, so this class and every injector of
     * that bean share one instance.
     */
    @SuppressWarnings("unchecked")
    protected final ExceptionConversionService exceptionConverter = new ExceptionConversionService(
                                    SpringExceptionConverter.SPRING_CONVERTERS,
                                    SpringSecurityExceptionConverter.SPRING_SECURITY_CONVERTERS,
                                    JobEngineExceptionConverter.JOBENGINE_CONVERTERS,
                                    VcloudExceptionConverter.VCD_CONVERTERS,
                                    ClientExceptionConverter.CLIENT_CONVERTERS,
                                    JavaLangExceptionConverter.JAVA_LANG_CONVERTERS,
                                    NsxvExceptionConverter.NSXV_CONVERTERS,
                                    H4dmExceptionConverter.H4DM_CONVERTERS
                                        );

    /**
     * AppConfig is also injected into tunnelSettingsProvider below.
     */
    @Bean
    public AppConfig appConfig() {
        return new AppConfig();
    }

    /**
     * The one HashUtil of the service; backup and support bundle jobs and ConfigService ask for it.
     */
    @Bean
    public HashUtil secureHashUtil() {
        return new HashUtil();
    }

    /**
     * Injected into downloadCookieUtil below.
     */
    @Bean
    public RandomUtil randomUtil() {
        return new RandomUtil();
    }

    /**
     * Runs on c4Scheduler. Session timeout defaults to 1800000 and max age to 86400000, which are
     * 30 minutes and 24 hours in milliseconds. The lambda passes whatever token it is given to
     * SessionRepo.logoutCleanup.
     */
    @Bean
    public CustomSecurityRepo customSecurityRepo(
            @Qualifier("c4Scheduler") ScheduledExecutorService executor,
            @Value("${session.timeout:1800000}") long sessionTimeout,
            @Value("${session.maxage:86400000}") long maxAge,
            SessionRepo sessionRepo) {
        return new CustomSecurityRepo(executor, sessionTimeout, maxAge, (token) -> sessionRepo.logoutCleanup(token));
    }

    /**
     * Returns the shared CloudExceptionProvider instance rather than a new object; UpgradeService,
     * AccountLockoutManager and NetworkManager below all take it.
     */
    @Bean
    public GenericServerExceptionProvider genericServerExceptionProvider() {
        return CloudExceptionProvider.instance();
    }

    /**
     * Spring supplies the ExceptionConversionService from exceptionConverter() below, which is the
     * field above.
     */
    @Bean
    public ApiErrorProvider apiErrorProvider(ExceptionConversionService exceptionConverter,
                                             H4SecurityHolder securityHolder) {
        return new ApiErrorProvider(exceptionConverter, securityHolder);
    }

    /**
     * Returns the field, so the bean and the field are the same object.
     */
    @Bean
    public ExceptionConversionService exceptionConverter() {
        return exceptionConverter;
    }

    @Bean
    public AppliancePasswordHelper appliancePasswordHelper() {
        return new AppliancePasswordHelper();
    }

    @Bean
    public C4SecurityHolder securityHolder() {
        return new C4SecurityHolder();
    }

    /**
     * Salt and key have no defaults, so a missing secret.salt or secret.key property stops
     * startup.
     */
    @Bean
    public SecretKeeper secretKeeper(@Value("${secret.salt}") String salt,
                                     @Value("${secret.key}") String key) {
        return new SecretKeeper(salt, key);
    }

    @Bean
    public UpgradeService upgradeService(GenericServerExceptionProvider apiErrorDeserializer) {
        return new UpgradeService(apiErrorDeserializer);
    }

    /**
     * Three cleanup specs share the c4Scheduler and task repository. The first pairs taskAge
     * (default 604800000) with a fixed TimeUnit.HOURS.toMillis(1) of 3600000. The second applies
     * only to the six named task kinds and uses healthTaskAge and healthTaskInterval, both 3600000
     * by default. The third covers the four listed kinds, with telemetryTasksInterval defaulting
     * to 3600000.
     */
    @Bean
    public TaskCleaner taskCleaner(@Qualifier("c4Scheduler") ScheduledExecutorService scheduler,
                                   @Autowired TaskRepo<?, ?> taskRepo,
                                   @Value("${tasks.maxage:604800000}") long taskAge,
                                   @Value("${tasks.healthtasks.maxage:3600000}") long healthTaskAge,
                                   @Value("${tasks.healthtasks.interval:3600000}") long healthTaskInterval,
                                   @Value("${tasks.telemetrytasks.interval:3600000}") long telemetryTasksInterval) {
        // 7 days, 1 hour
        return new TaskCleaner(
                scheduler, taskRepo, Arrays.asList(
                        new TaskCleaner.TaskCleanupSpec(taskAge, TimeUnit.HOURS.toMillis(1)),
                        new TaskCleaner.TaskCleanupSpec(
                                Set.of("health",
                                        "__private_vappSettings",
                                        "__private_vmBulkSyncPlacement",
                                        "__private_vmSyncPlacement",
                                        "__private_vmBulkUpdateRtVmHw",
                                        "__private_vmUpdateRtVmHw"),
                                healthTaskAge, healthTaskInterval),
                        //telemetry tasks, clean up tasks older than 1 millis
                        new TaskCleaner.TaskCleanupSpec(
                        Set.of("notificationTestEmail",
                                "telemetrySendApplianceHwInfo",
                                "telemetrySendRawData",
                                "telemetrySendTopology"
                         ),
                                1, telemetryTasksInterval)
                ));
    }

    /**
     * Caps page size at spring.jpa.query.limit, which defaults to 100.
     */
    @Bean
    public PagingUtil pagingFactory(@Value("${spring.jpa.query.limit:100}") int maxPageLimit) {
        return new PagingUtil(maxPageLimit);
    }

    @Bean
    public SortingUtil sortingUtil() {
        return new SortingUtil();
    }

    /**
     * Upgrade jobs use the UpgradeService bean above, plus VcSiteRepo and ManagerService.
     */
    @Bean
    public C4UpgradeJobFactory upgradeJobFactory(JobEngine jobEngine, UpgradeService upgradeService,
                                                               SecurityHolder securityHolder,
                                                               TaskToApiTaskConverter taskToApiTaskConverter,
                                                               VcSiteRepo vcSiteRepo,
                                                               ManagerService managerService) {
        return new C4UpgradeJobFactory(
                                jobEngine, upgradeService, securityHolder, taskToApiTaskConverter,
                                vcSiteRepo, managerService);
    }

    /**
     * Unlike the other job factories here, OS jobs also receive the c4Scheduler.
     */
    @Bean
    public OsJobFactory osJobFactory(JobEngine jobEngine,
                                                   SecurityHolder securityHolder,
                                                   TaskToApiTaskConverter taskToApiTaskConverter,
                                     @Qualifier("c4Scheduler")ScheduledExecutorService scheduler) {
        return new OsJobFactory(jobEngine, securityHolder, taskToApiTaskConverter, scheduler);
    }

    @Bean
    public SshdManager sshdManager() {
        return new SshdManager();
    }

    @Bean
    public NtpManager ntpManager() {
        return new NtpManager();
    }

    @Bean
    public AccountLockoutManager accountLockoutManager(ObjectMapper objectMapper,
                                                       GenericServerExceptionProvider genericServerExceptionProvider) {
        return new AccountLockoutManager(objectMapper, genericServerExceptionProvider);
    }

    /**
     * Declared as CertificateJobFactory but built as C4CertificateJobFactory, which also takes the
     * tunnel registrar, client certificate and peer repository, so injection by the common type
     * gets the cloud variant.
     */
    @Bean
    public CertificateJobFactory certificateJobFactory(JobEngine jobEngine, SecurityHolder securityHolder,
                                                                     TaskToApiTaskConverter taskToApiTaskConverter,
                                                                     TunnelRegistrar tunnelRegistrar,
                                                                     ClientCertificate clientCertificate,
                                                                     PeerRepo peerRepo) {
        return new C4CertificateJobFactory(jobEngine, securityHolder, taskToApiTaskConverter, tunnelRegistrar, clientCertificate, peerRepo);
    }

    @Bean
    public SupportBundleRepo supportBundleRepo(SupportBundleRepository repo) {
        return new SupportBundleRepo(repo);
    }

    @Bean
    public SiteNameValidator siteNameValidator() {
        return new SiteNameValidator();
    }

    @Bean
    public DynamicCorsConfiguration dynamicCorsConfiguration(@Value("${web.cors.allowedOrigins:}") String allowedOrigins) {
        return new DynamicCorsConfiguration(allowedOrigins);
    }

    /**
     * Combines RuntimeConfigBase, AppConfig and the keystore-backed ClientCertificate;
     * tunnelConnector below consumes it.
     */
    @Bean
    public TunnelSettingsProvider tunnelSettingsProvider(RuntimeConfigBase runtimeConfig,
                                                         AppConfig appConfig,
                                                         ClientCertificate clientCertificate) {
        return new TunnelSettingsProvider(runtimeConfig, appConfig, clientCertificate);
    }

    /**
     * Uses healthCheckScheduler rather than c4Scheduler, and takes its TNexusClient instances from
     * the CachedResourceFactory parameterised by RestSettings.
     */
    @Bean
    public TunnelConnector tunnelConnector(
            @Qualifier("healthCheckScheduler") ScheduledExecutorService scheduler,
            RuntimeConfig runtimeConfig,
            CachedResourceFactory<TNexusClient, RestSettings> tunnelFactory,
            TunnelSettingsProvider tunnelSettingsProvider) {
        return new TunnelConnector(scheduler, runtimeConfig, tunnelFactory, tunnelSettingsProvider);
    }

    /**
     * Depends on tunnelConnector, so Spring creates the connector first.
     */
    @Bean
    public TrafficShapingService trafficShapingService(TunnelConnector tunnelConnector,
            RuntimeConfig runtimeConfig) {
        return new TrafficShapingService(tunnelConnector, runtimeConfig);
    }

    @Bean
    public OnPremTokenSerializer onPremTokenSerializer() {
        return new OnPremTokenSerializer();
    }

    @Bean
    public Map<UUID, Integer> vdcIdToVmQuotaCache() {
        return Collections.emptyMap();
    }

    /**
     * Takes the same ObjectMapper and exception provider pair as AccountLockoutManager.
     */
    @Bean
    public NetworkManager networkManager(ObjectMapper objectMapper,
                                         GenericServerExceptionProvider genericServerExceptionProvider) {
        return new NetworkManager(objectMapper, genericServerExceptionProvider);
    }

    /**
     * Merges the CloudTaskResultHelper defaults first and then the H4TaskResultHelper defaults;
     * because putAll overwrites, a key present in both ends up with the H4 type. The three
     * cloud-specific types are added after both.
     */
    @Bean
    public TaskResultHelper taskResultHelper() {
        Map<String, JavaType> mappings = new HashMap<>();
        // Default type mappings
        mappings.putAll(CloudTaskResultHelper.defaultMappings());
        mappings.putAll(H4TaskResultHelper.defaultMappings());

        // Cloud-specific types
        TaskResultHelper.addType(PeerCookie.class, mappings);
        TaskResultHelper.addType(SourceVmDetails.class, mappings);
        TaskResultHelper.addType(VmGCStatus.class, mappings);

        // The mapping is wrapped read-only and the local map is not kept elsewhere, so the
        // helper's mappings cannot change after construction.
        return new TaskResultHelper(Collections.unmodifiableMap(mappings));
    }

    @Bean
    public BackupRepo backupRepo(BackupRepository backupRepository) {
        return new BackupRepo(backupRepository);
    }

    /**
     * Runs on c4Scheduler; download.cookie.timeout defaults to 30, and randomness comes from the
     * RandomUtil bean above.
     */
    @Bean
    public DownloadCookieUtil downloadCookieUtil(@Qualifier("c4Scheduler") ScheduledExecutorService scheduler,
                                                 @Value("${download.cookie.timeout:30}") long timeout,
                                                 RandomUtil randomUtil) {
        return new DownloadCookieUtil(scheduler, timeout, randomUtil);
    }

    @Bean
    public ServerRequestVersionProvider serverRequestVersionProvider() {
        return new ServerRequestVersionProvider();
    }

    /**
     * One mutable map shared by every bean that injects it; ConcurrentHashMap allows concurrent
     * reads and writes without external locking.
     */
    @Bean
    public ConcurrentHashMap<String, String> peerVersions() {
        return new ConcurrentHashMap<>();
    }

    /**
     * The lock timeout defaults to 20000 through resource.lock.timeout.
     */
    @Bean
    public ResourceLockManager resourceLockManager(@Value("${resource.lock.timeout:20000}") long timeout) {
        return new ResourceLockManager(timeout);
    }

    /**
     * Uses taskPollScheduler, the same scheduler JobEngineConfig uses to touch queued jobs and
     * monitor tasks.
     */
    @Bean
    public JobToucher jobToucher(@Qualifier("taskPollScheduler") ScheduledExecutorService scheduler) {
        return new JobToucher(scheduler);
    }
}
