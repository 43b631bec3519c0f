/*
 * Adds a web security filter chain, placed at order 2 among the others, that covers only HTML
 * files under /ui and lets pages from the same origin frame those responses.
 */
package com.vmware.h4.cloud.config;

import org.springframework.context.annotation.Configuration;
import org.springframework.core.annotation.Order;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.config.annotation.web.configuration.EnableWebSecurity;
import org.springframework.security.config.annotation.web.configuration.WebSecurityConfigurerAdapter;

@EnableWebSecurity
@Configuration
@Order(2)
public class UiSecurityConfig extends WebSecurityConfigurerAdapter {

   /* (non-Javadoc)
    * @see org.springframework.security.config.annotation.web.configuration.WebSecurityConfigurerAdapter#configure(org.springframework.security.config.annotation.web.builders.HttpSecurity)
    */
   @Override
   protected void configure(final HttpSecurity http) throws Exception {
      // Because configure is overridden without calling super, this chain has none of the
      // adapter's default login and authentication rules; requests outside the matcher are left to
      // other chains.
      http
         .antMatcher("/ui/**/*.html")
            .headers()
               .frameOptions()
                  .sameOrigin();
   }
}
