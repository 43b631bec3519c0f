/*
 * Hands out HBR connections by asking the qualified resource factory for one built from the
 * injected hbrSettings, so every caller obtains connections configured the same way.
 */
package com.vmware.h4.replicator.util;

import com.vmware.resource.ResourceFactory;
import com.vmware.vlsi.client.VlsiConnection;
import com.vmware.vlsi.client.VlsiSettings;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
public class HbrConnector {
   @Autowired
   @Qualifier("hbrSettings")
   protected VlsiSettings                            hbrSettings;

   @Autowired
   @Qualifier("hbrFactory")
   protected ResourceFactory<VlsiConnection, VlsiSettings> hbrFactory;

   public VlsiConnection acquire() {
      return hbrFactory.acquire(hbrSettings);
   }
}
