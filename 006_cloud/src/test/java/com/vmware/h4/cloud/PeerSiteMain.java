package com.vmware.h4.cloud;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.vmware.h4.cloud.api.model.configuration.ConfigureSiteRequest;
import com.vmware.h4.cloud.api.model.configuration.ConfigureVcdRequest;
import com.vmware.h4.cloud.service.ConfigService;
import com.vmware.h4.cloud.session.SessionHolder;
import com.vmware.h4.common.api.ConfigureLsRequest;
import com.vmware.h4.common.security.SecurityConst;

import org.springframework.boot.SpringApplication;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.security.core.context.SecurityContextHolder;

/**
 * The second cloud site of SiteJoinTest, started from the cloud's jar in a folder of its own
 * (-Dloader.path=test classes -Dloader.main=this class): it starts Application and configures the site
 * (-Dpeer.site) as ConfigController does after its licence check, then prints "peer site configured".
 */
public class PeerSiteMain {
   public static void main(String[] args) throws Exception {
      ConfigurableApplicationContext context = SpringApplication.run(Application.class, args);
      ConfigService configService = context.getBean(ConfigService.class);
      SecurityContextHolder.getContext().setAuthentication(SecurityConst.SYSTEM_AUTH);
      SessionHolder.set("peer-site-setup");
      try {
         configService.configSite(new ConfigureSiteRequest(System.getProperty("peer.site"), "second site"));
         configService.configVcd(new ConfigureVcdRequest("https://127.0.0.1:9443/api", "", "admin@System", "stand-in-admin"));
         configService.setLookupServiceSso(new ConfigureLsRequest("https://127.0.0.1:7444/lookupservice/sdk",
               new ObjectMapper().readTree(PeerSiteMain.class.getResource("/vc-inventory.json"))
                     .at("/lookupService/thumbprint").asText()));
      } finally {
         SessionHolder.clear();
         SecurityContextHolder.clearContext();
      }
      System.out.println("peer site configured");
   }
}
