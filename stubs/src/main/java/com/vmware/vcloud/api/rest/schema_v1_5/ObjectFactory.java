// Stand-in for the cloud director API schema ObjectFactory: wraps sections and network services in named elements.
package com.vmware.vcloud.api.rest.schema_v1_5;

import javax.xml.bind.JAXBElement;
import javax.xml.namespace.QName;

public class ObjectFactory {
   private static final String NS = "http://www.vmware.com/vcloud/v1.5";

   private static <T> JAXBElement<T> element(String name, Class<T> type, T value) {
      return new JAXBElement<>(new QName(NS, name), type, value);
   }

   public JAXBElement<CustomizationSectionType> createCustomizationSection(CustomizationSectionType v) {
      return element("CustomizationSection", CustomizationSectionType.class, v);
   }

   public JAXBElement<VmSpecSectionType> createVmSpecSection(VmSpecSectionType v) {
      return element("VmSpecSection", VmSpecSectionType.class, v);
   }

   public JAXBElement<DhcpServiceType> createDhcpService(DhcpServiceType v) {
      return element("DhcpService", DhcpServiceType.class, v);
   }

   public JAXBElement<FirewallServiceType> createFirewallService(FirewallServiceType v) {
      return element("FirewallService", FirewallServiceType.class, v);
   }

   public JAXBElement<NatServiceType> createNatService(NatServiceType v) {
      return element("NatService", NatServiceType.class, v);
   }
}
