/*
 * Spring repository bean that inherits all its behaviour from ApiClientAuthRepo.
 */
package com.vmware.h4.tunnel.service;

import com.vmware.h4.clientauth.ApiClientAuthRepo;

import org.springframework.stereotype.Repository;

@Repository
public class TunnelApiClientAuthRepo extends ApiClientAuthRepo {
}
