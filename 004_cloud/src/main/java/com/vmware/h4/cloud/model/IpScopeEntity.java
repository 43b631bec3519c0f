/*
 * Persists one IP scope of a network descriptor as a row linked to its
 * VAppNetworkDescriptorEntity. Scalar settings are copied as they are. The IP range list and the
 * allocated address list are each flattened into one comma-separated string on construction and
 * split back into lists in toIpScope. The encode and decode helpers must stay symmetric, since
 * what one writes the other reads.
 */
package com.vmware.h4.cloud.model;

import com.vmware.h4.cloud.api.model.replication.vapp.VAppNetworkDescriptor;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.ForeignKey;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;

@Entity
@Table(name = "vappnetworkdescriptor_ipscopes")
public class IpScopeEntity {

    @Id
    @GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "vappnetworkdescriptor_ipscopes_seq_gen")
    @SequenceGenerator(name = "vappnetworkdescriptor_ipscopes_seq_gen",
                        sequenceName = "vappnetworkdescriptor_ipscopes_id_seq")
    private int id;

    private Boolean isInherited;
    private String gateway;
    private String netmask;
    private String primaryDns;
    private String secondaryDns;
    private String dnsSuffix;
    private Boolean isEnabled;
    /**
     * The encoded ranges have the same 16384-character limit as the allocated addresses below.
     */
    @Column(length = 16384)
    private String ipRanges;
    /**
     * The joined addresses must fit in 16384 characters.
     */
    @Column(length = 16384)
    private String allocatedIpAddresses;

    /**
     * The owner is required because the join column is not nullable; the lazy fetch loads the
     * network only when it is accessed.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(foreignKey = @ForeignKey(name = "fk_network"), nullable = false)
    private VAppNetworkDescriptorEntity network;

    public IpScopeEntity() {
    }

    /**
     * Expects non-null ipRanges and allocatedIpAddresses lists in ipScope, since both are encoded
     * here.
     */
    public IpScopeEntity(VAppNetworkDescriptor.IpScope ipScope, VAppNetworkDescriptorEntity network) {
        this.isInherited = ipScope.isInherited;
        this.gateway = ipScope.gateway;
        this.netmask = ipScope.netmask;
        this.primaryDns = ipScope.primaryDns;
        this.secondaryDns = ipScope.secondaryDns;
        this.dnsSuffix = ipScope.dnsSuffix;
        this.isEnabled = ipScope.isEnabled;
        this.ipRanges = encodeIpRanges(ipScope.ipRanges);
        this.allocatedIpAddresses = encodeAllocatedIpAddresses(ipScope.allocatedIpAddresses);
        this.network = network;
    }

    public Boolean isInherited() {
        return isInherited;
    }

    public void setInherited(Boolean inherited) {
        isInherited = inherited;
    }

    public String getGateway() {
        return gateway;
    }

    public void setGateway(String gateway) {
        this.gateway = gateway;
    }

    public String getNetmask() {
        return netmask;
    }

    public void setNetmask(String netmask) {
        this.netmask = netmask;
    }

    public String getPrimaryDns() {
        return primaryDns;
    }

    public void setPrimaryDns(String primaryDns) {
        this.primaryDns = primaryDns;
    }

    public String getSecondaryDns() {
        return secondaryDns;
    }

    public void setSecondaryDns(String secondaryDns) {
        this.secondaryDns = secondaryDns;
    }

    public String getDnsSuffix() {
        return dnsSuffix;
    }

    public void setDnsSuffix(String dnsSuffix) {
        this.dnsSuffix = dnsSuffix;
    }

    public Boolean isEnabled() {
        return isEnabled;
    }

    public void setEnabled(Boolean enabled) {
        isEnabled = enabled;
    }

    public String getIpRanges() {
        return ipRanges;
    }

    public void setIpRanges(String ipRanges) {
        this.ipRanges = ipRanges;
    }

    public String getAllocatedIpAddresses() {
        return allocatedIpAddresses;
    }

    public void setAllocatedIpAddresses(String allocatedIpAddresses) {
        this.allocatedIpAddresses = allocatedIpAddresses;
    }

    /**
     * The generated id and the owning network are not part of the result.
     */
    public VAppNetworkDescriptor.IpScope toIpScope() {
        return new VAppNetworkDescriptor.IpScope(
                this.isInherited,
                this.gateway,
                this.netmask,
                this.primaryDns,
                this.secondaryDns,
                this.dnsSuffix,
                this.isEnabled,
                decodeIpRanges(this.ipRanges),
                decodeAllocatedIpAddresses(this.allocatedIpAddresses)
        );
    }

    // Stored as "start-end" pairs joined by commas
    private static String encodeIpRanges(List<VAppNetworkDescriptor.IpRange> ipRanges) {
        return String.join(",", ipRanges.stream()
                .map(ipRange -> ipRange.startAddress + "-" + ipRange.endAddress)
                .collect(Collectors.toList()));
    }

    private static List<VAppNetworkDescriptor.IpRange> decodeIpRanges(String ipRangesStr) {
        // The empty case returns an immutable list, so callers must not add to it.
        List<VAppNetworkDescriptor.IpRange> ipRanges = Collections.emptyList();
        // The empty check matters: "".split(",") yields one empty element, whose split("-") has no
        // second part, so range[1] would throw. With the example string, the comma split gives two
        // pieces and each "-" split gives a start and an end.
        if (!ipRangesStr.isEmpty()) {
            ipRanges = Arrays.asList(ipRangesStr.split(",")).stream().map(ipRange -> {
                String[] range = ipRange.split("-");
                return new VAppNetworkDescriptor.IpRange(range[0], range[1]);
            }).collect(Collectors.toList());
        }
        return ipRanges;
    }

    private static String encodeAllocatedIpAddresses(List<String> allocatedIpAddresses) {
        return String.join(",", allocatedIpAddresses);
    }

    private static List<String> decodeAllocatedIpAddresses(String allocatedIpAddressesStr) {
        List<String> allocatedIpAddresses = Collections.emptyList();
        // Without the empty check, "".split(",") would return one empty string, and the scope
        // would read back with a single blank address. The non-empty result from Arrays.asList is
        // fixed-size, so elements cannot be added or removed.
        if (!allocatedIpAddressesStr.isEmpty()) {
            allocatedIpAddresses = Arrays.asList(allocatedIpAddressesStr.split(","));
        }
        return allocatedIpAddresses;
    }

}
