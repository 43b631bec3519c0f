/*
 * Base for cloud controllers that resolves an optional site parameter against RuntimeConfig,
 * telling remote sites from the local one and defaulting to the local site.
 */
package com.vmware.h4.cloud.controller;

import com.vmware.h4.api.error.exceptions.BadUserInput;
import com.vmware.h4.cloud.config.RuntimeConfig;
import com.vmware.h4.common.controller.H4BaseController;

import java.util.Optional;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

public class ControllerBase extends H4BaseController {

   @Autowired
   protected RuntimeConfig runtimeConfig;

   protected boolean isRemoteSite(Optional<String> site) {
      return site.isPresent() && !runtimeConfig.isLocalSite(site.get());
   }

   /**
    * A present but blank site such as " " raises BadUserInput; an absent one falls back to
    * localSite().
    */
   protected String getSite(Optional<String> remoteSite) {
      if (remoteSite.isPresent() && StringUtils.isBlank(remoteSite.get())) {
         throw new BadUserInput("site", remoteSite.get());
      }

      return remoteSite.orElse(runtimeConfig.localSite());
   }
}
