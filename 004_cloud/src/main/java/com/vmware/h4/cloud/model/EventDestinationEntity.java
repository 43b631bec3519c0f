/*
 * Embeddable holding three on/off switches for event delivery: cloud-director events, email and
 * syslog. Values arrive from the API's EventDestination with nullable flags. The constructor
 * treats a null flag as false, while update treats it as "leave unchanged". toDestination converts
 * the stored flags back to an EventDestination.
 */
package com.vmware.h4.cloud.model;

import com.vmware.h4.common.api.event.EventDestination;

import javax.persistence.Embeddable;

@Embeddable
public class EventDestinationEntity {

   private boolean vcdEventsEnabled;
   private boolean emailEnabled;
   private boolean syslogEnabled;

   public EventDestinationEntity() {
   }

   /**
    * A missing flag defaults to false, so a destination object with every field null yields three
    * false columns.
    */
   public EventDestinationEntity(EventDestination destination) {
      this.vcdEventsEnabled = destination.vcdEventsEnabled != null ? destination.vcdEventsEnabled : false;
      this.emailEnabled = destination.emailEnabled != null ? destination.emailEnabled : false;
      this.syslogEnabled = destination.syslogEnabled != null ? destination.syslogEnabled : false;
   }

   /**
    * Partial update that writes only non-null flags. With email currently true, an update carrying
    * syslogEnabled true and emailEnabled null leaves email true and sets syslog to true.
    */
   public void update(EventDestination destination) {
      if (destination.syslogEnabled != null) {
         this.syslogEnabled = destination.syslogEnabled;
      }

      if (destination.emailEnabled != null) {
         this.emailEnabled = destination.emailEnabled;
      }

      if (destination.vcdEventsEnabled != null) {
         this.vcdEventsEnabled = destination.vcdEventsEnabled;
      }
   }

   public EventDestination toDestination() {
      // Passes the flags in the order syslog, vcdEvents, email, which differs from the field
      // order. Keep that order when editing this call.
      return new EventDestination(this.syslogEnabled, this.vcdEventsEnabled, this.emailEnabled);
   }

   public boolean getVcdEventsEnabled() {
      return vcdEventsEnabled;
   }

   public void setVcdEventsEnabled(boolean vcdEventsEnabled) {
      this.vcdEventsEnabled = vcdEventsEnabled;
   }

   public boolean getEmailEnabled() {
      return emailEnabled;
   }

   public void setEmailEnabled(boolean emailEnabled) {
      this.emailEnabled = emailEnabled;
   }

   public boolean getSyslogEnabled() {
      return syslogEnabled;
   }

   public void setSyslogEnabled(boolean syslogEnabled) {
      this.syslogEnabled = syslogEnabled;
   }

   @Override
   public String toString() {
      // Prints the three flags in field order.
      return "EventDestinationEntity [vcdEventsEnabled=" + vcdEventsEnabled + ", emailEnabled=" + emailEnabled + ", syslogEnabled=" + syslogEnabled
            + "]";
   }
}
