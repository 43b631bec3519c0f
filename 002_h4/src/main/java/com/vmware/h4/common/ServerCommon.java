/*
 * Declares an empty public class with no members.
 */
package com.vmware.h4.common;

public class ServerCommon {
}
