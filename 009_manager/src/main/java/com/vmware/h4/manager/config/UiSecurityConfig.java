package com.vmware.h4.manager.config;

import org.springframework.context.annotation.Configuration;
import org.springframework.core.annotation.Order;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.config.annotation.web.configuration.EnableWebSecurity;
import org.springframework.security.config.annotation.web.configuration.WebSecurityConfigurerAdapter;

@Configuration
@EnableWebSecurity
@Order(2)
public class UiSecurityConfig extends WebSecurityConfigurerAdapter {

	/**
	 * Overriding configure without calling super drops the adapter's default authentication rules
	 * for this chain, so the chain sets only the header.
	 */
	@Override
	protected void configure(HttpSecurity http) throws Exception {
		http
		  .antMatcher("/ui/**/*.html")
		  .headers()
		  .frameOptions()
		  .sameOrigin();
	}
}
