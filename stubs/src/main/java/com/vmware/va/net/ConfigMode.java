// Stand-in for the appliance management library's NIC address mode: addresses from DHCP or set statically.
package com.vmware.va.net;

public enum ConfigMode {
    DHCP, STATIC
}
