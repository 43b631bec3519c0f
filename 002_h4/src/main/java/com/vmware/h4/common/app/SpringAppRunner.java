/*
 * Starts a Spring Boot application for the given class and arguments. It tags the startup thread's
 * log context with a random operationID and, at debug level, logs the classpath and the sorted
 * bean names once the context is up.
 */
package com.vmware.h4.common.app;

import java.util.Arrays;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;
import org.springframework.boot.SpringApplication;
import org.springframework.context.ApplicationContext;

public class SpringAppRunner {
    private static final Logger log = LoggerFactory.getLogger(SpringAppRunner.class);

    public static void run(Class<?> cls, String[] args) {
        MDC.put("operationID", UUID.randomUUID().toString());
        log.debug(System.getProperty("java.class.path"));
        ApplicationContext ctx = SpringApplication.run(cls, args);

        log.debug("Beans provided by Spring SpringAppRunner:");
        String[] beanNames = ctx.getBeanDefinitionNames();
        // Sorted so the debug listing of beans is alphabetical.
        Arrays.sort(beanNames);
        for (String beanName : beanNames) {
            log.debug(beanName);
        }

        log.debug("Application started.");
    }
}
