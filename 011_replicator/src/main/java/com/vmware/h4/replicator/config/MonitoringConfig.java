/*
 * Builds the vCenter property collector refreshers for tasks, hosts, datastores, managed entities,
 * VMs and the runtime hosts of VMs, plus the monitors built on them. All six refreshers receive
 * the same page size, and the VM refresher also gets the VirtualDiskHelper bean. The two VIM
 * monitors get the same thread configurers as the job engine. The HBR task monitor runs on the
 * "hbrPollScheduler" executor and gets a timeout and a poll interval, each replaced by the
 * HbrTaskPoller default when its property is not positive.
 */
package com.vmware.h4.replicator.config;

import com.vmware.h4.replicator.monitoring.hbr.HbrTaskMonitor;
import com.vmware.h4.replicator.monitoring.vc.datastore.DatastoreRefresher;
import com.vmware.h4.replicator.monitoring.vc.datastore.VimPCDatastoreRefresher;
import com.vmware.h4.replicator.monitoring.vc.host.HostRefresher;
import com.vmware.h4.replicator.monitoring.vc.host.VimHostMonitor;
import com.vmware.h4.replicator.monitoring.vc.host.VimPCHostRefresher;
import com.vmware.h4.replicator.monitoring.vc.managedentity.ManagedEntityRefresher;
import com.vmware.h4.replicator.monitoring.vc.managedentity.VimPCManagedEntityRefresher;
import com.vmware.h4.replicator.monitoring.vc.sourcehost.VimPCVmRuntimeHostRefresher;
import com.vmware.h4.replicator.monitoring.vc.sourcehost.VmRuntimeHostRefresher;
import com.vmware.h4.replicator.monitoring.vc.task.TaskRefresher;
import com.vmware.h4.replicator.monitoring.vc.task.VimPCTaskRefresher;
import com.vmware.h4.replicator.monitoring.vc.task.VimTaskMonitor;
import com.vmware.h4.replicator.monitoring.vc.vm.VimPCVmRefresher;
import com.vmware.h4.replicator.monitoring.vc.vm.VmRefresher;
import com.vmware.h4.replicator.util.HbrTaskFinder;
import com.vmware.h4.replicator.util.HbrTaskPoller;
import com.vmware.h4.replicator.util.VirtualDiskHelper;

import java.util.concurrent.ScheduledExecutorService;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * The VC and HBR monitors that jobs and services register with, and the property collector
 * refreshers they poll through. pc.page.size bounds the references asked for in one call.
 */
@Configuration
public class MonitoringConfig {

   /**
    * This value is injected before any bean method of this class runs, so each refresher is built
    * with the configured value. One property change affects all six refreshers at once.
    */
   @Value("${pc.page.size:100}")
   protected int pageSize;

   @Bean
   public TaskRefresher taskRefresher() {
      // Tasks are fetched in pages of pageSize references: with the default of 100, 250 tracked
      // tasks take three calls.
      return new VimPCTaskRefresher(pageSize);
   }

   @Bean
   public HostRefresher hostRefresher() {
      return new VimPCHostRefresher(pageSize);
   }

   @Bean
   public DatastoreRefresher datastoreRefresher() {
      return new VimPCDatastoreRefresher(pageSize);
   }

   @Bean
   public ManagedEntityRefresher managedEntityRefresher() {
      return new VimPCManagedEntityRefresher(pageSize);
   }

   @Bean
   public VmRefresher vmRefresher(VirtualDiskHelper virtualDiskHelper) {
      // This is the only refresher that needs another bean. Spring resolves VirtualDiskHelper as a
      // method parameter.
      return new VimPCVmRefresher(pageSize, virtualDiskHelper);
   }

   @Bean
   public VmRuntimeHostRefresher vmRuntimeHostRefresher() {
      return new VimPCVmRuntimeHostRefresher(pageSize);
   }

   @Bean
   public VimTaskMonitor vimTaskMonitor() {
      // Uses the same configurers as the job engine, so threads created here are set up the same
      // way as job threads.
      return new VimTaskMonitor(ThreadConfig.THREAD_CONFIGURERS);
   }

   @Bean
   public VimHostMonitor vimHostMonitor() {
      // Gets a separate monitor instance with the same configurers as vimTaskMonitor.
      return new VimHostMonitor(ThreadConfig.THREAD_CONFIGURERS);
   }

   /**
    * Polls on the hbrPollScheduler. Unset (-1) settings fall back to HbrTaskPoller's defaults.
    */
   @Bean
   public HbrTaskMonitor hbrTaskMonitor(@Qualifier("hbrPollScheduler") ScheduledExecutorService scheduler,
         @Value("${hbr.task.progress.timeout:-1}") long taskTimeout,
         @Value("${hbr.task.poll.interval:-1}") long pollInterval,
         HbrTaskFinder finder) {
      // Any value of 0 or below falls back to the default, not only the -1 default. For example,
      // hbr.task.poll.interval=0 yields DEFAULT_POLL_INTERVAL, while 5000 is passed through as is.
      return new HbrTaskMonitor(scheduler,
            taskTimeout > 0 ? taskTimeout : HbrTaskPoller.DEFAULT_TASK_TIMEOUT,
            pollInterval > 0 ? pollInterval : HbrTaskPoller.DEFAULT_POLL_INTERVAL,
            finder);
   }
}
