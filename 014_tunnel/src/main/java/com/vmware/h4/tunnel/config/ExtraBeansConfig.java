/*
 * Registers the tunnel service's shared helper beans: security and session support, job factories
 * for upgrade, OS and certificate work, error mapping, task cleanup, paging, CORS, repository
 * wrappers and download cookies. Most beans are built with no arguments or with property values
 * whose defaults sit in the @Value expressions. Error handling forms a chain: exceptionConverter
 * feeds apiErrorProvider, which JobEngineConfig wraps in the TaskToApiTaskConverter given to the
 * job factories here. Several beans share the executor qualified "scheduler".
 */
package com.vmware.h4.tunnel.config;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.vmware.h4.api.error.GenericServerExceptionProvider;
import com.vmware.h4.clientauth.config.ApiClientAuthentication;
import com.vmware.h4.common.H4ExceptionProvider;
import com.vmware.h4.common.api.ServerRequestVersionProvider;
import com.vmware.h4.common.backup.BackupRepo;
import com.vmware.h4.common.backup.jpa.BackupRepository;
import com.vmware.h4.common.diagnostics.SupportBundleRepo;
import com.vmware.h4.common.diagnostics.jpa.SupportBundleRepository;
import com.vmware.h4.common.error.ApiErrorProvider;
import com.vmware.h4.common.error.ExceptionConversionService;
import com.vmware.h4.common.error.converters.ClientExceptionConverter;
import com.vmware.h4.common.error.converters.JavaLangExceptionConverter;
import com.vmware.h4.common.error.converters.JobEngineExceptionConverter;
import com.vmware.h4.common.error.converters.SpringExceptionConverter;
import com.vmware.h4.common.error.converters.SpringSecurityExceptionConverter;
import com.vmware.h4.common.job.TaskCleaner;
import com.vmware.h4.common.job.TaskRepo;
import com.vmware.h4.common.jpa.PagingUtil;
import com.vmware.h4.common.jpa.SortingUtil;
import com.vmware.h4.common.security.DynamicCorsConfiguration;
import com.vmware.h4.common.security.H4SecurityHolder;
import com.vmware.h4.common.security.H4SourceIpAuthorizer;
import com.vmware.h4.common.system.AppliancePasswordHelper;
import com.vmware.h4.common.task.H4TaskResultHelper;
import com.vmware.h4.common.upgrade.UpgradeJobFactory;
import com.vmware.h4.common.upgrade.UpgradeService;
import com.vmware.h4.common.util.CertificateRetriever;
import com.vmware.h4.common.util.DownloadCookieUtil;
import com.vmware.h4.common.va.certificate.CertificateJobFactory;
import com.vmware.h4.common.va.os.AccountLockoutManager;
import com.vmware.h4.common.va.os.NtpManager;
import com.vmware.h4.common.va.os.OsJobFactory;
import com.vmware.h4.common.va.os.SshdManager;
import com.vmware.h4.jobengine.JobEngine;
import com.vmware.spring.config.AppConfig;
import com.vmware.spring.security.RandomUtil;
import com.vmware.spring.security.SecurityHolder;
import com.vmware.spring.security.SourceIpAuthorizer;
import com.vmware.spring.security.session.CustomSecurityRepo;
import com.vmware.task.rest.client.TaskResultHelper;
import com.vmware.task.rest.converter.TaskToApiTaskConverter;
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

@Configuration
public class ExtraBeansConfig {

   @Bean
   public AppConfig appConfig() {
      return new AppConfig();
   }

   /**
    * The one HashUtil of the service; backup and support bundle jobs ask for it by this name.
    */
   @Bean
   public HashUtil secureHashUtil() {
      // Spring names the bean after this method, so renaming the method breaks the
      // @Qualifier("secureHashUtil") lookup in TunnelBackupService's constructor.
      return new HashUtil();
   }

   @Bean
   public AppliancePasswordHelper appliancePasswordHelper() {
      return new AppliancePasswordHelper();
   }

   /**
    * One RandomUtil instance is injected into both TunnelBackupService and downloadCookieUtil
    * below.
    */
   @Bean
   public RandomUtil randomUtil() {
      return new RandomUtil();
   }

   /**
    * With the properties unset, the session timeout is 1800000 ms (30 minutes) and the maximum age
    * is 86400000 ms (24 hours). Both values are passed to CustomSecurityRepo as plain longs,
    * together with the scheduler executor.
    */
   @Bean
   public CustomSecurityRepo customSecurityRepo(@Qualifier("scheduler") ScheduledExecutorService executor,
                                                @Value("${session.timeout:1800000}") long sessionTimeout,
                                                @Value("${session.maxage:86400000}") long maxAge) {
      return new CustomSecurityRepo(executor, sessionTimeout, maxAge);
   }

   @Bean
   public UpgradeService upgradeService(GenericServerExceptionProvider apiErrorDeserializer) {
      return new UpgradeService(apiErrorDeserializer);
   }

   /**
    * upgradeJobFactory, osJobFactory and certificateJobFactory each receive a JobEngine, a
    * SecurityHolder and a TaskToApiTaskConverter. Of the three, only osJobFactory also takes the
    * scheduler executor.
    */
   @Bean
   public UpgradeJobFactory upgradeJobFactory(final JobEngine jobEngine,
                                              final UpgradeService upgradeService,
                                              final SecurityHolder securityHolder,
                                              final TaskToApiTaskConverter taskToApiTaskConverter) {
      return new UpgradeJobFactory(jobEngine, upgradeService, securityHolder, taskToApiTaskConverter);
   }

   @Bean
   public OsJobFactory osJobFactory(final JobEngine jobEngine,
                                                   final SecurityHolder securityHolder,
                                                   final TaskToApiTaskConverter taskToApiTaskConverter,
                                                   @Qualifier("scheduler") final ScheduledExecutorService scheduler) {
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
   public AccountLockoutManager accountLockoutManager(final ObjectMapper objectMapper, GenericServerExceptionProvider genericServerExceptionProvider) {
      return new AccountLockoutManager(objectMapper, genericServerExceptionProvider);
   }

   @Bean
   public CertificateJobFactory certificateJobFactory(final JobEngine jobEngine,
                                                      final SecurityHolder securityHolder,
                                                      final TaskToApiTaskConverter taskToApiTaskConverter) {
      return new CertificateJobFactory(jobEngine, securityHolder, taskToApiTaskConverter);
   }

   /**
    * Registers the object returned by the static H4ExceptionProvider.instance() rather than
    * constructing a new provider, so the bean is whatever that method hands out.
    */
   @Bean
   public GenericServerExceptionProvider genericServerExceptionProvider() {
      return H4ExceptionProvider.instance();
   }

   /**
    * Combines the exception converter with the H4SecurityHolder. JobEngineConfig's
    * taskToApiTaskConverter takes this provider, which is how the converter chain reaches API
    * tasks.
    */
   @Bean
   public ApiErrorProvider apiErrorProvider(final ExceptionConversionService exceptionConverter,
                                            final H4SecurityHolder securityHolder) {
      return new ApiErrorProvider(exceptionConverter, securityHolder);
   }

   @Bean
   public H4SecurityHolder securityHolder() {
      return new H4SecurityHolder();
   }

   @Bean
   public ExceptionConversionService exceptionConverter() {
      // Gathers the converter lists of five exception groups (Spring, Spring Security, job engine,
      // client and java.lang) into the one service that apiErrorProvider uses.
      return new ExceptionConversionService(
            SpringExceptionConverter.SPRING_CONVERTERS,
            SpringSecurityExceptionConverter.SPRING_SECURITY_CONVERTERS,
            JobEngineExceptionConverter.JOBENGINE_CONVERTERS,
            ClientExceptionConverter.CLIENT_CONVERTERS,
            JavaLangExceptionConverter.JAVA_LANG_CONVERTERS);
   }

   /**
    * Builds two cleanup specs. The first gets tasks.maxage, 604800000 ms (7 days) by default, and
    * TimeUnit.HOURS.toMillis(1) = 3600000. The second is keyed by "health" and gets an age and an
    * interval that both default to 3600000 ms (1 hour).
    */
   @Bean
   public TaskCleaner taskCleaner(@Qualifier("scheduler") final ScheduledExecutorService scheduler,
                                  @Autowired final TaskRepo<?, ?> taskRepo,
                                  @Value("${tasks.maxage:604800000}") final long taskAge,
                                  @Value("${tasks.healthtasks.maxage:3600000}") final long healthTaskAge,
                                  @Value("${tasks.healthtasks.interval:3600000}") final long healthTaskInterval) {
      return new TaskCleaner(scheduler, taskRepo, Arrays.asList(
            new TaskCleaner.TaskCleanupSpec(taskAge, TimeUnit.HOURS.toMillis(1)),
            new TaskCleaner.TaskCleanupSpec("health", healthTaskAge, healthTaskInterval)
      ));
   }

   @Bean
   public CertificateRetriever certRetriever() {
      return new CertificateRetriever();
   }

   /**
    * Hands PagingUtil the spring.jpa.query.limit value, which is 100 when unset. The bean is
    * registered under the method name pagingFactory, not the type name.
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
    * The allowed origins arrive as one unparsed string and are passed to DynamicCorsConfiguration
    * unchanged.
    */
   @Bean
   public DynamicCorsConfiguration dynamicCorsConfiguration(@Value("${web.cors.allowedOrigins:}") String allowedOrigins) {
      return new DynamicCorsConfiguration(allowedOrigins);
   }

   /**
    * supportBundleRepo and backupRepo wrap Spring Data repositories from com.vmware.h4.common
    * subpackages, which JpaConfig's scan over ServerCommon's package picks up.
    */
   @Bean
   public SupportBundleRepo supportBundleRepo(SupportBundleRepository repo) {
      return new SupportBundleRepo(repo);
   }

   @Bean
   public ApiClientAuthentication apiClientAuthentication() {
      return new ApiClientAuthentication();
   }

   /**
    * The return type is SourceIpAuthorizer, so injection points see only that type, while the
    * object built is an H4SourceIpAuthorizer given RuntimeConfig.
    */
   @Bean
   public SourceIpAuthorizer sourceIpAuthorizer(final RuntimeConfig runtimeConfig) {
      return new H4SourceIpAuthorizer(runtimeConfig);
   }

   @Bean
   public NetworkManager networkManager(ObjectMapper objectMapper,
                                        GenericServerExceptionProvider genericServerExceptionProvider) {
      return new NetworkManager(objectMapper, genericServerExceptionProvider);
   }

   @Bean
   public TaskResultHelper taskResultHelper() {
      return H4TaskResultHelper.defaultInstance();
   }

   @Bean
   public BackupRepo backupRepo(final BackupRepository backupRepository) {
      return new BackupRepo(backupRepository);
   }

   /**
    * Shares the scheduler executor and the RandomUtil bean with other beans.
    * download.cookie.timeout is passed as a plain long and is 30 when unset.
    */
   @Bean
   public DownloadCookieUtil downloadCookieUtil(@Qualifier("scheduler") final ScheduledExecutorService scheduler,
                                                @Value("${download.cookie.timeout:30}") final long timeout,
                                                final RandomUtil randomUtil) {
      return new DownloadCookieUtil(scheduler, timeout, randomUtil);
   }

   @Bean
   public ServerRequestVersionProvider serverRequestVersionProvider() {
      return new ServerRequestVersionProvider();
   }
}
