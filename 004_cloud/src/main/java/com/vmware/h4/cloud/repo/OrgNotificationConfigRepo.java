package com.vmware.h4.cloud.repo;

import com.vmware.h4.cloud.api.model.event.OrgNotificationConfig;
import com.vmware.h4.cloud.model.OrgNotificationConfigEntity;
import com.vmware.h4.cloud.model.OrgNotificationConfigRepository;
import com.vmware.h4.common.api.event.ActivitySummarySettings;
import com.vmware.h4.common.api.event.EmailSettings;
import com.vmware.h4.common.api.event.EventDestination;
import com.vmware.h4.common.util.ObjectUtil;

import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

@Repository
public class OrgNotificationConfigRepo {

    /**
     * Template for orgs with no stored config. The org is left empty and getConfig stamps in the
     * requested org. Management and monitoring default to VCD events only, and session management
     * to nothing.
     */
    protected static final OrgNotificationConfig DEFAULT_ORG_CONFIG = new OrgNotificationConfig(
            "",
            new EmailSettings(null, false, null, null),
            new EventDestination(false, true, false),
            new EventDestination(false, true, false),
            0,
            0,
            new EventDestination(false, false, false), // session management notifications are disabled by default
            new ActivitySummarySettings(false, 0L) // activity summary is disabled by default
    );

    @Autowired
    protected OrgNotificationConfigRepository repository;

    @Transactional(readOnly = true)
    public OrgNotificationConfig getConfig(String org) {
        Optional<OrgNotificationConfigEntity> entity = repository.findById(org);
        OrgNotificationConfig config;
        if (entity.isEmpty()) {
            // No stored row means defaults for this org. Nothing is written, since the transaction
            // is read-only.
            config = DEFAULT_ORG_CONFIG.withOrg(org);
        } else {
            config = entity.get().toConfig();
        }

        return config;
    }

    @Transactional
    public OrgNotificationConfig updateConfig(OrgNotificationConfig config) {
        Optional<OrgNotificationConfigEntity> entityOpt = repository.findById(config.org);
        OrgNotificationConfigEntity entity;
        if (entityOpt.isEmpty()) {
            // Even though default values will be returned for unset properties when retrieving config,
            // it is hard to distinguish between an unset value and a value explicitly set to its default
            // (i.e. null in the database). Therefore, we explicitly store values for all config properties,
            // so that the values are consistent across config properties.
            OrgNotificationConfig configCompliantWithDefaultProps = new OrgNotificationConfig(
                    config.org,
                    config.emailSettings,
                    getEffectiveDestination(config.managementDestination, DEFAULT_ORG_CONFIG.managementDestination),
                    getEffectiveDestination(config.monitoringDestination, DEFAULT_ORG_CONFIG.monitoringDestination),
                    config.rpoViolationThreshold,
                    config.rpoViolationCountThreshold,
                    getEffectiveDestination(config.sessionManagementDestination, DEFAULT_ORG_CONFIG.sessionManagementDestination),
                    config.activitySummarySettings);
            // Only destinations are merged with defaults on first save. Email and activity summary
            // settings are stored exactly as given, including null.
            entity = repository.save(new OrgNotificationConfigEntity(configCompliantWithDefaultProps));
        } else {
            entity = entityOpt.get();
            // The entity comes from findById inside this transaction, so the changes reach the
            // database at commit without an explicit save.
            entity.update(config);
        }

        return entity.toConfig();
    }

    @Transactional(readOnly = true)
    public List<OrgNotificationConfig> getAllConfigs() {
        return repository.findAll().stream()
                .map(OrgNotificationConfigEntity::toConfig)
                .collect(Collectors.toList());
    }

    /**
     * Returns actual store destination by merging the destination provided in the update request and the default
     * destination values. Note that only the missing values in the request destination would be filled from default
     * destination. Any destination field in the request that is explicitly provided would be kept un-changed.
     *
     * @param destination target destination.
     * @param defaultDestination default values used to populate unset destination fields.
     * @return filled destination.
     */
    protected static EventDestination getEffectiveDestination(EventDestination destination,
                                                              EventDestination defaultDestination) {
        // A missing destination takes the whole default, which is the shared instance from
        // DEFAULT_ORG_CONFIG.
        if (destination == null) {
            return defaultDestination;
        }

        // Fields are merged one by one. For example, a request of (null, false, true) over a
        // default of (false, true, false) gives (false, false, true).
        return new EventDestination(
                ObjectUtil.firstNonNull(destination.syslogEnabled, defaultDestination.syslogEnabled),
                ObjectUtil.firstNonNull(destination.vcdEventsEnabled, defaultDestination.vcdEventsEnabled),
                ObjectUtil.firstNonNull(destination.emailEnabled, defaultDestination.emailEnabled)
        );
    }
}
