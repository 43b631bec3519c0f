package com.vmware.h4.common.va.os;

import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.vmware.h4.api.error.ApiError;
import com.vmware.h4.api.error.GenericServerExceptionProvider;
import com.vmware.subprocess.ShellResult;
import com.vmware.subprocess.Subprocess;
import com.vmware.va.security.AccountLockoutConfig;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A class for managing account lockout settings in H4 like try failures before account is locked, unlock time in seconds etc.
 */
public class AccountLockoutManager {
    private static final Logger log = LoggerFactory.getLogger(AccountLockoutManager.class);

    private static final String SUDO = "/usr/bin/sudo";

    /**
     * Helper script in H4 for retrieving account lockout configuration
     */
    private static final String ACCOUNT_LOCKOUT_CONFIG_SCRIPT = "/opt/vmware/h4/bin/get-account-lockout-conf.py";

    private final ObjectMapper objectMapper;
    private final GenericServerExceptionProvider genericServerExceptionProvider;

    /**
     * Constructs an AccountLockoutManager.
     *
     * @param objectMapper the objectMapper
     * @param genericServerExceptionProvider the exception provider
     */
    public AccountLockoutManager(ObjectMapper objectMapper, GenericServerExceptionProvider genericServerExceptionProvider) {
        this.objectMapper = objectMapper;
        this.genericServerExceptionProvider = genericServerExceptionProvider;
    }

    /**
     * Returns the defined account lockout settings.
     *
     * @return A {@link AccountLockoutConfig} containing the current settings for account lockout.
     */
    public AccountLockoutConfig getAccountLockoutConfiguration() {
        // Runs the helper through sudo and reads its stdout as JSON into AccountLockoutConfig.
        return execute(
                Arrays.asList(
                        SUDO,
                        ACCOUNT_LOCKOUT_CONFIG_SCRIPT
                ),
                AccountLockoutConfig.class
        );
    }

    /**
     * Executes a command returning a single object as result
     * @param args input parameters
     * @param cls return type
     * @return object of type cls if command was executed successfully
     * @param <T> result type
     */
    protected <T> T execute(List<String> args, Class<T> cls) {
        // Turns the Class into a JavaType so that both overloads share one implementation.
        return execute(args, objectMapper.constructType(cls));
    }

    /**
     * Executes a command
     * @param args input parameters
     * @param javaType return type
     * @return object of javaType if command was executed successfully
     * @param <T> result type
     */
    protected <T> T execute(List<String> args, JavaType javaType) {
        try {
            final ShellResult shellResult = Subprocess.exec(
                    null,
                    10 * 1000L,
                    null,
                    null,
                    args.toArray(new String[0])
            );

            // A non-zero exit is expected to leave an ApiError as JSON on stderr. If stderr is not
            // valid JSON, Jackson throws an IOException here, and that ends up in the
            // RuntimeException below instead of the provider's exception.
            if (shellResult.getExitCode() != 0) {
                final ApiError apiError = objectMapper.readValue(shellResult.getStderr(), ApiError.class);

                throw genericServerExceptionProvider.get(apiError);
            }

            // A Void result type skips parsing, so a command with empty stdout still succeeds.
            if (Void.class.equals(javaType.getRawClass())) {
                return null;
            }
            return objectMapper.readValue(shellResult.getStdout(), javaType);

        } catch (IOException e) {
            // Wraps I/O and JSON parse failures alike into an unchecked exception, with the
            // original as the cause.
            throw new RuntimeException(e);
        }
    }
}
