/*
 * Spring Data repository for TunnelTaskEntity; its queries all come from JpaTaskRepository.
 */
package com.vmware.h4.tunnel.jobengine.jpa;

import com.vmware.h4.common.job.jpa.JpaTaskRepository;

public interface TunnelJpaTaskRepository extends JpaTaskRepository<TunnelTaskEntity> {
}
