/*
 * Spring Data JPA repository for NsxvManagerEntity rows, looked up by their UUID key.
 */
package com.vmware.h4.cloud.model;

import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;

public interface NsxvManagerRepository extends JpaRepository<NsxvManagerEntity, UUID> {
}
