/*
 * Provides the single SimpleContext, built from the VIM base, lookup, SSO admin, HBR binding and
 * PBM packages, from which the VLSI settings are made.
 */
package com.vmware.h4.replicator.config;

import com.vmware.vlsi.client.SimpleContext;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class VlsiContextConfig {
    @Bean
    public SimpleContext simpleContext() {
        return new SimpleContext(new String[]{SimpleContext.VIMBASE, SimpleContext.LOOKUP, SimpleContext.SSO_ADMIN,
            "com.vmware.vim.binding.hbr", SimpleContext.PBM});
    }
}
