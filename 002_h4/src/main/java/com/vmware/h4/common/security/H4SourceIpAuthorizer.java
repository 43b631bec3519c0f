/*
 * Chooses source IP rules for authorization from runtime configuration. Configured admin rules
 * win; next come rules built from the tunnel endpoint's resolved addresses; otherwise ALLOW_ALL is
 * used.
 */
package com.vmware.h4.common.security;

import com.vmware.h4.common.config.RuntimeConfigBase;
import com.vmware.h4.exceptions.common.NotAuthenticatedException;
import com.vmware.spring.security.SourceIpAuthorizer;

import java.net.InetAddress;
import java.net.URI;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class H4SourceIpAuthorizer extends SourceIpAuthorizer {
  private static final Logger log = LoggerFactory.getLogger(H4SourceIpAuthorizer.class);

  protected final RuntimeConfigBase runtimeConfig;


  public H4SourceIpAuthorizer(RuntimeConfigBase runtimeConfig) {
    this.runtimeConfig = runtimeConfig;
  }

  @Override
  public void authorize() {
    // The rules are rebuilt on every call, so each call re-reads the configuration and resolves
    // the tunnel host again.
    authorize(defaultRules(), () -> new NotAuthenticatedException());
  }


  public List<Rule> defaultRules() {

    // Explicitly configured admin rules take precedence.
    List<Rule> adminSessionRules = runtimeConfig.getAdminAllowFrom();
    if (!adminSessionRules.isEmpty()) {
      return adminSessionRules;
    }

    URI tunnelEndpoint = runtimeConfig.getTunnelEndpoint();
    if (tunnelEndpoint == null) {
      return ALLOW_ALL;
    }

    InetAddress[] addresses;
    try {
      // The tunnel endpoint host may resolve to one or more addresses, add a rule for each of them.
      addresses = InetAddress.getAllByName(tunnelEndpoint.getHost());
    } catch (UnknownHostException e) {
      // If the host cannot be resolved, the error is logged and ALLOW_ALL is used instead of
      // failing the request.
      log.error("Unable to resolve '{}'", tunnelEndpoint, e);
      return ALLOW_ALL;
    }

    List<Rule> rules = new ArrayList<>();
    for (InetAddress address : addresses) {
      // Each resolved address gets one rule; for example, a host with two addresses yields two
      // rules plus the trailing ALLOW_ALL_RULE, three in total.
      rules.add(new Rule(false, address.getHostAddress()));
    }

    rules.add(ALLOW_ALL_RULE);

    return rules;
  }
}
