// Stand-in for the cloud director API schema type EventPropertiesType: a plain bean with the members its callers use.
package com.vmware.vcloud.api.rest.schema_v1_5;

import java.util.ArrayList;
import java.util.List;

public class EventPropertiesType {
   private List<EventProperty> eventProperty;
   public List<EventProperty> getEventProperty() { if (eventProperty == null) eventProperty = new ArrayList<>(); return eventProperty; }
}
