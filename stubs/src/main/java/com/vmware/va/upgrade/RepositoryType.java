// Stand-in for the appliance management library's kind of update repository.
package com.vmware.va.upgrade;

public enum RepositoryType {
    CDROM, ONLINE, CUSTOM
}
