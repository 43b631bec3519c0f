// Stand-in for the cloud director API schema type NetworkFeaturesType: a plain bean with the members its callers use.
package com.vmware.vcloud.api.rest.schema_v1_5;

import java.util.ArrayList;
import java.util.List;
import javax.xml.bind.JAXBElement;

public class NetworkFeaturesType {
   private List<JAXBElement<? extends NetworkServiceType>> networkService;
   public List<JAXBElement<? extends NetworkServiceType>> getNetworkService() { if (networkService == null) networkService = new ArrayList<>(); return networkService; }
}
