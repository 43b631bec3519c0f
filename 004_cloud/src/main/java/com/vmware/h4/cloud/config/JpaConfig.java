/*
 * Points Spring Data JPA at the packages holding repositories and entities: those of the
 * application class, the common server class and the recovery plan module.
 */
package com.vmware.h4.cloud.config;

import com.vmware.h4.cloud.Application;
import com.vmware.h4.common.ServerCommon;
import com.vmware.h4.recoveryplan.jpa.RecoveryPlanEntityBase;
import com.vmware.h4.recoveryplan.jpa.RecoveryPlanRepository;

import org.springframework.boot.autoconfigure.domain.EntityScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.data.jpa.repository.config.EnableJpaRepositories;

/**
 * Repositories or entities placed outside these packages are not picked up.
 */
@Configuration
@EnableJpaRepositories(basePackageClasses = {Application.class, ServerCommon.class, RecoveryPlanRepository.class})
@EntityScan(basePackageClasses = {Application.class, ServerCommon.class, RecoveryPlanEntityBase.class})
public class JpaConfig {

}
