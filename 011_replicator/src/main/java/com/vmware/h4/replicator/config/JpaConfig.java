package com.vmware.h4.replicator.config;

import com.vmware.h4.common.ServerCommon;
import com.vmware.h4.replicator.Application;

import org.springframework.boot.autoconfigure.domain.EntityScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.data.jpa.repository.config.EnableJpaRepositories;

/**
 * Repositories and entities are scanned in the packages of these marker classes: this app and the
 * shared server code.
 */
@Configuration
@EnableJpaRepositories(basePackageClasses = {Application.class, ServerCommon.class})
@EntityScan(basePackageClasses = {Application.class, ServerCommon.class})
public class JpaConfig {
}
