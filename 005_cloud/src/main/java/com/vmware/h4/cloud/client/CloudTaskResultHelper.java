/*
 * Builds the table that maps task result type names to Java types for cloud tasks. It starts from
 * the common task mappings, adds the cloud and shared result models on top, and then wraps the map
 * read-only. defaultInstance wraps a freshly built table in a TaskResultHelper, whose getType is
 * what CloudTaskClient uses to type each succeeded task's result.
 */
package com.vmware.h4.cloud.client;

import static com.vmware.task.rest.client.TaskResultHelper.addType;

import com.fasterxml.jackson.databind.JavaType;
import com.vmware.h4.cloud.CloudHealthInfo;
import com.vmware.h4.cloud.api.model.OnpremVersionCheckResult;
import com.vmware.h4.cloud.api.model.configuration.ColdMigrationsConfig;
import com.vmware.h4.cloud.api.model.peer.VappSettingsResponse;
import com.vmware.h4.cloud.api.model.replication.coldmigration.ColdMigrationInfo;
import com.vmware.h4.cloud.api.model.replication.vapp.VAppReplicationNetworkSettings;
import com.vmware.h4.cloud.api.model.replication.vapp.VappReplicationInfo;
import com.vmware.h4.cloud.api.model.replication.vm.BulkApplyStorageProfileResult;
import com.vmware.h4.cloud.api.model.replication.vm.SingleVmReplicationInfo;
import com.vmware.h4.cloud.api.model.replication.vm.VmReplicationNetworkSettings;
import com.vmware.h4.cloud.api.model.vcloud.L2VpnSession;
import com.vmware.h4.common.api.TunnelHealthInfo;
import com.vmware.h4.common.api.TunnelRoutesInfo;
import com.vmware.h4.common.api.backup.BackupInfo;
import com.vmware.h4.common.api.backup.ScheduledBackupInfo;
import com.vmware.h4.common.api.diagnostics.SupportBundleInfo;
import com.vmware.h4.common.model.recoveryplan.RecoveryPlanInfo;
import com.vmware.h4.common.model.recoveryplan.validation.RecoveryPlanValidationResult;
import com.vmware.h4.common.model.recoveryplan.validation.ValidationResult;
import com.vmware.h4.common.peer.PeerSiteInfo;
import com.vmware.task.rest.client.TaskResultHelper;
import com.vmware.va.upgrade.AvailableUpgrades;

import java.util.Collections;
import java.util.Map;

public class CloudTaskResultHelper {

	public static Map<String, JavaType> defaultMappings() {
		// addType writes into this map, so it must be mutable until it is wrapped at the end.
		Map<String, JavaType> types = TaskResultHelper.defaultMappings();
		// A result model meant to be converted by type name has to be added in this list before
		// the map is wrapped.
		addType(BulkApplyStorageProfileResult.class, types);
		addType(SingleVmReplicationInfo.class, types);
		addType(VappReplicationInfo.class, types);
		addType(PeerSiteInfo.class, types);
		addType(VmReplicationNetworkSettings.class, types);
		addType(VAppReplicationNetworkSettings.class, types);
		addType(RecoveryPlanInfo.class, types);
		addType(SupportBundleInfo.class, types);
		addType(AvailableUpgrades.class, types);
		addType(CloudHealthInfo.class, types);
		addType(BackupInfo.class, types);
		addType(ScheduledBackupInfo.class, types);
		addType(TunnelHealthInfo.class, types);
		addType(TunnelRoutesInfo.class, types);
		addType(L2VpnSession.class, types);
		addType(OnpremVersionCheckResult.class, types);
		addType(VappSettingsResponse.class, types);
		addType(ValidationResult.class, types);
		addType(RecoveryPlanValidationResult.class, types);
		addType(ColdMigrationInfo.class, types);
		addType(ColdMigrationsConfig.class, types);
		// Callers receive a read-only view, so any later attempt to add a mapping throws
		// UnsupportedOperationException.
		return Collections.unmodifiableMap(types);
	}

	public static TaskResultHelper defaultInstance() {
		// Calls defaultMappings on each call, so each helper gets its own newly built table.
		return new TaskResultHelper(defaultMappings());
	}

}
