// Stand-in for the shell-run library's result: exit code and the collected output of one process run.
package com.vmware.subprocess;

public class ShellResult {
    private final int exitCode;
    private final String stdout;
    private final String stderr;

    public ShellResult(int exitCode, String stdout, String stderr) {
        this.exitCode = exitCode;
        this.stdout = stdout == null ? "" : stdout;
        this.stderr = stderr == null ? "" : stderr;
    }

    public int getExitCode() {
        return exitCode;
    }

    public String getStdout() {
        return stdout;
    }

    public String getStderr() {
        return stderr;
    }

    @Override
    public String toString() {
        return "ShellResult{exitCode=" + exitCode + ", stdout='" + stdout + "', stderr='" + stderr + "'}";
    }
}
