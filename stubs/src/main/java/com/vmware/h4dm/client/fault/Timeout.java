// Stand-in for the data mover client library's Timeout fault: an operation of the data mover timed out.
package com.vmware.h4dm.client.fault;

public class Timeout extends ApiFault {
    public Timeout(String operation) {
        super("Timeout", "Operation " + operation + " timed out", operation);
    }
}
