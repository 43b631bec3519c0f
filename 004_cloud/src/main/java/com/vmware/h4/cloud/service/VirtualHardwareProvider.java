/*
 * Fetches virtual hardware descriptions of VM replications from the manager service, resolving a
 * replication id through the repository first when needed. Single lookups return
 * VirtualHardware.EMPTY when the replication has no manager id or when the manager call fails.
 */
package com.vmware.h4.cloud.service;

import com.vmware.h4.cloud.api.exceptions.VmReplicationNotFoundException;
import com.vmware.h4.cloud.model.VmReplication;
import com.vmware.h4.cloud.repo.VmReplicationRepo;
import com.vmware.h4.cloud.security.C4SecurityHolder;
import com.vmware.h4.manager.api.replication.VirtualHardware;
import com.vmware.h4.manager.client.ManagerClient;

import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class VirtualHardwareProvider {

	private static final Logger log = LoggerFactory.getLogger(VirtualHardwareProvider.class);

	@Autowired
	protected ManagerConnector managerConnector;

	@Autowired
	protected VmReplicationRepo vmReplicationRepo;

	@Autowired
	protected C4SecurityHolder securityHolder;

	public VirtualHardware virtualHardware(String vmReplicationId) {
		// The current principal and admin flag are passed to the lookup, and an empty result
		// raises VmReplicationNotFoundException.
		Optional<VmReplication> replication = vmReplicationRepo.findById(vmReplicationId, securityHolder.getPrincipal(), securityHolder.isAdmin());
		if (!replication.isPresent()) {
			throw new VmReplicationNotFoundException(vmReplicationId);
		}

		return virtualHardware(replication.get());
	}

	public VirtualHardware virtualHardware(VmReplication replication) {
		String h4ReplicationId = replication.managerReplicationId;
		// A replication without a manager id gets EMPTY without a manager client being opened.
		if (StringUtils.isBlank(h4ReplicationId)) {
			return VirtualHardware.EMPTY;
		}

		try (ManagerClient client = managerConnector.acquire()) {
			return client.getVirtualHardware(h4ReplicationId);
		} catch (Exception e) {
			// A failure is logged without its exception, and EMPTY is returned in place of an
			// error.
			log.warn("Unable to retrieve virtual hardware for {} ({})", replication.id, h4ReplicationId);
			return VirtualHardware.EMPTY;
		}
	}

	/**
	 * Unlike the single lookup, manager failures propagate here; the ids go as the first filter,
	 * and the second filter is left empty.
	 */
	public Map<String, VirtualHardware> bulkVirtualHardware(Set<String> h4ReplicationIds) {
		try (ManagerClient client = managerConnector.acquire()) {
			return client.bulkVirtualHardware(Optional.of(h4ReplicationIds), Optional.empty());
		}
	}
}
