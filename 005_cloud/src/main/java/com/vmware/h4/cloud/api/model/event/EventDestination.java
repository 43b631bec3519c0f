/*
 * Three on/off switches for where events go: syslog, vCD events and email. Instances are
 * immutable; the two with-methods return a copy with one switch changed. equals and hashCode
 * compare all three flags.
 */
package com.vmware.h4.cloud.api.model.event;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.vmware.h4.api.versioning.Since;

import java.util.Objects;

/**
 * Represents data for event destination
 */
@Since("4.1")
public class EventDestination {

   /**
    * All three flags are boxed, so JSON may leave any of them null.
    */
   public final Boolean syslogEnabled;
   public final Boolean vcdEventsEnabled;
   public final Boolean emailEnabled;

   @JsonCreator
   public EventDestination(@JsonProperty("syslogEnabled") final Boolean syslogEnabled,
         @JsonProperty("vcdEventsEnabled") final Boolean vcdEventsEnabled,
         @JsonProperty("emailEnabled") final Boolean emailEnabled) {
      super();
      this.syslogEnabled = syslogEnabled;
      this.vcdEventsEnabled = vcdEventsEnabled;
      this.emailEnabled = emailEnabled;
   }

   /**
    * Takes a primitive boolean, so the returned copy always has a non-null syslog flag; the other
    * two flags are carried over unchanged.
    */
   public EventDestination withSyslogEnabled(final boolean syslogEnabled) {
      return new EventDestination(syslogEnabled, vcdEventsEnabled, emailEnabled);
   }

   public EventDestination withVcdEventsEnabled(final boolean vcdEventsEnabled) {
      return new EventDestination(syslogEnabled, vcdEventsEnabled, emailEnabled);
   }

   @Override
   public int hashCode() {
      // The field order differs from equals, which does no harm because both use the same three
      // fields.
      return Objects.hash(syslogEnabled, emailEnabled, vcdEventsEnabled);
   }

   @Override
   public boolean equals(Object obj) {
      if (this == obj)
         return true;
      if (obj == null)
         return false;
      if (getClass() != obj.getClass())
         return false;
      EventDestination other = (EventDestination) obj;
      return Objects.equals(syslogEnabled, other.syslogEnabled) && Objects.equals(emailEnabled, other.emailEnabled)
            && Objects.equals(vcdEventsEnabled, other.vcdEventsEnabled);
   }

   @Override
   public String toString() {
      return "EventDestination [syslogEnabled=" + syslogEnabled + ", vcdEventsEnabled=" + vcdEventsEnabled
            + ", emailEnabled=" + emailEnabled + "]";
   }
}
