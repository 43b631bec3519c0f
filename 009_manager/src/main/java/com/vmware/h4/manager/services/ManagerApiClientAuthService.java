/*
 * Exposes the inherited API client authentication unchanged as a manager Spring service.
 */
package com.vmware.h4.manager.services;

import com.vmware.h4.clientauth.ApiClientAuthService;

import org.springframework.stereotype.Service;

@Service
public class ManagerApiClientAuthService extends ApiClientAuthService {
}
