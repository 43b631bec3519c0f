// Stand-in for the virtualization manager client library's vlsi.client.http.HttpSettings.
package com.vmware.vlsi.client.http;

public class HttpSettings {
}
