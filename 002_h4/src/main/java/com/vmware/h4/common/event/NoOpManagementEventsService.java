/*
 * Passes the runtime config and false to the parent, answers false to canPostEvent and returns
 * null as its dispatcher.
 */
package com.vmware.h4.common.event;

import com.vmware.h4.common.config.RuntimeConfigBase;

/**
 * Management events service that never posts events.
 */
public class NoOpManagementEventsService extends BaseManagementEventsService {

   public NoOpManagementEventsService(RuntimeConfigBase runtimeConfig) {
      super(runtimeConfig, false);
   }

   @Override
   protected boolean canPostEvent() {
      return false;
   }

   @Override
   protected BaseEventsDispatcher eventsDispatcher() {
      return null;
   }


}
