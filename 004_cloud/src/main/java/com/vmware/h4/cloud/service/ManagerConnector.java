package com.vmware.h4.cloud.service;

import com.vmware.h4.cloud.client.C4ManagerSettings;
import com.vmware.h4.manager.client.ManagerClient;
import com.vmware.resource.ResourceFactory;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * Owner and default connections come from managerFactory, and admin connections from
 * managerAdminFactory. Callers must close every client they acquire.
 */
@Service
public class ManagerConnector {

   @Autowired
   @Qualifier("managerFactory")
   protected ResourceFactory<ManagerClient, C4ManagerSettings> managerFactory;

   @Autowired
   @Qualifier("managerAdminFactory")
   protected ResourceFactory<ManagerClient, C4ManagerSettings> managerAdminFactory;

   @Autowired
   protected ManagerSettingsProvider managerSettingsProvider;

   /**
    * Acquires a connection to the local Manager.
    */
   public ManagerClient acquire() {
      return managerFactory.acquire(managerSettingsProvider.managerSettings());
   }

   /**
    * Acquire manager in context of owner user.
    */
   public ManagerClient acquire(String owner) {
      // The settings are built for the given owner, so calls run with that owner's identity.
      return managerFactory.acquire(managerSettingsProvider.managerSettings(owner));
   }

   /**
    * Acquires a connection to the local Manager as the admin user.
    */
   public ManagerClient acquireAdmin() {
      return managerAdminFactory.acquire(managerSettingsProvider.adminSettings());
   }
}
