/*
 * Enables Spring Data JPA repositories and entity scanning for the packages of Application,
 * ServerCommon and the client-auth classes, each including its subpackages. This is how the common
 * backup and support bundle repositories are found.
 */
package com.vmware.h4.tunnel.config;

import com.vmware.h4.clientauth.ApiClientAuthRepo;
import com.vmware.h4.clientauth.jpa.ApiClientAuthEntity;
import com.vmware.h4.common.ServerCommon;
import com.vmware.h4.tunnel.Application;

import org.springframework.boot.autoconfigure.domain.EntityScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.data.jpa.repository.config.EnableJpaRepositories;

@Configuration
@EnableJpaRepositories(basePackageClasses = {Application.class, ServerCommon.class, ApiClientAuthRepo.class})
@EntityScan(basePackageClasses = {Application.class, ServerCommon.class, ApiClientAuthEntity.class})
public class JpaConfig {
}
