/*
 * Registers the manager's shared infrastructure beans: exception conversion, security and session
 * helpers, task cleanup, upgrade, certificate and OS job factories, appliance OS managers, paging,
 * tunnel connectivity and secrets. Spring wires the beans through method parameters, so a factory
 * here can receive beans built in this class, in sibling classes such as JobEngineConfig and
 * ClientCertConfig, or elsewhere. For example, tunnelSettingsProvider feeds tunnelConnector, which
 * in turn feeds trafficShapingService and networkManager. Several beans take the executor
 * qualified as healthCheckScheduler, so they all share that single executor instance.
 */
package com.vmware.h4.manager.config;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.vmware.h4.api.error.GenericServerExceptionProvider;
import com.vmware.h4.clientauth.config.ApiClientAuthentication;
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
import com.vmware.h4.common.error.converters.SsoConverter;
import com.vmware.h4.common.error.converters.VimExceptionConverter;
import com.vmware.h4.common.job.TaskCleaner;
import com.vmware.h4.common.job.TaskRepo;
import com.vmware.h4.common.jpa.PagingUtil;
import com.vmware.h4.common.jpa.SortingUtil;
import com.vmware.h4.common.onprem.OnPremTokenSerializer;
import com.vmware.h4.common.repo.LwdSettingsRepo;
import com.vmware.h4.common.repo.PeerStateRepo;
import com.vmware.h4.common.security.DynamicCorsConfiguration;
import com.vmware.h4.common.security.H4SecurityHolder;
import com.vmware.h4.common.security.H4SourceIpAuthorizer;
import com.vmware.h4.common.security.SecretKeeper;
import com.vmware.h4.common.system.AppliancePasswordHelper;
import com.vmware.h4.common.task.H4TaskResultHelper;
import com.vmware.h4.common.tunnel.TrafficShapingService;
import com.vmware.h4.common.tunnel.TunnelConnector;
import com.vmware.h4.common.tunnel.TunnelSettingsProvider;
import com.vmware.h4.common.upgrade.UpgradeJobFactory;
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
import com.vmware.h4.manager.replicator.ReplicatorService;
import com.vmware.h4.manager.repo.ReplicatorRepo;
import com.vmware.h4.manager.services.ConfigService;
import com.vmware.h4.manager.services.ReplicatorConnector;
import com.vmware.h4.manager.services.va.ManagerNetworkManager;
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
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * Contains the infrastructure beans of the manager
 */
@Configuration
public class ExtraBeansConfig {

   /**
    * Built once, when this configuration object is constructed. The exceptionConverter bean method
    * returns this field, and apiErrorProvider receives it through that bean. The seven converter
    * groups are passed in the order listed.
    */
   protected final ExceptionConversionService exceptionConverter =
           new ExceptionConversionService(
                   SpringExceptionConverter.SPRING_CONVERTERS,
                   SpringSecurityExceptionConverter.SPRING_SECURITY_CONVERTERS,
                   VimExceptionConverter.VIM_CONVERTERS,
                   JobEngineExceptionConverter.JOBENGINE_CONVERTERS,
                   ClientExceptionConverter.CLIENT_CONVERTERS,
                   JavaLangExceptionConverter.JAVA_LANG_CONVERTERS,
                   SsoConverter.SSO_CONVERTERS);

   /**
    * Plain application configuration holder. tunnelSettingsProvider receives this bean as its
    * AppConfig argument.
    */
   @Bean
   public AppConfig appConfig() {
      return new AppConfig();
   }

   /**
    * The manager's hashing helper. Callers take it by type or by the name secureHashUtil.
    */
   @Bean
   public HashUtil secureHashUtil() {
      return new HashUtil();
   }

   /**
    * Single random helper for the context. downloadCookieUtil takes this same bean as its
    * RandomUtil parameter.
    */
   @Bean
   public RandomUtil randomUtil() {
      return new RandomUtil();
   }

   /**
    * Session store that runs on the healthCheckScheduler executor. Its defaults are 1800000 for
    * session.timeout and 86400000 for session.maxage when those properties are unset.
    */
   @Bean
   public CustomSecurityRepo customSecurityRepo(
           @Qualifier("healthCheckScheduler") ScheduledExecutorService executor,
           @Value("${session.timeout:1800000}") long sessionTimeout,
           @Value("${session.maxage:86400000}") long maxAge) {
      return new CustomSecurityRepo(executor, sessionTimeout, maxAge);
   }

   /**
    * Two PeerStateRepo beans are declared, this one and managerStateRepo. An injection point of
    * this type must therefore name the bean through its parameter name or a qualifier, because
    * plain by-type matching finds two candidates and Spring cannot choose between them.
    */
   @Bean
   public PeerStateRepo replicatorStateRepo() {
      return new PeerStateRepo();
   }

   /**
    * A separate instance from replicatorStateRepo, so manager peer state and replicator peer state
    * are held in different objects.
    */
   @Bean
   public PeerStateRepo managerStateRepo() {
      return new PeerStateRepo();
   }

   @Bean
   public LwdSettingsRepo lwdSettingsRepo() {
      return new LwdSettingsRepo();
   }

   /**
    * Takes the provider from H4ExceptionProvider.instance() instead of constructing a new one.
    * accountLockoutManager and networkManager receive it as their GenericServerExceptionProvider
    * argument.
    */
   @Bean
   public GenericServerExceptionProvider genericServerExceptionProvider() {
      return H4ExceptionProvider.instance();
   }

   /**
    * Combines the exceptionConverter bean with the H4SecurityHolder bean. JobEngineConfig
    * autowires the resulting provider and passes it to TaskToH4ApiTaskConverter.
    */
   @Bean
   public ApiErrorProvider apiErrorProvider(ExceptionConversionService exceptionConverter,
                                            H4SecurityHolder securityHolder) {
      return new ApiErrorProvider(exceptionConverter, securityHolder);
   }

   /**
    * Returns the field built above, so every injection of ExceptionConversionService gets that one
    * object.
    */
   @Bean
   public ExceptionConversionService exceptionConverter() {
      return exceptionConverter;
   }

   /**
    * Wraps the Spring Data SupportBundleRepository. That interface lives under
    * com.vmware.h4.common, which JpaConfig's repository scan covers through ServerCommon.
    */
   @Bean
   public SupportBundleRepo supportBundleRepo(SupportBundleRepository repo){
      return new SupportBundleRepo(repo);
   }

   @Bean
   public AppliancePasswordHelper appliancePasswordHelper() {
      return new AppliancePasswordHelper();
   }

   /**
    * Schedules cleanup on healthCheckScheduler using two specs. The general spec removes tasks
    * older than tasks.maxage, which defaults to 604800000 ms (7 days), and runs every
    * TimeUnit.HOURS.toMillis(1) = 3600000 ms. The "health" spec removes health tasks older than
    * 3600000 ms and runs every 3600000 ms, unless the health properties override these values.
    */
   @Bean
   public TaskCleaner taskCleaner(
           @Qualifier("healthCheckScheduler") ScheduledExecutorService scheduler,
           @Autowired TaskRepo<?, ?> taskRepo,
           @Value("${tasks.maxage:604800000}") long taskAge,
           @Value("${tasks.healthtasks.maxage:3600000}") long healthTaskAge,
           @Value("${tasks.healthtasks.interval:3600000}") long healthTaskInterval
           ) {
      // The cast turns the wildcard TaskRepo<?, ?> into a raw TaskRepo so that it fits
      // TaskCleaner's constructor. This makes the call an unchecked conversion.
      return new TaskCleaner(scheduler,  (TaskRepo)taskRepo,
              Arrays.asList(
                      new TaskCleaner.TaskCleanupSpec(taskAge, TimeUnit.HOURS.toMillis(1)),
                      new TaskCleaner.TaskCleanupSpec("health",
                              healthTaskAge,
                              healthTaskInterval)
              ));
   }

   @Bean
   public UpgradeService upgradeService(GenericServerExceptionProvider apiErrorDeserializer) {
      return new UpgradeService(apiErrorDeserializer);
   }

   /**
    * Uses the JobEngine bean that JobEngineConfig defines.
    */
   @Bean
   public UpgradeJobFactory upgradeJobFactory(JobEngine jobEngine, UpgradeService upgradeService,
                                              SecurityHolder securityHolder,
                                              TaskToApiTaskConverter taskToApiTaskConverter) {
      return new UpgradeJobFactory(jobEngine, upgradeService, securityHolder, taskToApiTaskConverter);
   }

   /**
    * Unlike the upgrade and certificate job factories, the OS job factory also receives the
    * healthCheckScheduler executor.
    */
   @Bean
   public OsJobFactory osJobFactory(JobEngine jobEngine, SecurityHolder securityHolder,
                                    TaskToApiTaskConverter taskToApiTaskConverter,
                                    @Qualifier("healthCheckScheduler")
                            ScheduledExecutorService scheduler) {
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
   public AccountLockoutManager accountLockoutManager(
           ObjectMapper objectMapper,
           GenericServerExceptionProvider genericServerExceptionProvider) {
      return new AccountLockoutManager(objectMapper, genericServerExceptionProvider);
   }

   /**
    * Caps JPA page size at spring.jpa.query.limit, or 100 when unset. The bean is registered under
    * the method name pagingFactory, not pagingUtil.
    */
   @Bean
   public PagingUtil pagingFactory(@Value("${spring.jpa.query.limit:100}") int maxPageLimit) {
      return new PagingUtil(maxPageLimit);
   }

   @Bean
   public SortingUtil sortingUtil() {
      return new SortingUtil();
   }

   @Bean
   public CertificateJobFactory certificateJobFactory(JobEngine jobEngine, SecurityHolder securityHolder,
                                                   TaskToApiTaskConverter taskToApiTaskConverter) {
      return new CertificateJobFactory(jobEngine, securityHolder, taskToApiTaskConverter);
   }

   /**
    * The same H4SecurityHolder instance is injected into apiErrorProvider.
    */
   @Bean
   public H4SecurityHolder securityHolder() {
      return new H4SecurityHolder();
   }

   @Bean
   public SiteNameValidator siteNameValidator() { return new SiteNameValidator(); }

   /**
    * The trailing colon in the placeholder supplies an empty default, so startup does not fail
    * when web.cors.allowedOrigins is missing.
    */
   @Bean
   public DynamicCorsConfiguration dynamicCorsConfiguration(
           @Value("${web.cors.allowedOrigins:}") String allowedOrigins) {

      return new DynamicCorsConfiguration(allowedOrigins);
   }

   @Bean
   public OnPremTokenSerializer onPremTokenSerializer() {
      return new OnPremTokenSerializer();
   }

   @Bean
   public ApiClientAuthentication apiClientAuthentication() {
      return new ApiClientAuthentication();
   }

   @Bean
   public SourceIpAuthorizer sourceIpAuthorizer(RuntimeConfig runtimeConfig) {
      return new H4SourceIpAuthorizer(runtimeConfig);
   }

   /**
    * Returns the manager-specific ManagerNetworkManager. The order of the methods in this class
    * does not matter: Spring builds tunnelConnector, configService, the replicator beans and the
    * other arguments first because they are parameters here.
    */
   @Bean
   public NetworkManager networkManager(
           ObjectMapper objectMapper, GenericServerExceptionProvider genericServerExceptionProvider,
           RuntimeConfig runtimeConfig, ConfigService configService,
           TunnelConnector tunnelConnector,
           ReplicatorService replicatorService,
           ReplicatorConnector replicatorConnector,
           ReplicatorRepo replicatorRepo) {
      return new ManagerNetworkManager(objectMapper, genericServerExceptionProvider,
              runtimeConfig, configService, tunnelConnector, replicatorService, replicatorConnector,
              replicatorRepo);
   }

   /**
    * Takes the helper from H4TaskResultHelper.defaultInstance() instead of constructing one.
    */
   @Bean
   public TaskResultHelper taskResultHelper() {
      return H4TaskResultHelper.defaultInstance();
   }

   /**
    * Wraps the Spring Data BackupRepository, which lies under com.vmware.h4.common and is
    * therefore found by JpaConfig's scan through ServerCommon.
    */
   @Bean
   public BackupRepo backupRepo(BackupRepository backupRepository) {
      return new BackupRepo(backupRepository);
   }

   /**
    * Runs on healthCheckScheduler and reuses the randomUtil bean. Its timeout is
    * download.cookie.timeout, or 30 when unset.
    */
   @Bean
   public DownloadCookieUtil downloadCookieUtil(
                               @Qualifier("healthCheckScheduler") ScheduledExecutorService scheduler,
                               @Value("${download.cookie.timeout:30}") long timeout,
                               RandomUtil randomUtil) {
      return new DownloadCookieUtil(scheduler, timeout, randomUtil);
   }

   @Bean
   public ServerRequestVersionProvider serverRequestVersionProvider() {
      return new ServerRequestVersionProvider();
   }

   /**
    * Asks for RuntimeConfigBase rather than RuntimeConfig, together with the clientCertificate
    * bean that ClientCertConfig builds from the keystore properties.
    */
   @Bean
   public TunnelSettingsProvider tunnelSettingsProvider(
                                    RuntimeConfigBase runtimeConfig, AppConfig appConfig,
                                    ClientCertificate clientCertificate) {
      return new TunnelSettingsProvider(runtimeConfig, appConfig, clientCertificate);
   }

   /**
    * Spring matches the CachedResourceFactory parameter on its full generic type. Only a bean
    * declared as CachedResourceFactory<TNexusClient, RestSettings> satisfies it.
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
    * Shares the single tunnelConnector bean with networkManager instead of opening its own
    * connector.
    */
   @Bean
   public TrafficShapingService trafficShapingService(TunnelConnector tunnelConnector,
                                                      RuntimeConfig runtimeConfig) {
      return new TrafficShapingService(tunnelConnector, runtimeConfig);
   }

   /**
    * Exposes one mutable map from replicator UUID to a String value. Every bean that injects it
    * sees the same entries, and the concurrent map lets several threads update it without external
    * locking.
    */
   @Bean
   public ConcurrentHashMap<UUID, String> replicatorVersions() {
      return new ConcurrentHashMap<>();
   }

   /**
    * Neither secret.salt nor secret.key has a default. If either property is missing, the
    * placeholder cannot be resolved and the context fails to start.
    */
   @Bean
   public SecretKeeper secretKeeper(@Value("${secret.salt}") String salt,
                                    @Value("${secret.key}") String key) {
      return new SecretKeeper(salt, key);
   }

   /**
    * Lock timeout comes from resource.lock.timeout, or 20000 when unset.
    */
   @Bean
   public ResourceLockManager resourceLockManager(@Value("${resource.lock.timeout:20000}") long timeout) {
      return new ResourceLockManager(timeout);
   }

}
