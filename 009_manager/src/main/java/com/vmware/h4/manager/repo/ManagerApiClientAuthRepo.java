package com.vmware.h4.manager.repo;

import com.vmware.h4.clientauth.ApiClientAuthRepo;

import org.springframework.stereotype.Repository;

/**
 * Manager's API client auth repository
 */
@Repository
public class ManagerApiClientAuthRepo extends ApiClientAuthRepo {

}
