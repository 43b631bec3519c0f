// Stand-in for the data mover client library's task error: code, message and message arguments.
package com.vmware.h4dm.client;

import java.util.List;

public class TaskError {
    public final String code;
    public final String msg;
    public final List<String> args;

    public TaskError(String code, String msg, List<String> args) {
        this.code = code;
        this.msg = msg;
        this.args = args;
    }
}
