// Stand-in for the appliance management library's DNS settings: name servers and search domains.
package com.vmware.va.net;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

public class DnsConfig {
    public final List<String> servers;
    public final List<String> searchDomains;

    @JsonCreator
    public DnsConfig(@JsonProperty("servers") List<String> servers,
                     @JsonProperty("searchDomains") List<String> searchDomains) {
        this.servers = servers;
        this.searchDomains = searchDomains;
    }
}
