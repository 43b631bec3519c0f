// Stand-in for the data mover client library's ApiFault: an error the data mover reported, with its code,
// message and message arguments.
package com.vmware.h4dm.client.fault;

public class ApiFault extends RuntimeException {
    public final String code;
    public final String msg;
    public final String[] args;

    public ApiFault(String code, String msg, String... args) {
        super(code + ": " + msg);
        this.code = code;
        this.msg = msg;
        this.args = args;
    }
}
