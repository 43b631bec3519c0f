/*
 * Wires most of the replicator's shared infrastructure beans and imports SecurityConfig so both
 * load together. Several beans depend on each other here. The exception conversion service feeds
 * the API error provider. The profile-selected GenericServerExceptionProvider feeds the upgrade
 * service and the account lockout and network managers. The two onprem tunnel beans chain
 * together. The security repo, task cleaner, tunnel connector, OS job factory and download cookie
 * util all share the healthCheckScheduler, while the job toucher uses taskMonitorPollScheduler;
 * both executors are defined outside this class.
 */
package com.vmware.h4.replicator.config;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.vmware.h4.api.error.GenericServerExceptionProvider;
import com.vmware.h4.cloud.client.CloudExceptionProvider;
import com.vmware.h4.common.H4ExceptionProvider;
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
import com.vmware.h4.common.error.converters.VimExceptionConverter;
import com.vmware.h4.common.job.JobToucher;
import com.vmware.h4.common.job.TaskCleaner;
import com.vmware.h4.common.job.TaskRepo;
import com.vmware.h4.common.jpa.PagingUtil;
import com.vmware.h4.common.jpa.SortingUtil;
import com.vmware.h4.common.onprem.OnPremTokenSerializer;
import com.vmware.h4.common.repo.LwdSettingsRepo;
import com.vmware.h4.common.repo.PeerStateRepo;
import com.vmware.h4.common.security.DynamicCorsConfiguration;
import com.vmware.h4.common.security.H4SourceIpAuthorizer;
import com.vmware.h4.common.security.SecretKeeper;
import com.vmware.h4.common.system.AppliancePasswordHelper;
import com.vmware.h4.common.task.H4TaskResultHelper;
import com.vmware.h4.common.tunnel.TunnelConnector;
import com.vmware.h4.common.tunnel.TunnelSettingsProvider;
import com.vmware.h4.common.upgrade.UpgradeJobFactory;
import com.vmware.h4.common.upgrade.UpgradeService;
import com.vmware.h4.common.util.DownloadCookieUtil;
import com.vmware.h4.common.va.certificate.CertificateJobFactory;
import com.vmware.h4.common.va.os.AccountLockoutManager;
import com.vmware.h4.common.va.os.NtpManager;
import com.vmware.h4.common.va.os.OsJobFactory;
import com.vmware.h4.common.va.os.SshdManager;
import com.vmware.h4.jobengine.JobEngine;
import com.vmware.h4.replicator.converters.AutonomousEdgeExceptionConverter;
import com.vmware.h4.replicator.converters.HbrExceptionConverter;
import com.vmware.h4.replicator.host.TrustedHostsRepo;
import com.vmware.h4.replicator.util.ReplicatorSecurityHolder;
import com.vmware.resource.CachedResourceFactory;
import com.vmware.rest.client.RestSettings;
import com.vmware.spring.config.AppConfig;
import com.vmware.spring.security.RandomUtil;
import com.vmware.spring.security.SecurityHolder;
import com.vmware.spring.security.SourceIpAuthorizer;
import com.vmware.spring.security.session.CustomSecurityRepo;
import com.vmware.task.rest.client.TaskResultHelper;
import com.vmware.task.rest.converter.TaskToApiTaskConverter;
import com.vmware.tnexus.client.TNexusClient;
import com.vmware.util.ClientCertificate;
import com.vmware.util.HashUtil;
import com.vmware.va.net.NetworkManager;

import java.util.Arrays;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;
import org.springframework.context.annotation.Profile;

@Configuration
@Import(SecurityConfig.class)
public class ExtraBeansConfig {

   /**
    * Built once per configuration instance and published unchanged by the exceptionConverter()
    * bean. Every consumer, including apiErrorProvider, therefore shares this single converter set,
    * made of eight converter groups passed in this order.
    */
   protected final ExceptionConversionService exceptionConverter = new ExceptionConversionService(
           SpringExceptionConverter.SPRING_CONVERTERS,
           SpringSecurityExceptionConverter.SPRING_SECURITY_CONVERTERS,
           HbrExceptionConverter.HBR_CONVERTERS,
           VimExceptionConverter.VIM_CONVERTERS,
           JobEngineExceptionConverter.JOBENGINE_CONVERTERS,
           ClientExceptionConverter.CLIENT_CONVERTERS,
           JavaLangExceptionConverter.JAVA_LANG_CONVERTERS,
           AutonomousEdgeExceptionConverter.AUTONOMOUS_EDGE_CONVERTERS
   );

   @Value("${api.error.stacktrace:false}")
   private boolean showStacktrace;

   @Bean
   public AppConfig appConfig() {
      return new AppConfig();
   }

   /**
    * The one HashUtil of the service; RuntimeConfig, ManagerRepo and others ask for it by this name.
    */
   @Bean
   public HashUtil secureHashUtil() {
      // Built exactly like insecureHashUtil, so the two beans differ only by name. Every HashUtil
      // injection point needs a @Qualifier, as ReplicatorBackupService uses for "secureHashUtil",
      // or Spring finds two candidates.
      return new HashUtil();
   }

   /**
    * The HashUtil for the SHA-1 thumbprints HBR and hosts still exchange (NfcHostManagerService).
    */
   @Bean
   public HashUtil insecureHashUtil() {
      // Same construction as secureHashUtil; only the bean name tells them apart.
      return new HashUtil();
   }

   @Bean
   public RandomUtil randomUtil() {
      return new RandomUtil();
   }

   @Bean
   public CustomSecurityRepo customSecurityRepo(@Qualifier("healthCheckScheduler") ScheduledExecutorService executor,
         @Value("${session.timeout:1800000}") long sessionTimeout,
         @Value("${session.maxage:86400000}") long maxAge) {
      // Defaults are a 1800000 ms (30 min) session timeout and an 86400000 ms (24 h) maximum age.
      // The repo runs on the healthCheckScheduler shared with several other beans here.
      return new CustomSecurityRepo(executor, sessionTimeout, maxAge);
   }

   @Bean
   public PeerStateRepo peerStateRepo() {
      return new PeerStateRepo();
   }

   @Bean
   public LwdSettingsRepo lwdSettingsRepo() {
      return new LwdSettingsRepo();
   }

   @Bean
   @Profile("!onprem")
   public GenericServerExceptionProvider genericServerExceptionProvider() {
      // This bean and cloudGenericServerExceptionProvider have opposite profiles, so exactly one
      // GenericServerExceptionProvider exists in any context. The H4 provider is used outside
      // onprem and the cloud provider under onprem. Beans that inject the type take whichever one
      // is active.
      return H4ExceptionProvider.instance();
   }

   @Bean
   @Profile("onprem")
   public GenericServerExceptionProvider cloudGenericServerExceptionProvider() {
      return CloudExceptionProvider.instance();
   }

   @Bean
   public ApiErrorProvider apiErrorProvider(ExceptionConversionService exceptionConverter, ReplicatorSecurityHolder securityHolder) {
      // The converter argument resolves to the shared field above, and the security holder
      // resolves to the securityHolder() bean below.
      return new ApiErrorProvider(exceptionConverter, securityHolder);
   }

   @Bean
   public ExceptionConversionService exceptionConverter() {
      return exceptionConverter;
   }

   @Bean
   public TrustedHostsRepo trustedHostsRepo() {
      return new TrustedHostsRepo();
   }

   @Bean
   public SupportBundleRepo supportBundleRepo(SupportBundleRepository repo){
      return new SupportBundleRepo(repo);
   }

   @Bean
   public AppliancePasswordHelper appliancePasswordHelper() {
      return new AppliancePasswordHelper();
   }

   @Bean
   public TaskCleaner taskCleaner(@Qualifier("healthCheckScheduler") ScheduledExecutorService scheduler,
         @Autowired TaskRepo<?,?> taskRepo,
         @Value("${tasks.maxage:604800000}") long taskAge,
         @Value("${tasks.healthtasks.maxage:3600000}") long healthTaskAge,
         @Value("${tasks.healthtasks.interval:3600000}") long healthTaskInterval) {
      // Two cleanup specs are built. General tasks expire after 604800000 ms (7 days), checked
      // every TimeUnit.HOURS.toMillis(1) = 3600000 ms, and that interval is fixed, not a property.
      // Tasks matched by "health" default to a 3600000 ms (1 h) age and a 1 h interval, and both
      // can be overridden.
      return new TaskCleaner(scheduler, taskRepo, Arrays.asList(
            new TaskCleaner.TaskCleanupSpec(taskAge, TimeUnit.HOURS.toMillis(1)),
            new TaskCleaner.TaskCleanupSpec("health", healthTaskAge, healthTaskInterval)));
   }

   @Bean
   public SecretKeeper secretKeeper(@Value("${secret.salt}") String salt, @Value("${secret.key}") String key) {
      // Salt and key have no defaults, so startup fails without them. The backup scheduler
      // receives this keeper.
      return new SecretKeeper(salt, key);
   }

   @Bean
   @Profile("onprem")
   public TunnelSettingsProvider tunnelSettingsProvider(RuntimeConfigBase runtimeConfig,
         AppConfig appConfig,
         ClientCertificate clientCertificate) {
      // Exists only under onprem. It uses the ClientCertificate from ClientCertConfig and the
      // AppConfig bean above.
      return new TunnelSettingsProvider(runtimeConfig, appConfig, clientCertificate);
   }

   @Bean
   @Profile("onprem")
   public TunnelConnector tunnelConnector(@Qualifier("healthCheckScheduler") ScheduledExecutorService scheduler,
         RuntimeConfig runtimeConfig,
         CachedResourceFactory<TNexusClient, RestSettings> tunnelFactory,
         TunnelSettingsProvider tunnelSettingsProvider) {
      // Also onprem-only and depends on tunnelSettingsProvider, so the two tunnel beans are
      // present or absent together.
      return new TunnelConnector(scheduler, runtimeConfig, tunnelFactory, tunnelSettingsProvider);
   }

   @Bean
   public UpgradeService upgradeService(GenericServerExceptionProvider apiErrorDeserializer) {
      // Receives whichever GenericServerExceptionProvider the active profile created.
      return new UpgradeService(apiErrorDeserializer);
   }

   @Bean
   public UpgradeJobFactory upgradeJobFactory(JobEngine jobEngine, UpgradeService upgradeService, SecurityHolder securityHolder,
                                              TaskToApiTaskConverter taskToApiTaskConverter) {
      return new UpgradeJobFactory(jobEngine, upgradeService, securityHolder, taskToApiTaskConverter);
   }

   @Bean
   public PagingUtil pagingFactory(@Value("${spring.jpa.query.limit:100}") int maxPageLimit) {
      // A default limit of 100 is used when spring.jpa.query.limit is unset.
      return new PagingUtil(maxPageLimit);
   }

   @Bean
   public SortingUtil sortingUtil() {
      return new SortingUtil();
   }

   @Bean
   public OsJobFactory osJobFactory(JobEngine jobEngine, SecurityHolder securityHolder,
                                    TaskToApiTaskConverter taskToApiTaskConverter,
                                    @Qualifier("healthCheckScheduler") ScheduledExecutorService scheduler) {
      return new OsJobFactory(jobEngine, securityHolder, taskToApiTaskConverter, scheduler);
   }

   @Bean
   public SshdManager sshdManager() { return new SshdManager(); }

   @Bean
   public NtpManager ntpManager() { return new NtpManager(); }

   @Bean
   public AccountLockoutManager accountLockoutManager(ObjectMapper objectMapper, GenericServerExceptionProvider genericServerExceptionProvider) {
      return new AccountLockoutManager(objectMapper, genericServerExceptionProvider);
   }

   @Bean
   public CertificateJobFactory certificateJobFactory(JobEngine jobEngine, SecurityHolder securityHolder,
                                                      TaskToApiTaskConverter taskToApiTaskConverter) {
      return new CertificateJobFactory(jobEngine, securityHolder, taskToApiTaskConverter);
   }

   @Bean
   public ReplicatorSecurityHolder securityHolder() {
      return new ReplicatorSecurityHolder();
   }

   @Bean
   public DynamicCorsConfiguration dynamicCorsConfiguration(@Value("${web.cors.allowedOrigins:}") String allowedOrigins) {
      return new DynamicCorsConfiguration(allowedOrigins);
   }

   @Bean
   @Profile("onprem")
   public OnPremTokenSerializer tokenSerializer() {
      return new OnPremTokenSerializer();
   }

   @Bean
   public SourceIpAuthorizer sourceIpAuthorizer(RuntimeConfig runtimeConfig) {
      // Published as the SourceIpAuthorizer interface, backed by H4SourceIpAuthorizer reading from
      // RuntimeConfig.
      return new H4SourceIpAuthorizer(runtimeConfig);
   }

   @Bean
   public NetworkManager networkManager(ObjectMapper objectMapper,
                                        GenericServerExceptionProvider genericServerExceptionProvider) {
      return new NetworkManager(objectMapper, genericServerExceptionProvider);
   }

   @Bean
   public TaskResultHelper taskResultHelper() {
      // Returns the shared default instance instead of constructing a new helper.
      return H4TaskResultHelper.defaultInstance();
   }

   @Bean
   public BackupRepo backupRepo(BackupRepository backupRepository) {
      return new BackupRepo(backupRepository);
   }

   @Bean
   public DownloadCookieUtil downloadCookieUtil(@Qualifier("healthCheckScheduler") ScheduledExecutorService scheduler,
         @Value("${download.cookie.timeout:30}") long timeout, RandomUtil randomUtil) {
      // The timeout defaults to 30 when download.cookie.timeout is unset, and the util shares the
      // healthCheckScheduler.
      return new DownloadCookieUtil(scheduler, timeout, randomUtil);
   }

   @Bean
   public JobToucher jobToucher(@Qualifier("taskMonitorPollScheduler") ScheduledExecutorService scheduler) {
      // Uses taskMonitorPollScheduler, the one bean here not scheduled on healthCheckScheduler.
      return new JobToucher(scheduler);
   }

   @Bean
   public ServerRequestVersionProvider serverRequestVersionProvider() {
      return new ServerRequestVersionProvider();
   }
}
