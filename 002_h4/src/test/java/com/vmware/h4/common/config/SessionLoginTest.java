/*
 * Boots a small web context holding the session controller and a Spring Security chain, and drives
 * it with MockMvc. The chain has the JSON sign-in filter and a credentials provider that checks
 * passwords through the appliance. A sign-in returns a token in the X-VCAV-Auth header. Later
 * requests that carry that header are authenticated through the custom security context
 * repository, and after sign-out the same token fails. Session creation is stateless, so nothing
 * is kept in an HTTP session and the header alone carries the sign-in. The second test checks that
 * requests with no token or with a wrong password are turned away.
 */
package com.vmware.h4.common.config;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.vmware.h4.common.controller.BaseSessionController;
import com.vmware.h4.common.system.AppliancePasswordHelper;
import com.vmware.h4.exceptions.common.NotAuthenticatedException;
import com.vmware.spring.security.Http401AuthenticationEntryPoint;
import com.vmware.spring.security.RandomUtil;
import com.vmware.spring.security.SecurityHolder;
import com.vmware.spring.security.SourceIpAuthorizer;
import com.vmware.spring.security.creds.generic.CredentialsAuthenticationProvider;
import com.vmware.spring.security.session.CustomSecurityRepo;

import javax.servlet.Filter;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.http.MediaType;
import org.springframework.security.config.annotation.authentication.builders.AuthenticationManagerBuilder;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.config.annotation.web.configuration.EnableWebSecurity;
import org.springframework.security.config.annotation.web.configuration.WebSecurityConfigurerAdapter;
import org.springframework.security.config.http.SessionCreationPolicy;
import org.springframework.security.web.authentication.UsernamePasswordAuthenticationFilter;
import org.springframework.test.context.junit.jupiter.web.SpringJUnitWebConfig;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.MvcResult;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.servlet.config.annotation.EnableWebMvc;

/**
 * Signing in on POST /sessions with the appliance root credentials (checked by the appliance tool that
 * stubs/appliance/setup.sh installs), using the session through the X-VCAV-Auth header and signing out.
 */
@SpringJUnitWebConfig(SessionLoginTest.WebConfig.class)
class SessionLoginTest {

    /**
     * This must match the appliance's current root password, since the provider checks it for
     * real; the environment variable lets a changed password be supplied.
     */
    private static final String ROOT_PASSWORD = System.getenv().getOrDefault("H4_ROOT_PASSWORD", "h4appliance-root1");

    @RestController
    static class SessionController extends BaseSessionController {
    }

    @Configuration
    @EnableWebMvc
    @EnableWebSecurity
    static class WebConfig extends WebSecurityConfigurerAdapter {
        @Bean
        ObjectMapper objectMapper() {
            return new ObjectMapper();
        }

        @Bean
        RandomUtil randomUtil() {
            return new RandomUtil();
        }

        @Bean
        CustomSecurityRepo customSecurityRepo() {
            return new CustomSecurityRepo(null, 60_000, 600_000);
        }

        @Bean
        SecurityHolder securityHolder() {
            return new SecurityHolder();
        }

        @Bean
        SessionController sessionController() {
            return new SessionController();
        }

        @Override
        protected void configure(AuthenticationManagerBuilder auth) {
            // Allows every source address, so mock requests pass the address check; a refusal
            // would raise NotAuthenticatedException.
            SourceIpAuthorizer anyAddress = new SourceIpAuthorizer() {
                @Override
                public void authorize() {
                    authorize(ALLOW_ALL, NotAuthenticatedException::new);
                }
            };
            // Passwords are checked by the same AppliancePasswordHelper that
            // AppliancePasswordHelperTest exercises, so a wrong root password ends in its
            // NotAuthenticatedException.
            auth.authenticationProvider(new CredentialsAuthenticationProvider(anyAddress, new AppliancePasswordHelper()));
        }

        @Override
        protected void configure(HttpSecurity http) throws Exception {
            // Every request needs the role EVERYONE, so a request without a valid token reaches
            // the 401 entry point. With CSRF disabled, the POST and DELETE need no CSRF token. The
            // JSON filter sits before UsernamePasswordAuthenticationFilter and reads the sign-in
            // body that the test posts.
            http.securityContext().securityContextRepository(customSecurityRepo()).and()
                    .authorizeRequests().anyRequest().hasRole("EVERYONE").and()
                    .csrf().disable()
                    .sessionManagement().sessionCreationPolicy(SessionCreationPolicy.STATELESS).and()
                    .addFilterBefore(SecurityConfig.jsonAuthFilter(authenticationManager(), randomUtil(), objectMapper()),
                            UsernamePasswordAuthenticationFilter.class)
                    .exceptionHandling().authenticationEntryPoint(new Http401AuthenticationEntryPoint("Session Cookie Required"));
        }
    }

    @Autowired
    private WebApplicationContext context;

    private MockMvc mvc;

    @BeforeEach
    void setUp() {
        // webAppContextSetup does not add servlet filters by itself; without the security chain
        // added here, requests would reach the controller unchecked.
        mvc = MockMvcBuilders.webAppContextSetup(context)
                .addFilters(context.getBean("springSecurityFilterChain", Filter.class)).build();
    }

    private static String login(String password) {
        // The password is spliced into the JSON as is, so it must not contain a double quote or a
        // backslash.
        return "{\"type\":\"localOsCredentials\",\"username\":\"root\",\"password\":\"" + password + "\"}";
    }

    @Test
    void rootSignsInUsesTheSessionAndSignsOut() throws Exception {
        MvcResult result = mvc.perform(post("/sessions").contentType(MediaType.APPLICATION_JSON)
                        .content(login(ROOT_PASSWORD)))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.user").value("root"))
                .andReturn();
        // The token comes back as a response header and is sent by hand on each later request.
        String token = result.getResponse().getHeader("X-VCAV-Auth");
        assertThat(token).isNotBlank();

        mvc.perform(get("/sessions").header("X-VCAV-Auth", token).accept(MediaType.APPLICATION_JSON))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.user").value("root"))
                .andExpect(jsonPath("$.roles").value(org.hamcrest.Matchers.hasItem("ADMINISTRATORS")));

        // Signing out answers 204, and the next request with the same token gets 401, so DELETE
        // invalidates the token.
        mvc.perform(delete("/sessions").header("X-VCAV-Auth", token)).andExpect(status().isNoContent());
        mvc.perform(get("/sessions").header("X-VCAV-Auth", token).accept(MediaType.APPLICATION_JSON))
                .andExpect(status().isUnauthorized());
    }

    @Test
    void wrongPasswordOpensNoSession() throws Exception {
        // With no header at all, the authorization rule refuses the request and the entry point
        // answers 401.
        mvc.perform(get("/sessions").accept(MediaType.APPLICATION_JSON)).andExpect(status().isUnauthorized());
        // the service's ExceptionHandlerFilter turns this into the API error
        assertThatThrownBy(() -> mvc.perform(post("/sessions").contentType(MediaType.APPLICATION_JSON)
                .content(login("wrong-password1")))).isInstanceOf(NotAuthenticatedException.class);
    }
}
