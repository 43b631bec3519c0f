/*
 * Spring Data repository for DeletedReplicationEntity, adding nothing to the shared base
 * interface.
 */
package com.vmware.h4.manager.model;

import com.vmware.h4.common.replication.BaseDeletedReplicationRepository;

public interface DeletedReplicationRepository extends BaseDeletedReplicationRepository<DeletedReplicationEntity> {
}
