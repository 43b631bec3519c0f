/*
 * Registers one prototype-scoped factory method per DM job type, each building the job from the
 * arguments its caller supplies. Every request therefore yields a fresh instance with its own
 * per-run fields, while Spring still applies the job's @Autowired fields and @PostConstruct hook
 * to it.
 */
package com.vmware.h4.manager.h4dm.config;

import com.vmware.h4.manager.api.h4dm.DmPlannedMigrationSettings;
import com.vmware.h4.manager.api.h4dm.DmSyncSettings;
import com.vmware.h4.manager.api.h4dm.StartDmReplicationSettings;
import com.vmware.h4.manager.h4dm.job.CleanupDmSyncJob;
import com.vmware.h4.manager.h4dm.job.DmPlannedMigrationJob;
import com.vmware.h4.manager.h4dm.job.DmSyncJob;
import com.vmware.h4.manager.h4dm.job.StartDmReplicationJob;
import com.vmware.h4.manager.h4dm.job.StopDmReplicationJob;

import java.util.Optional;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Scope;

@Configuration
public class DmProtoBeans {

    /**
     * Prototype scope matters here because the jobs keep mutable per-run state such as their lock
     * helper and recovery flags, so sharing one instance between runs would mix them.
     */
    @Bean
    @Scope("prototype")
    public StartDmReplicationJob startDmReplicationJob(Optional<String> onPrenAuth,
                                                       StartDmReplicationSettings settings) {

        return new StartDmReplicationJob(onPrenAuth, settings);
    }

    @Bean
    @Scope("prototype")
    public StopDmReplicationJob stopDmReplicationJob(String replicationId) {

        return new StopDmReplicationJob(replicationId);
    }

    /**
     * needsLocking is passed through unchanged; the planned migration job asks for sync jobs with
     * it set to false.
     */
    @Bean
    @Scope("prototype")
    public DmSyncJob dmSyncJob(String replicationId, DmSyncSettings settings, boolean needsLocking) {
        return new DmSyncJob(replicationId, settings, needsLocking);
    }

    @Bean
    @Scope("prototype")
    public DmPlannedMigrationJob dmPlannedMigrationJob(String replicationId,
                                                       DmPlannedMigrationSettings settings) {

        return new DmPlannedMigrationJob(replicationId, settings);
    }

    @Bean
    @Scope("prototype")
    public CleanupDmSyncJob cleanupDmSyncJob(String replicationId, boolean fullCleanup) {
        return new CleanupDmSyncJob(replicationId, fullCleanup);
    }
}
