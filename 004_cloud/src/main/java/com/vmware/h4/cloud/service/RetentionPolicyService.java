/*
 * Exposes BaseRetentionPolicyService as a Spring service without adding any behaviour.
 */
package com.vmware.h4.cloud.service;

import com.vmware.h4.common.replication.BaseRetentionPolicyService;

import org.springframework.stereotype.Service;

@Service
public class RetentionPolicyService extends BaseRetentionPolicyService {
}
