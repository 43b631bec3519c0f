/*
 * Spring service bean that inherits all its behaviour from ApiClientAuthService.
 */
package com.vmware.h4.tunnel.service;

import com.vmware.h4.clientauth.ApiClientAuthService;

import org.springframework.stereotype.Service;

@Service
public class TunnelApiClientAuthService extends ApiClientAuthService {
}
