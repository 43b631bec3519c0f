// Stand-in for the shell-run library's exception: the process ended with an exit code the caller did not allow.
package com.vmware.subprocess;

public class BadExitCodeException extends RuntimeException {
    public final ShellResult shellResult;

    public BadExitCodeException(String command, ShellResult shellResult) {
        super("Command '" + command + "' ended with exit code " + shellResult.getExitCode());
        this.shellResult = shellResult;
    }
}
