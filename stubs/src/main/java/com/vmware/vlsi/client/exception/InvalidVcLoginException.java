// Stand-in for the virtualization manager client library's vlsi.client.exception.InvalidVcLoginException.
package com.vmware.vlsi.client.exception;

public class InvalidVcLoginException extends RuntimeException {
}
