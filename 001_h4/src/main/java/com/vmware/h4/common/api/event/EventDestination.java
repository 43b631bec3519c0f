/*
 * Immutable set of three nullable switches for syslog, vcd events and email delivery, built by
 * Jackson through the constructor. The two with-methods return a copy with one switch replaced and
 * the rest, including emailEnabled, carried over. Equality and hashing use all three fields.
 */
package com.vmware.h4.common.api.event;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.vmware.h4.api.versioning.Since;

import java.util.Objects;

@Since("4.1")
public class EventDestination {
   public final Boolean syslogEnabled;
   public final Boolean vcdEventsEnabled;
   public final Boolean emailEnabled;

   @JsonCreator
   public EventDestination(@JsonProperty("syslogEnabled") Boolean syslogEnabled,
                           @JsonProperty("vcdEventsEnabled") Boolean vcdEventsEnabled,
                           @JsonProperty("emailEnabled") Boolean emailEnabled) {
      this.syslogEnabled = syslogEnabled;
      this.vcdEventsEnabled = vcdEventsEnabled;
      this.emailEnabled = emailEnabled;
   }

   /**
    * The primitive parameter is boxed, so the copy's syslogEnabled is never null even when this
    * object's was.
    */
   public EventDestination withSyslogEnabled(boolean syslogEnabled) {
      return new EventDestination(syslogEnabled, vcdEventsEnabled, emailEnabled);
   }

   public EventDestination withVcdEventsEnabled(boolean vcdEventsEnabled) {
      return new EventDestination(syslogEnabled, vcdEventsEnabled, emailEnabled);
   }

   @Override
   public int hashCode() {
      // The field order differs from toString, but it covers the same three fields that equals
      // uses, which is all that consistent hashing needs.
      return Objects.hash(syslogEnabled, emailEnabled, vcdEventsEnabled);
   }

   @Override
   public boolean equals(Object obj) {
      if (this == obj) {
         return true;
      }
      if (obj == null) {
         return false;
      }
      if (getClass() != obj.getClass()) {
         return false;
      }
      EventDestination other = (EventDestination) obj;
      return Objects.equals(syslogEnabled, other.syslogEnabled)
            && Objects.equals(emailEnabled, other.emailEnabled)
            && Objects.equals(vcdEventsEnabled, other.vcdEventsEnabled);
   }

   @Override
   public String toString() {
      return "EventDestination [syslogEnabled=" + syslogEnabled + ", vcdEventsEnabled="
            + vcdEventsEnabled + ", emailEnabled=" + emailEnabled + "]";
   }
}
