/*
 * Limits Spring Data JPA repository and entity scanning to the packages of four marker classes,
 * including their subpackages. A repository interface or entity placed elsewhere is not found, so
 * it must sit under one of these packages or have its package listed here.
 */
package com.vmware.h4.manager.config;

import com.vmware.h4.clientauth.ApiClientAuthRepo;
import com.vmware.h4.clientauth.jpa.ApiClientAuthEntity;
import com.vmware.h4.common.ServerCommon;
import com.vmware.h4.manager.Application;
import com.vmware.h4.recoveryplan.jpa.RecoveryPlanEntityBase;
import com.vmware.h4.recoveryplan.jpa.RecoveryPlanRepository;

import org.springframework.boot.autoconfigure.domain.EntityScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.data.jpa.repository.config.EnableJpaRepositories;

@Configuration
@EnableJpaRepositories(basePackageClasses = {
        Application.class,
        ServerCommon.class,
        ApiClientAuthRepo.class,
        RecoveryPlanRepository.class
})
@EntityScan(basePackageClasses = {
        Application.class,
        ServerCommon.class,
        ApiClientAuthEntity.class,
        RecoveryPlanEntityBase.class
})
public class JpaConfig {
}
