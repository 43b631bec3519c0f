package com.vmware.h4.common.security;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.StringUtils;
import org.springframework.web.cors.CorsConfiguration;
import org.springframework.web.cors.CorsConfigurationSource;

/**
 * Allow CORS configuration based on the provided origins.
 *
 * Also, we need to support dynamic configuration for dynamically added origins.
 */
public class DynamicCorsConfiguration implements CorsConfigurationSource {
  private static final Logger log = LoggerFactory.getLogger(DynamicCorsConfiguration.class);
  /**
   * Swapped whole on each change, so requests always read a complete configuration.
   */
  final private AtomicReference<CorsConfiguration> cfg;

  /**
   * Kept apart from the defaults so removing one never drops a default origin.
   */
  private final Set<String> dynamicallyAddedOrigins = ConcurrentHashMap.newKeySet();

  public final List<String> defaultOrigins;


  /**
   * Setup the CORS configuration with the given config.
   *
   * @param allowedOrigins
   *          coma separated list of origins to allow
   */
  public DynamicCorsConfiguration(String allowedOrigins) {
    this.defaultOrigins = parseOrigins(allowedOrigins);
    this.cfg = new AtomicReference<>(buildCfg(this.defaultOrigins));
    log.info("Allowing AJAX requests from: {}", this.defaultOrigins);
  }


  /**
   * Update the configuration to allow the dynamically added addresses.
   */
  public synchronized void allowOrigin(URI... origins) {
    // Rebuilt from the defaults plus every remaining dynamic origin each time. Called with no
    // arguments it only rebuilds.
    Set<String> newOrigins = new HashSet<>(defaultOrigins);
    for (URI origin : origins) {
      // Stored as URI.toString(); disallowOrigin must pass a URI with the same string form to
      // remove it.
      this.dynamicallyAddedOrigins.add(origin.toString());
      log.info("Allowing AJAX requests from additional address: {}", origin);
    }
    newOrigins.addAll(this.dynamicallyAddedOrigins);
    cfg.set(buildCfg(Collections.unmodifiableList(new ArrayList<>(newOrigins))));
  }


  /**
   * Remove the given origins from the dynamically allowed ones and rebuild the configuration.
   */
  public void disallowOrigin(URI... origins) {
    for (URI origin : origins) {
      this.dynamicallyAddedOrigins.remove(origin.toString());
      log.info("Disallowing AJAX requests from additional address: {}", origin);
    }

    // Rebuilds the configuration without the removed origins.
    allowOrigin();
  }



  @Override
  public CorsConfiguration getCorsConfiguration(HttpServletRequest request) {
    return this.cfg.get();
  }


  /**
   * Create CORS configuration allowing all headers and methods from the provided origins only.
   */
  private CorsConfiguration buildCfg(List<String> origins) {
    CorsConfiguration cfg = new CorsConfiguration();
    cfg.addAllowedMethod("*");
    cfg.addAllowedHeader("*");
    // Listed as exposed so browser scripts can read this response header.
    cfg.addExposedHeader("X-VCAV-Auth");
    cfg.setAllowedOrigins(origins);
    cfg.setAllowCredentials(false);
    return cfg;
  }


  private static List<String> parseOrigins(String allowedOrigins) {
    // Null or blank input gives an empty list, so no origin is allowed until one is added.
    if (!StringUtils.hasText(allowedOrigins)) {
      return Collections.emptyList();
    }

    // Duplicates collapse in the set, so order is not kept. Blank entries and entries that fail
    // URL parsing are dropped silently.
    Set<String> result = Arrays.stream(allowedOrigins.split(","))
        .map(s -> s.trim())
        .filter(s -> isUrl(s))
        .collect(Collectors.toSet());
    return Collections.unmodifiableList(new ArrayList<>(result));
  }

  private static boolean isUrl(String s) {
    if (!StringUtils.hasText(s)) {
      return false;
    }

    try {
      new URL(s);
      return true;
    } catch (MalformedURLException e) {
      return false;
    }
  }

}
