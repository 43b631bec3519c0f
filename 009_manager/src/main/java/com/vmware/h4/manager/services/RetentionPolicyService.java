/*
 * Registers the base retention policy behaviour as a Spring service unchanged.
 */
package com.vmware.h4.manager.services;

import com.vmware.h4.common.replication.BaseRetentionPolicyService;

import org.springframework.stereotype.Service;

@Service
public class RetentionPolicyService extends BaseRetentionPolicyService {
}
