/*
 * Adds a Spring Security filter chain, ordered 2, that matches only HTML pages under /ui and lets
 * them be shown in frames served from the same origin.
 */
package com.vmware.h4.replicator.config;

import org.springframework.context.annotation.Configuration;
import org.springframework.core.annotation.Order;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.config.annotation.web.configuration.EnableWebSecurity;
import org.springframework.security.config.annotation.web.configuration.WebSecurityConfigurerAdapter;

@Configuration
@EnableWebSecurity
@Order(2)
public class UiSecurityConfig extends WebSecurityConfigurerAdapter {

	@Override
	protected void configure(HttpSecurity http) throws Exception {
		http.antMatcher("/ui/**/*.html").headers().frameOptions().sameOrigin();
	}
}
