/*
 * Reads and writes the management and API endpoint settings (address, port, public address and
 * public port for each) kept in the application config file, and pushes each change into the
 * shared runtime config too. getEndpoints reports two views side by side: the values parsed from
 * the file and the effective values held by runtimeConfig. updateEndpoints writes all eight
 * settings to both places, saves, and returns a fresh getEndpoints result. Both public methods
 * synchronize on the service instance, so an update and a read never interleave.
 */
package com.vmware.h4.common.service;

import com.vmware.h4.common.api.config.EndpointConfiguration;
import com.vmware.h4.common.api.config.EndpointsInfo;
import com.vmware.h4.common.config.MgmtRuntimeConfigBase;
import com.vmware.h4.common.system.AppliancePasswordHelper;
import com.vmware.h4.common.util.CertificateRetriever;
import com.vmware.spring.config.AppConfig;
import com.vmware.util.HashUtil;
import com.vmware.vlsi.client.SimpleContext;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class MgmtConfigService extends BaseConfigService {
   private static final Logger log = LoggerFactory.getLogger(MgmtConfigService.class);
   protected static final String API_ADDRESS_PROPERTY = "api.address";
   protected static final String API_PORT_PROPERTY = "api.port";
   protected static final String API_PUBLIC_ADDRESS_PROPERTY = "api.public.address";
   protected static final String API_PUBLIC_PORT_PROPERTY = "api.public.port";
   protected MgmtRuntimeConfigBase runtimeConfig;
   
    public MgmtConfigService(MgmtRuntimeConfigBase runtimeConfig,
          AppConfig appConfig, AppliancePasswordHelper passwordHelper, HashUtil hashUtil, CertificateRetriever certRetriever,
          SimpleContext ctx) {
       super(runtimeConfig, appConfig, passwordHelper, hashUtil, certRetriever, ctx);
       this.runtimeConfig = runtimeConfig;
    }

    public synchronized EndpointsInfo getEndpoints() {
        Properties props = new Properties();
        // With no config file, props stays empty and every configured port comes back null; a read
        // failure is only logged and the call still returns.
        if (appConfig.configFile != null) {
            try (InputStream is = new FileInputStream(appConfig.configFile)) {
                props.load(is);
            } catch (IOException e) {
               log.warn("Unable to read configuration file", e);
            }
        }

        String mgmtAddress = blank2null(props.getProperty("https.endpoint.address"));
        Integer mgmtPort = null;
        // A missing key makes parseInt throw on null, and a value such as "44x" throws too; either
        // way the port stays null instead of failing the call. The three parses below follow the
        // same rule.
        try { mgmtPort = Integer.parseInt(props.getProperty("https.endpoint.port")); }
        catch (Exception e) {}
        String mgmtPublicAddress = blank2null(props.getProperty("https.public.address"));
        Integer mgmtPublicPort = null;
        try { mgmtPublicPort = Integer.parseInt(props.getProperty("https.public.port")); }
        catch (Exception e) {}
        String apiAddress = blank2null(props.getProperty(API_ADDRESS_PROPERTY));
        Integer apiPort = null;
        try { apiPort = Integer.parseInt(props.getProperty(API_PORT_PROPERTY)); }
        catch (Exception e) {}
        String apiPublicAddress = blank2null(props.getProperty(API_PUBLIC_ADDRESS_PROPERTY));
        Integer apiPublicPort = null;
        try { apiPublicPort = Integer.parseInt(props.getProperty(API_PUBLIC_PORT_PROPERTY)); }
        catch (Exception e) {}
        
        EndpointConfiguration configured = new EndpointConfiguration(mgmtAddress, mgmtPort, mgmtPublicAddress, mgmtPublicPort,
              apiAddress, apiPort, apiPublicAddress, apiPublicPort);
        // The first argument is what the file says and the second is what the running service
        // uses; they come from different sources and need not agree.
        return new EndpointsInfo(configured, getEndpointEffectiveConfig());
    } 
    
    public synchronized EndpointsInfo updateEndpoints(Integer defaultMgmtPort, Integer defaultApiPort,
          EndpointConfiguration cfg) {
              
       // Loads the stored properties before any setProperty, so the save at the end writes these
       // eight values on top of the current file contents.
       appConfig.load();
       
       // Blank or null addresses are stored as the empty string in both the file and the runtime
       // config, never as null.
       String mgmtAddress = StringUtils.isBlank(cfg.mgmtAddress) ? "" : cfg.mgmtAddress;
       appConfig.setProperty("https.endpoint.address", mgmtAddress);
       runtimeConfig.updateMgmtAddress(mgmtAddress);
       
       String mgmtPort = port2str(cfg.mgmtPort);
       // When port2str yields a blank string the file gets the default instead: with no mgmtPort
       // and defaultMgmtPort 443, "443" is written. defaultMgmtPort must then be non-null. The
       // runtime side receives the raw port and the default separately.
       appConfig.setProperty("https.endpoint.port", StringUtils.isBlank(mgmtPort) ? defaultMgmtPort.toString() : mgmtPort);
       runtimeConfig.updateMgmtPort(cfg.mgmtPort, defaultMgmtPort);
       
       String mgmtPublicAddress = StringUtils.isBlank(cfg.mgmtPublicAddress) ? "" : cfg.mgmtPublicAddress;
       appConfig.setProperty("https.public.address", mgmtPublicAddress);
       runtimeConfig.updateMgmtPublicAddress(mgmtPublicAddress);
       
       String mgmtPublicPort = port2str(cfg.mgmtPublicPort);
       // Public ports have no file default, so a blank result is written as is.
       appConfig.setProperty("https.public.port", mgmtPublicPort);
       runtimeConfig.updateMgmtPublicPort(cfg.mgmtPublicPort);
       
       String apiAddress = StringUtils.isBlank(cfg.apiAddress) ? "" : cfg.apiAddress;
       appConfig.setProperty(API_ADDRESS_PROPERTY, apiAddress);
       runtimeConfig.updateApiAddress(apiAddress);
       
       String apiPort = port2str(cfg.apiPort);
       appConfig.setProperty(API_PORT_PROPERTY, StringUtils.isBlank(apiPort) ? defaultApiPort.toString() : apiPort);
       runtimeConfig.updateApiPort(cfg.apiPort, defaultApiPort);
       
       String apiPublicAddress = StringUtils.isBlank(cfg.apiPublicAddress) ? "" : cfg.apiPublicAddress;
       appConfig.setProperty(API_PUBLIC_ADDRESS_PROPERTY, apiPublicAddress);
       runtimeConfig.updateApiPublicAddress(apiPublicAddress);
       
       String apiPublicPort = port2str(cfg.apiPublicPort);
       appConfig.setProperty(API_PUBLIC_PORT_PROPERTY, apiPublicPort);
       // The API public port update receives defaultApiPort, while the management public port
       // update receives no default.
       runtimeConfig.updateApiPublicPort(cfg.apiPublicPort, defaultApiPort);
              
       // Saved only after all eight settings are set. The returned value is re-read from the file
       // by getEndpoints, which re-enters the monitor this thread already holds.
       appConfig.save();
       return getEndpoints();
    }
   
    /**
     * Effective values come straight from the runtime config getters, not from the file.
     */
    protected EndpointConfiguration getEndpointEffectiveConfig() {
       return new EndpointConfiguration(runtimeConfig.getMgmtAddress(), runtimeConfig.getMgmtPort(),
             runtimeConfig.getMgmtPublicAddress(), runtimeConfig.getMgmtPublicPort(),
             runtimeConfig.getApiAddress(), runtimeConfig.getApiPort(),
             runtimeConfig.getApiPublicAddress(), runtimeConfig.getApiPublicPort());
      }
}
