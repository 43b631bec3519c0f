// Stand-in for the shell-run library: runs a command with ProcessBuilder, feeds it stdin, pumps its output
// and returns the exit code with stdout and stderr.
package com.vmware.subprocess;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.BiFunction;

public final class Subprocess {

    /** Timeout used by the overloads that take none. */
    public static final long DEFAULT_TIMEOUT = TimeUnit.MINUTES.toMillis(10);

    private Subprocess() {
    }

    public static ShellResult exec(String... cmd) throws IOException {
        return exec(0, DEFAULT_TIMEOUT, null, null, null, null, cmd);
    }

    public static ShellResult exec(long timeoutMillis, String... cmd) throws IOException {
        return exec(0, timeoutMillis, null, null, null, null, cmd);
    }

    public static ShellResult exec(Integer allowedExitCode, String stdin, Map<String, String> env, String... cmd)
            throws IOException {
        return exec(allowedExitCode, DEFAULT_TIMEOUT, stdin, env, null, null, cmd);
    }

    public static ShellResult exec(Integer allowedExitCode, long timeoutMillis, String stdin, Map<String, String> env,
                                   String... cmd) throws IOException {
        return exec(allowedExitCode, timeoutMillis, stdin, env, null, null, cmd);
    }

    /**
     * Runs cmd. A null allowedExitCode accepts every exit code; otherwise any other code raises
     * BadExitCodeException. stdin (if any) is written to the process and closed. The pump factories
     * build the threads that read stdout and stderr (null: plain LinePumpThread). A run longer than
     * timeoutMillis is killed and reported as IOException.
     */
    public static ShellResult exec(Integer allowedExitCode, long timeoutMillis, String stdin, Map<String, String> env,
                                   BiFunction<InputStream, OutputStream, ? extends LinePumpThread> stdoutPump,
                                   BiFunction<InputStream, OutputStream, ? extends LinePumpThread> stderrPump,
                                   String... cmd) throws IOException {
        ProcessBuilder pb = new ProcessBuilder(cmd);
        if (env != null) {
            pb.environment().putAll(env);
        }
        Process process = pb.start();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ByteArrayOutputStream err = new ByteArrayOutputStream();
        LinePumpThread outPump = stdoutPump == null ? new LinePumpThread(process.getInputStream(), out)
                : stdoutPump.apply(process.getInputStream(), out);
        LinePumpThread errPump = stderrPump == null ? new LinePumpThread(process.getErrorStream(), err)
                : stderrPump.apply(process.getErrorStream(), err);
        outPump.start();
        errPump.start();
        try (OutputStream processIn = process.getOutputStream()) {
            if (stdin != null) {
                processIn.write(stdin.getBytes(StandardCharsets.UTF_8));
                processIn.write('\n');
            }
        } catch (IOException e) {
            // the process does not read stdin
        }
        try {
            long timeout = timeoutMillis > 0 ? timeoutMillis : DEFAULT_TIMEOUT;
            if (!process.waitFor(timeout, TimeUnit.MILLISECONDS)) {
                process.destroyForcibly();
                throw new IOException("Command '" + String.join(" ", cmd) + "' timed out after " + timeout + " ms");
            }
            outPump.join(TimeUnit.SECONDS.toMillis(10));
            errPump.join(TimeUnit.SECONDS.toMillis(10));
        } catch (InterruptedException e) {
            process.destroyForcibly();
            Thread.currentThread().interrupt();
            throw new IOException("Interrupted while running '" + String.join(" ", cmd) + "'", e);
        }
        ShellResult result;
        synchronized (out) {
            result = new ShellResult(process.exitValue(), out.toString(StandardCharsets.UTF_8),
                    err.toString(StandardCharsets.UTF_8));
        }
        if (allowedExitCode != null && result.getExitCode() != allowedExitCode) {
            throw new BadExitCodeException(String.join(" ", cmd), result);
        }
        return result;
    }
}
