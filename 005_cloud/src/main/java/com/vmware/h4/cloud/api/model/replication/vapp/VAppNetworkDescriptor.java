package com.vmware.h4.cloud.api.model.replication.vapp;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.vmware.h4.api.versioning.Since;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.Collections;
import java.util.List;
import java.util.Objects;

/**
 * The descriptor of vApp network.
 */
@ApiModel(description = "The descriptor of vApp network.")
public class VAppNetworkDescriptor {

    /**
     * The name of the vApp network descriptor.
     */
    @ApiModelProperty(
            value = "The name of the vApp network descriptor.",
            example = "myvappnetworkdescriptor"
    )
    public final String name;

    /**
     * The ID of the parent.
     */
    @ApiModelProperty(
            value = "The ID of the parent.",
            example = "b879c7ba-461e-46fe-af51-8208c063002e"
    )
    public final String parentId;

    /**
     * The name of the parent.
     */
    @ApiModelProperty(
            value = "The name of the parent.",
            example = "myparent"
    )
    public final String parentName;

    /**
     * Isolation type of the network. If ParentNetwork is specified, this property controls connectivity to the parent.
     * One of: bridged (connected directly to the ParentNetwork), isolated (not connected to any other network),
     * natRouted (connected to the ParentNetwork via a NAT service)
     */
    @ApiModelProperty(
            value = "Isolation type of the network. If ParentNetwork is specified, this property controls connectivity to the parent. "
                    + "One of: bridged (connected directly to the ParentNetwork), isolated (not connected to any other network), "
                    + "natRouted (connected to the ParentNetwork via a NAT service)",
            example = "bridged"
    )
    public final String fenceMode;

    /**
     * A list of IP scopes for the network.
     */
    @ApiModelProperty(
            value = "A list of IP scopes for the network."
    )
    public final List<IpScope> ipScopes;

    /**
     * DHCP network service.
     */
    @ApiModelProperty(
            value = "DHCP network service."
    )
    public final DhcpService dhcpService;

    /**
     * Network firewall service.
     */
    @ApiModelProperty(
            value = "Network firewall service."
    )
    public final FirewallService firewallService;

    /**
     * NAT network service.
     */
    @ApiModelProperty(
            value = "NAT network service."
    )
    public final NatService natService;

    /**
     * The external IP address of the router.
     */
    @ApiModelProperty(
            value = "The external IP address of the router.",
            example = "10.20.30.40"
    )
    @Since("4.6")
    public final String routerExternalIp;

    /**
     * Creates instance of {@link VAppNetworkDescriptor}.
     *
     * @param name            The name of the vApp network descriptor.
     * @param parentId        The ID of the parent.
     * @param fenceMode       Isolation type of the network. If ParentNetwork is specified, this property controls
     *                        connectivity to the parent. One of: bridged (connected directly to the ParentNetwork), isolated
     *                        (not connected to any other network), natRouted (connected to the ParentNetwork via a NAT service)
     * @param ipScopes        The network IP scopes.
     * @param dhcpService     The network DHCP service.
     * @param firewallService The network firewall service.
     * @param natService      The NAT service.
     * @param routerExternalIp THe external IP address of the internal router.
     */
    @JsonCreator
    public VAppNetworkDescriptor(
            @JsonProperty("name") String name,
            @JsonProperty("parentId") String parentId,
            @JsonProperty("parentName") String parentName,
            @JsonProperty("fenceMode") String fenceMode,
            @JsonProperty("ipScopes") List<IpScope> ipScopes,
            @JsonProperty("dhcpService") DhcpService dhcpService,
            @JsonProperty("firewallService") FirewallService firewallService,
            @JsonProperty("natService") NatService natService,
            @JsonProperty("routerExternalIp") String routerExternalIp) {
        // Values are stored without checks. fenceMode is kept even if it is none of bridged,
        // isolated or natRouted. Any field other than ipScopes may be null, and Jackson passes
        // null for any object-typed key missing from the JSON, routerExternalIp included.
        this.name = name;
        this.parentId = parentId;
        this.parentName = parentName;
        this.fenceMode = fenceMode;
        // Collections.unmodifiableList throws NullPointerException on null. A descriptor therefore
        // cannot be constructed, or read from JSON, without an ipScopes value, though an empty
        // list is accepted. The wrapper is a read-only view over the caller's list, not a copy, so
        // later changes the caller makes to that list still show through here.
        this.ipScopes = Collections.unmodifiableList(ipScopes);
        this.dhcpService = dhcpService;
        this.firewallService = firewallService;
        this.natService = natService;
        this.routerExternalIp = routerExternalIp;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        // The getClass() check means an instance of a subclass is never equal to an instance of
        // this class, even with equal fields. The null test comes first so that other.getClass()
        // is never called on null.
        if (other == null || getClass() != other.getClass()) {
            return false;
        }
        VAppNetworkDescriptor that = (VAppNetworkDescriptor) other;
        // Lists compare element by element in order, so two descriptors holding the same IP scopes
        // in a different order are not equal. The unmodifiable wrapper compares equal to a plain
        // list holding the same elements.
        return Objects.equals(name, that.name)
                && Objects.equals(parentId, that.parentId)
                && Objects.equals(parentName, that.parentName)
                && Objects.equals(fenceMode, that.fenceMode)
                && Objects.equals(ipScopes, that.ipScopes)
                && Objects.equals(dhcpService, that.dhcpService)
                && Objects.equals(firewallService, that.firewallService)
                && Objects.equals(natService, that.natService)
                && Objects.equals(routerExternalIp, that.routerExternalIp);
    }

    /**
     * Every field is final, but lists inside the nested objects may still be changed by whoever
     * built them. The hash of a descriptor held in a hash-based collection can then move, so those
     * lists must not change while the descriptor is used as a key.
     */
    @Override
    public int hashCode() {
        // This must hash exactly the fields that equals compares, so that equal descriptors get
        // equal hashes. A new field goes into both. Objects.hash counts a null field as 0.
        return Objects.hash(name, parentId, parentName, fenceMode, ipScopes, dhcpService, firewallService, natService, routerExternalIp);
    }

    @Override
    public String toString() {
        // Null fields print as null; string fields print in quotes, so a null name shows as
        // 'null'. Nested objects and lists print through their own toString, so the output grows
        // with the number of scopes and rules.
        return "VAppNetworkDescriptor{" +
                "name='" + name + '\'' +
                ", parentId='" + parentId + '\'' +
                ", parentName='" + parentName + '\'' +
                ", fenceMode='" + fenceMode + '\'' +
                ", ipScopes=" + ipScopes +
                ", dhcpService=" + dhcpService +
                ", firewallService=" + firewallService +
                ", natService=" + natService +
                ", routerExternalIp=" + routerExternalIp +
                '}';
    }

    /**
     * Specify network settings like gateway, network mask, DNS servers, IP ranges, etc.
     */
    @ApiModel(description = "Specify network settings like gateway, network mask, DNS servers, IP ranges, etc.")
    public static class IpScope {

        /**
         * Indicates whether the IP scope is inherit from parent network.
         */
        @ApiModelProperty(
                value = "Indicates whether the IP scope is inherit from parent network.",
                example = "true"
        )
        public final Boolean isInherited;

        /**
         * The gateway of the network.
         */
        @ApiModelProperty(
                value = "The gateway of the network. ",
                example = "192.168.4.1"
        )
        public final String gateway;

        /**
         * Contains the network mask.
         */
        @ApiModelProperty(
                value = "Contains the network mask.",
                example = "255.255.225.0"
        )
        public final String netmask;

        /**
         * The primary DNS server.
         */
        @ApiModelProperty(
                value = "The primary DNS server.",
                example = "8.8.8.8"
        )
        public final String primaryDns;

        /**
         * The secondary DNS server.
         */
        @ApiModelProperty(
                value = "The secondary DNS server.",
                example = "8.8.4.4"
        )
        public final String secondaryDns;

        /**
         * The DNS suffix.
         */
        @ApiModelProperty(
                value = "The DNS suffix.",
                example = "acme.com"
        )
        public final String dnsSuffix;

        /**
         * Indicates if subnet is enabled or not. Default value is true.
         */
        @ApiModelProperty(
                value = "Indicates if subnet is enabled or not. Default value is true.",
                example = "true"
        )
        public final Boolean isEnabled;

        /**
         * IP ranges used for static pool allocation in the network.
         */
        @ApiModelProperty(
                value = "IP ranges used for static pool allocation in the network.",
                example = "[{\"startAddress\":\"10.71.80.0\",\"endAddress\":\"10.71.80.255\"}]"
        )
        public final List<IpRange> ipRanges;

        /**
         * Read-only list of allocated IP addresses in the network.
         */
        @ApiModelProperty(
                value = "Read-only list of allocated IP addresses in the network.",
                example = "[\"10.71.81.55\"]"
        )
        public final List<String> allocatedIpAddresses;

        /**
         * Creates instance of {@link IpScope}.
         *
         * @param isInherited          Indicates whether the IP scope is inherit from parent network.
         * @param gateway              The gateway of the network.
         * @param netmask              Contains the network mask.
         * @param primaryDns           The primary DNS server.
         * @param secondaryDns         The secondary DNS server.
         * @param dnsSuffix            The DNS suffix.
         * @param isEnabled            Indicates if subnet is enabled or not. Default value is true.
         * @param ipRanges             IP ranges used for static pool allocation in the network.
         * @param allocatedIpAddresses Read-only list of allocated IP addresses in the network.
         */
        @JsonCreator
        public IpScope(
                @JsonProperty("isInherited") Boolean isInherited,
                @JsonProperty("gateway") String gateway,
                @JsonProperty("netmask") String netmask,
                @JsonProperty("primaryDns") String primaryDns,
                @JsonProperty("secondaryDns") String secondaryDns,
                @JsonProperty("dnsSuffix") String dnsSuffix,
                @JsonProperty("isEnabled") Boolean isEnabled,
                @JsonProperty("ipRanges") List<IpRange> ipRanges,
                @JsonProperty("allocatedIpAddresses") List<String> allocatedIpAddresses) {
            // No defaults are filled in here. An absent isEnabled stays null even though its
            // documented default is true, and isInherited also stays null. Gateway, mask and DNS
            // values are plain strings that are neither parsed nor checked.
            this.isInherited = isInherited;
            this.gateway = gateway;
            this.netmask = netmask;
            this.primaryDns = primaryDns;
            this.secondaryDns = secondaryDns;
            this.dnsSuffix = dnsSuffix;
            this.isEnabled = isEnabled;
            // The list is stored as passed and is not wrapped, unlike ipScopes in the outer class.
            // Null stays null, and the caller can still change the contents after construction,
            // which changes the results of equals and hashCode.
            this.ipRanges = ipRanges;
            this.allocatedIpAddresses = allocatedIpAddresses;
        }

        @Override
        public boolean equals(Object other) {
            if (this == other) {
                return true;
            }
            if (other == null || getClass() != other.getClass()) {
                return false;
            }
            IpScope ipScope = (IpScope) other;
            // This compares the same set of fields as hashCode, in a different order. The order
            // only decides which comparison fails first.
            return Objects.equals(isInherited, ipScope.isInherited)
                    && Objects.equals(isEnabled, ipScope.isEnabled)
                    && Objects.equals(gateway, ipScope.gateway)
                    && Objects.equals(netmask, ipScope.netmask)
                    && Objects.equals(primaryDns, ipScope.primaryDns)
                    && Objects.equals(secondaryDns, ipScope.secondaryDns)
                    && Objects.equals(dnsSuffix, ipScope.dnsSuffix)
                    && Objects.equals(ipRanges, ipScope.ipRanges)
                    && Objects.equals(allocatedIpAddresses, ipScope.allocatedIpAddresses);
        }

        @Override
        public int hashCode() {
            // Keep this field list in step with equals above.
            return Objects.hash(isInherited, gateway, netmask, primaryDns, secondaryDns, dnsSuffix, isEnabled, ipRanges, allocatedIpAddresses);
        }

        @Override
        public String toString() {
            return "IpScope{" +
                    "isInherited=" + isInherited +
                    ", gateway='" + gateway + '\'' +
                    ", netmask='" + netmask + '\'' +
                    ", primaryDns='" + primaryDns + '\'' +
                    ", secondaryDns='" + secondaryDns + '\'' +
                    ", dnsSuffix='" + dnsSuffix + '\'' +
                    ", isEnabled=" + isEnabled +
                    ", ipRanges=" + ipRanges +
                    ", allocatedIpAddresses=" + allocatedIpAddresses +
                    '}';
        }
    }

    /**
     * Represents a range of IP addresses, start and end inclusive.
     */
    @ApiModel(description = "Represents a range of IP addresses, start and end inclusive.")
    public static class IpRange {

        /**
         * Start address of the IP range.
         */
        @ApiModelProperty(
                value = "Start address of the IP range.",
                example = "10.71.80.0"
        )
        public final String startAddress;

        /**
         * End address of the IP range.
         */
        @ApiModelProperty(
                value = "End address of the IP range.",
                example = "10.71.80.255"
        )
        public final String endAddress;

        /**
         * Creates instance of {@link IpRange}.
         *
         * @param startAddress Start address of the IP range.
         * @param endAddress   End address of the IP range.
         */
        @JsonCreator
        public IpRange(
                @JsonProperty("startAddress") String startAddress,
                @JsonProperty("endAddress") String endAddress) {
            this.startAddress = startAddress;
            this.endAddress = endAddress;
        }

        @Override
        public boolean equals(Object other) {
            if (this == other) {
                return true;
            }
            if (other == null || getClass() != other.getClass()) {
                return false;
            }
            IpRange ipRange = (IpRange) other;
            // This compares the address text only, so the same address written in two different
            // forms does not compare equal.
            return Objects.equals(startAddress, ipRange.startAddress)
                    && Objects.equals(endAddress, ipRange.endAddress);
        }

        @Override
        public int hashCode() {
            return Objects.hash(startAddress, endAddress);
        }

        @Override
        public String toString() {
            return "IpRange{" +
                    "startAddress='" + startAddress + '\'' +
                    ", endAddress='" + endAddress + '\'' +
                    '}';
        }
    }

    /**
     * Represents a DHCP network service.
     */
    @ApiModel(description = "Represents a DHCP network service.")
    public static class DhcpService {

        /**
         * Enable or disable the service using this flag.
         */
        @ApiModelProperty(
                value = "Enable or disable the service using this flag.",
                example = "true"
        )
        public final boolean isEnabled;

        /**
         * Default lease in seconds for DHCP addresses.
         */
        @ApiModelProperty(
                value = "Default lease in seconds for DHCP addresses.",
                example = "86400"
        )
        public final Integer defaultLeaseTime;

        /**
         * Max lease in seconds for DHCP addresses.
         */
        @ApiModelProperty(
                value = "Max lease in seconds for DHCP addresses.",
                example = "86400"
        )
        public final Integer maxLeaseTime;

        /**
         * IP range for DHCP addresses.
         */
        @ApiModelProperty(
                value = "IP range for DHCP addresses.",
                example = "[{\"startAddress\":\"10.71.80.0\",\"endAddress\":\"10.71.80.255\"}]"
        )
        public final IpRange ipRange;

        /**
         * Router IP.
         */
        @ApiModelProperty(
                value = "Router IP.",
                example = "192.168.0.1"
        )
        public final String routerIp;

        /**
         * The subnet mask.
         */
        @ApiModelProperty(
                value = "The subnet mask.",
                example = "255.255.255.0"
        )
        public final String subMask;

        /**
         * The primary DNS server.
         */
        @ApiModelProperty(
                value = "The primary DNS server.",
                example = "8.8.8.8"
        )
        public final String primaryNameServer;

        /**
         * The secondary DNS server.
         */
        @ApiModelProperty(
                value = "The secondary DNS server.",
                example = "8.8.4.4"
        )
        public final String secondaryNameServer;

        /**
         * The domain name.
         */
        @ApiModelProperty(
                value = "The domain name.",
                example = "acme.com"
        )
        public final String domainName;

        /**
         * Creates instance of {@link DhcpService}.
         *
         * @param isEnabled           Enable or disable the service using this flag.
         * @param defaultLeaseTime    Default lease in seconds for DHCP addresses.
         * @param maxLeaseTime        Max lease in seconds for DHCP addresses.
         * @param ipRange             IP range for DHCP addresses.
         * @param routerIp            Router IP.
         * @param subMask             The subnet mask.
         * @param primaryNameServer   The primary DNS server.
         * @param secondaryNameServer The secondary DNS server.
         * @param domainName          The domain name.
         */
        @JsonCreator
        public DhcpService(
                @JsonProperty("isEnabled") boolean isEnabled,
                @JsonProperty("defaultLeaseTime") Integer defaultLeaseTime,
                @JsonProperty("maxLeaseTime") Integer maxLeaseTime,
                @JsonProperty("ipRange") IpRange ipRange,
                @JsonProperty("routerIp") String routerIp,
                @JsonProperty("subMask") String subMask,
                @JsonProperty("primaryNameServer") String primaryNameServer,
                @JsonProperty("secondaryNameServer") String secondaryNameServer,
                @JsonProperty("domainName") String domainName) {
            // isEnabled is a primitive here, while the other classes use Boolean, so it is never
            // null. With Jackson's default settings an absent key arrives as false.
            this.isEnabled = isEnabled;
            // Lease times are in seconds: the example 86400 is 24 × 3600, one day. Both values may
            // be null, and nothing here checks that defaultLeaseTime is no larger than
            // maxLeaseTime.
            this.defaultLeaseTime = defaultLeaseTime;
            this.maxLeaseTime = maxLeaseTime;
            // This is a single range, unlike the ipRanges list of IpScope.
            this.ipRange = ipRange;
            this.routerIp = routerIp;
            this.subMask = subMask;
            this.primaryNameServer = primaryNameServer;
            this.secondaryNameServer = secondaryNameServer;
            this.domainName = domainName;
        }

        @Override
        public boolean equals(Object other) {
            if (this == other) {
                return true;
            }
            if (other == null || getClass() != other.getClass()) {
                return false;
            }
            DhcpService that = (DhcpService) other;
            // The primitive flag is compared with ==; the boxed fields go through Objects.equals
            // so that null on either side is handled.
            return isEnabled == that.isEnabled
                    && Objects.equals(defaultLeaseTime, that.defaultLeaseTime)
                    && Objects.equals(maxLeaseTime, that.maxLeaseTime)
                    && Objects.equals(ipRange, that.ipRange)
                    && Objects.equals(routerIp, that.routerIp)
                    && Objects.equals(subMask, that.subMask)
                    && Objects.equals(primaryNameServer, that.primaryNameServer)
                    && Objects.equals(secondaryNameServer, that.secondaryNameServer)
                    && Objects.equals(domainName, that.domainName);
        }

        @Override
        public int hashCode() {
            // Objects.hash boxes the primitive flag, so true and false hash consistently with the
            // == comparison in equals.
            return Objects.hash(isEnabled, defaultLeaseTime, maxLeaseTime, ipRange, routerIp, subMask, primaryNameServer, secondaryNameServer, domainName);
        }

        @Override
        public String toString() {
            return "DhcpService{" +
                    "isEnabled=" + isEnabled +
                    ", defaultLeaseTime=" + defaultLeaseTime +
                    ", maxLeaseTime=" + maxLeaseTime +
                    ", ipRange=" + ipRange +
                    ", routerIp='" + routerIp + '\'' +
                    ", subMask='" + subMask + '\'' +
                    ", primaryNameServer='" + primaryNameServer + '\'' +
                    ", secondaryNameServer='" + secondaryNameServer + '\'' +
                    ", domainName='" + domainName + '\'' +
                    '}';
        }
    }

    /**
     * Represents a network firewall service.
     */
    @ApiModel(description = "Represents a network firewall service.")
    public static class FirewallService {

        /**
         * Default action of the firewall.
         * One of: drop (Default. Drop packets that match the rule.), allow (Allow packets that match the rule to pass through the firewall)
         */
        @ApiModelProperty(
                value = "Default action of the firewall. One of: drop (Default. Drop packets that match the rule.), "
                        + "allow (Allow packets that match the rule to pass through the firewall)",
                example = "allow"
        )
        public final String defaultAction;

        /**
         * Flag to enable logging for default action. Default value is false.
         */
        @ApiModelProperty(
                value = "Flag to enable logging for default action. Default value is false.",
                example = "false"
        )
        public final Boolean logDefaultAction;

        /**
         * Enable or disable the service using this flag
         */
        @ApiModelProperty(
                value = "Enable or disable the service using this flag",
                example = "true"
        )
        public final Boolean isEnabled;

        /**
         * List of firewall rules.
         */
        @ApiModelProperty(
                value = "List of firewall rules.",
                example = "[]"
        )
        public final List<FirewallRule> firewallRules;

        /**
         * Creates instance of {@link FirewallService}.
         *
         * @param defaultAction  Default action of the firewall.
         * @param logDefaultAction  Flag to enable logging for default action. Default value is false.
         * @param isEnabled Enable or disable the service using this flag.
         * @param firewallRules List of firewall rules.
         */
        @JsonCreator
        public FirewallService(@JsonProperty("defaultAction") String defaultAction,
                @JsonProperty("logDefaultAction") Boolean logDefaultAction,
                @JsonProperty("isEnabled") Boolean isEnabled, @JsonProperty("firewallRules") List<FirewallRule> firewallRules) {
            // Stored as passed. logDefaultAction and isEnabled stay null when absent rather than
            // taking the documented default of false, and defaultAction is kept even if it is
            // neither drop nor allow.
            this.defaultAction = defaultAction;
            this.logDefaultAction = logDefaultAction;
            this.isEnabled = isEnabled;
            // The rule list is stored as passed. Null stays null, and changes the caller makes to
            // the list show up here and in equals and hashCode.
            this.firewallRules = firewallRules;
        }

        @Override public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            // This uses instanceof, unlike the getClass() check in the outer class, IpScope,
            // IpRange and DhcpService. A subclass instance with equal fields therefore compares
            // equal. Null falls through to false because instanceof is false for null.
            if (!(o instanceof FirewallService)) {
                return false;
            }
            FirewallService that = (FirewallService) o;
            // This compares all four fields that hashCode uses. A new field has to be added to
            // both.
            return Objects.equals(defaultAction, that.defaultAction) && Objects
                    .equals(logDefaultAction, that.logDefaultAction) && Objects
                    .equals(isEnabled, that.isEnabled) && Objects.equals(firewallRules, that.firewallRules);
        }

        @Override public int hashCode() {
            return Objects.hash(defaultAction, logDefaultAction, isEnabled, firewallRules);
        }

        @Override public String toString() {
            return "FirewallService{" + "defaultAction='" + defaultAction + '\'' + ", logDefaultAction="
                    + logDefaultAction + ", isEnabled=" + isEnabled + ", firewallRules=" + firewallRules + '}';
        }
    }

    /**
     * Represents a firewall rule.
     */
    @ApiModel(description = "Represents a firewall rule.")
    public static class FirewallRule {

        /**
         * Firewall rule identifier.
         */
        @ApiModelProperty(
                value = "Firewall rule identifier.",
                example = "3b09cb36-1736-4bbf-a693-1a4947bdfeee"
        )
        public final String id;

        /**
         * The position of the firewall rule.
         */
        @ApiModelProperty(
                value = "The position of the firewall rule.",
                example = "1"
        )
        @Since("4")
        public final Integer position;

        /**
         * Used to enable or disable the firewall rule. Default value is true.
         */
        @ApiModelProperty(
                value = "Used to enable or disable the firewall rule. Default value is true.",
                example = "true"
        )
        public final Boolean isEnabled;

        /**
         * For DNATed traffic, match the firewall rules only after the destination IP is translated.
         */
        @ApiModelProperty(
                value = "For DNATed traffic, match the firewall rules only after the destination IP is translated.",
                example = "true"
        )
        public final Boolean matchOnTranslate;

        /**
         * A description of the rule.
         */
        @ApiModelProperty(
                value = "A description of the rule.",
                example = "Some description."
        )
        public final String description;

        /**
         * One of: drop (drop packets that match the rule), allow (allow packets that match the rule to pass through the firewall)
         */
        @ApiModelProperty(
                value = "One of: drop (drop packets that match the rule), allow (allow packets that match the rule to pass through the firewall)",
                example = "allow"
        )
        public final String policy;

        /**
         * Specify the protocols to which the rule should be applied.
         */
        @ApiModelProperty(
                value = "Specify the protocols to which the rule should be applied."
        )
        public final FirewallRuleProtocol protocol;

        /**
         * ICMP subtype. One of: address-mask-request, address-mask-reply, destination-unreachable, echo-request, echo-reply,
         * parameter-problem, redirect, router-advertisement, router-solicitation, source-quench, time-exceeded, timestamp-request,
         * timestamp-reply, any.
         */
        @ApiModelProperty(
                value = "ICMP subtype. One of: address-mask-request, address-mask-reply, destination-unreachable, echo-request, echo-reply, "
                        + "parameter-problem, redirect, router-advertisement, router-solicitation, source-quench, time-exceeded, timestamp-request, "
                        + "timestamp-reply, any.",
                example = "address-mask-request"
        )
        public final String icmpSubType;

        /**
         * The port to which this rule applies. A value of -1 matches any port.
         */
        @ApiModelProperty(
                value = "The port to which this rule applies. A value of -1 matches any port.",
                example = "-1"
        )
        public final Integer port;

        /**
         * Destination port range to which this rule applies.
         */
        @ApiModelProperty(
                value = "Destination port range to which this rule applies.",
                example = "any"
        )
        public final String destinationPortRange;

        /**
         * Destination IP address to which the rule applies. A value of Any matches any IP address.
         */
        @ApiModelProperty(
                value = "Destination IP address to which the rule applies. A value of Any matches any IP address.",
                example = "any"
        )
        public final String destinationIp;

        /**
         * Details of the destination VM.
         */
        @ApiModelProperty(
                value = "Details of the destination VM."
        )
        public final VmSelection destinationVm;

        /**
         * Source port to which this rule applies. A value of -1 matches any port.
         */
        @ApiModelProperty(
                value = "Source port to which this rule applies. A value of -1 matches any port.",
                example = "-1"
        )
        public final Integer sourcePort;

        /**
         * Source port range to which this rule applies.
         */
        @ApiModelProperty(
                value = "Source port range to which this rule applies.",
                example = "any"
        )
        public final String sourcePortRange;

        /**
         * Source IP address to which the rule applies. A value of Any matches any IP address.
         */
        @ApiModelProperty(
                value = "Source IP address to which the rule applies. A value of Any matches any IP address.",
                example = "10.71.80.255"
        )
        public final String sourceIp;

        /**
         * Details of the source VM.
         */
        @ApiModelProperty(
                value = "Details of the source VM."
        )
        public final VmSelection sourceVm;

        /**
         * Direction of traffic to which rule applies.
         * One of: in (rule applies to incoming traffic. This is the default value), out (rule applies to outgoing traffic).
         */
        @ApiModelProperty(
                value = "Direction of traffic to which rule applies. One of: in (rule applies to incoming traffic. This is the default value), "
                        + "out (rule applies to outgoing traffic).",
                example = "in"
        )
        public final String direction;

        /**
         * Used to enable or disable firewall rule logging. Default value is false
         */
        @ApiModelProperty(
                value = "Used to enable or disable firewall rule logging. Default value is false",
                example = "false"
        )
        public final Boolean enableLogging;

        /**
         * Creates instance of {@link FirewallRule}.
         */
        public FirewallRule(
                @JsonProperty("id") String id,
                @JsonProperty("position") Integer position,
                @JsonProperty("isEnabled") Boolean isEnabled,
                @JsonProperty("matchOnTranslate") Boolean matchOnTranslate,
                @JsonProperty("description") String description,
                @JsonProperty("policy") String policy,
                @JsonProperty("protocol") FirewallRuleProtocol protocol,
                @JsonProperty("icmpSubType") String icmpSubType,
                @JsonProperty("port") Integer port,
                @JsonProperty("destinationPortRange") String destinationPortRange,
                @JsonProperty("destinationIp") String destinationIp,
                @JsonProperty("destinationVm") VmSelection destinationVm,
                @JsonProperty("sourcePort") Integer sourcePort,
                @JsonProperty("sourcePortRange") String sourcePortRange,
                @JsonProperty("sourceIp") String sourceIp,
                @JsonProperty("sourceVm") VmSelection sourceVm,
                @JsonProperty("direction") String direction,
                @JsonProperty("enableLogging") Boolean enableLogging) {
            // No values are checked. The documented defaults for isEnabled (true) and
            // enableLogging (false) are not applied here, so absent keys stay null. policy,
            // direction and icmpSubType are kept even when they are not among their documented
            // values.
            this.id = id;
            this.position = position;
            this.isEnabled = isEnabled;
            this.matchOnTranslate = matchOnTranslate;
            this.description = description;
            this.policy = policy;
            this.protocol = protocol;
            this.icmpSubType = icmpSubType;
            // The field doc says a port of -1 matches any port. Null is a separate value, and
            // equals treats null and -1 as different.
            this.port = port;
            this.destinationPortRange = destinationPortRange;
            this.destinationIp = destinationIp;
            this.destinationVm = destinationVm;
            // sourcePort follows the same rule as port: -1 matches any port, and null is not the
            // same as -1.
            this.sourcePort = sourcePort;
            this.sourcePortRange = sourcePortRange;
            this.sourceIp = sourceIp;
            this.sourceVm = sourceVm;
            this.direction = direction;
            this.enableLogging = enableLogging;
        }

        @Override public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (!(o instanceof FirewallRule)) {
                return false;
            }
            FirewallRule that = (FirewallRule) o;
            // Every field is compared, and the same list appears in hashCode. The nested protocol
            // and VM selections compare through their own equals.
            return Objects.equals(id, that.id) && Objects.equals(position, that.position) && Objects
                    .equals(isEnabled, that.isEnabled) && Objects
                    .equals(matchOnTranslate, that.matchOnTranslate) && Objects.equals(description, that.description) && Objects
                    .equals(policy, that.policy) && Objects.equals(protocol, that.protocol) && Objects
                    .equals(icmpSubType, that.icmpSubType) && Objects.equals(port, that.port) && Objects
                    .equals(destinationPortRange, that.destinationPortRange) && Objects
                    .equals(destinationIp, that.destinationIp) && Objects.equals(destinationVm, that.destinationVm)
                    && Objects.equals(sourcePort, that.sourcePort) && Objects.equals(sourcePortRange, that.sourcePortRange)
                    && Objects.equals(sourceIp, that.sourceIp) && Objects.equals(sourceVm, that.sourceVm) && Objects
                    .equals(direction, that.direction) && Objects.equals(enableLogging, that.enableLogging);
        }

        @Override public int hashCode() {
            // This must list the same eighteen fields as equals, so that equal rules get equal
            // hashes.
            return Objects
                    .hash(id, position, isEnabled, matchOnTranslate, description, policy, protocol, icmpSubType, port,
                            destinationPortRange, destinationIp, destinationVm, sourcePort, sourcePortRange, sourceIp,
                            sourceVm, direction, enableLogging);
        }

        @Override public String toString() {
            return "FirewallRule{" + "id='" + id + '\'' + ", position=" + position + ", isEnabled=" + isEnabled
                    + ", matchOnTranslate=" + matchOnTranslate + ", description='" + description + '\'' + ", policy='"
                    + policy + '\'' + ", protocol=" + protocol + ", icmpSubType='" + icmpSubType + '\'' + ", port="
                    + port + ", destinationPortRange='" + destinationPortRange + '\'' + ", destinationIp='"
                    + destinationIp + '\'' + ", destinationVm=" + destinationVm + ", sourcePort=" + sourcePort
                    + ", sourcePortRange='" + sourcePortRange + '\'' + ", sourceIp='" + sourceIp + '\'' + ", sourceVm="
                    + sourceVm + ", direction='" + direction + '\'' + ", enableLogging=" + enableLogging + '}';
        }
    }

    /**
     * A VM selection in a vApp network.
     */
    @ApiModel(description = "A VM selection in a vApp network.")
    public static class VmSelection {

        /**
         * The name of the VM.
         */
        @ApiModelProperty(
                value = "The name of the VM.",
                example = "myvm"
        )
        public final String vmName;

        /**
         * VM NIC ID to which this rule applies
         */
        @ApiModelProperty(
                value = "VM NIC ID to which this rule applies",
                example = "1"
        )
        public final int vmNicId;

        /**
         * The value can be one of: assigned (assigned internal IP be automatically choosen) ,NAT (NATed external IP will be automatically choosen).
         */
        @ApiModelProperty(
                value = "The value can be one of: assigned (assigned internal IP be automatically choosen) "
                        + ",NAT (NATed external IP will be automatically choosen).",
                example = "assigned"
        )
        public final String ipType;

        /**
         * Creates instance of {@link VmSelection}.
         *
         * @param vmName   The name of the VM.
         * @param vmNicId  VM NIC ID to which this rule applies
         * @param ipType   The value can be one of: assigned (assigned internal IP be automatically choosen) ,NAT (NATed external IP will be automatically choosen).
         */
        @JsonCreator
        public VmSelection(
                @JsonProperty("vmName") String vmName,
                @JsonProperty("vmNicId") int vmNicId,
                @JsonProperty("ipType") String ipType) {
            // vmNicId is a primitive int. With Jackson's default settings an absent key gives 0,
            // which cannot be told apart from an explicit NIC id of 0.
            this.vmName = vmName;
            this.vmNicId = vmNicId;
            this.ipType = ipType;
        }

        @Override
        public boolean equals(Object other) {
            if (this == other) {
                return true;
            }
            if (!(other instanceof VmSelection)) {
                return false;
            }
            VmSelection vmSelection = (VmSelection) other;
            // The int is compared first with ==, so that a differing NIC id ends the check before
            // any string comparison.
            return vmNicId == vmSelection.vmNicId && Objects.equals(vmName, vmSelection.vmName)
                    && Objects.equals(ipType, vmSelection.ipType);
        }

        @Override
        public int hashCode() {
            return Objects.hash(vmName, vmNicId, ipType);
        }

        @Override
        public String toString() {
            return "VmSelection{" + "vmName='" + vmName + '\'' + ", vmNicId=" + vmNicId + ", ipType='" + ipType + '\''
                    + '}';
        }
    }

    /**
     * A firewall protocol rule in a vApp network.
     */
    @ApiModel(description = "A firewall protocol rule in a vApp network.")
    public static class FirewallRuleProtocol {

        /**
         * Indicates whether TCP is allowed.
         */
        @ApiModelProperty(
                value = "Indicates whether TCP is allowed.",
                example = "true"
        )
        public final Boolean tcp;

        /**
         * Indicates whether UDP is allowed.
         */
        @ApiModelProperty(
                value = "Indicates whether UDP is allowed.",
                example = "true"

        )
        public final Boolean udp;

        /**
         * Indicates whether ICMP is allowed.
         */
        @ApiModelProperty(
                value = "Indicates whether ICMP is allowed.",
                example = "true"
        )
        public final Boolean icmp;

        /**
         * Indicates whether any protocol is allowed.
         */
        @ApiModelProperty(
                value = "Indicates whether any protocol is allowed.",
                example = "true"
        )
        public final Boolean any;

        /**
         * The equals parameter of this class has the same name as this field, which is why the
         * comparison there reads this.other.
         */
        @ApiModelProperty(
                value = "Any other protocol supported by vShield Manager"
        )
        public final String other;

        /**
         * Creates instance of {@link FirewallRuleProtocol}.
         *
         * @param tcp   Indicates whether TCP is allowed.
         * @param udp   Indicates whether UDP is allowed.
         * @param icmp  Indicates whether ICMP is allowed.
         * @param any   Indicates whether any protocol is allowed
         * @param other Any other protocol supported by vShield Manager
         */
        @JsonCreator
        public FirewallRuleProtocol(
                @JsonProperty("tcp") Boolean tcp,
                @JsonProperty("udp") Boolean udp,
                @JsonProperty("icmp") Boolean icmp,
                @JsonProperty("any") Boolean any,
                @JsonProperty("other") String other) {
            // Each flag is stored on its own. Nothing stops any from being true together with tcp,
            // udp or icmp, and any of the flags may be null.
            this.tcp = tcp;
            this.udp = udp;
            this.icmp = icmp;
            this.any = any;
            this.other = other;
        }

        @Override
        public boolean equals(Object other) {
            if (this == other) {
                return true;
            }
            if (!(other instanceof FirewallRuleProtocol)) {
                return false;
            }
            FirewallRuleProtocol that = (FirewallRuleProtocol) other;
            // The parameter is named other, the same as the field, so the field has to be read as
            // this.other. A bare other here would compare the argument with that.other and ignore
            // this object's own value.
            return Objects.equals(tcp, that.tcp) && Objects.equals(udp, that.udp)
                    && Objects.equals(icmp, that.icmp) && Objects.equals(any, that.any) && Objects
                    .equals(this.other, that.other);
        }

        @Override
        public int hashCode() {
            // The field other is hashed here, while equals has to reach it through this.other.
            return Objects.hash(tcp, udp, icmp, any, other);
        }

        @Override
        public String toString() {
            return "FirewallRuleProtocol{" + "tcp=" + tcp + ", udp=" + udp + ", icmp=" + icmp + ", any=" + any
                    + ", other='" + other + '\'' + '}';
        }
    }

    /**
     * Represents a NAT network service.
     */
    @ApiModel(description = "Represents a NAT network service.")
    public static class NatService {

        /**
         * Enable or disable the service using this flag.
         */
        @ApiModelProperty(
                value = "Enable or disable the service using this flag.",
                example = "true"
        )
        public final Boolean isEnabled;

        /**
         * One of: ipTranslation (use IP translation), portForwarding (use port forwarding)
         */
        @ApiModelProperty(
                value = "One of: ipTranslation (use IP translation), portForwarding (use port forwarding)",
                example = "ipTranslation"
        )
        public final String type;

        /**
         * One of: allowTraffic (Allow all traffic), allowTrafficIn (Allow inbound traffic only).
         */
        @ApiModelProperty(
                value = "One of: allowTraffic (Allow all traffic), allowTrafficIn (Allow inbound traffic only).",
                example = "allowTraffic"
        )
        public final String policy;

        /**
         * External IP address for rule.
         */
        @ApiModelProperty(
                value = "External IP address for rule.",
                example = "1.2.3.4"
        )
        public final String externalIp;

        /**
         * List of NAT rules.
         */
        @ApiModelProperty(
                value = "List of NAT rules."
        )
        public final List<NatRule> natRules;

        /**
         * Creates instance of {@link NatService}.
         *
         * @param isEnabled  Enable or disable the service using this flag.
         * @param type       One of: ipTranslation (use IP translation), portForwarding (use port forwarding)
         * @param policy     One of: allowTraffic (Allow all traffic), allowTrafficIn (Allow inbound traffic only).
         * @param externalIp External IP address for rule.
         * @param natRules   List of NAT rules.
         */
        @JsonCreator
        public NatService(
                @JsonProperty("isEnabled") Boolean isEnabled,
                @JsonProperty("type") String type,
                @JsonProperty("policy") String policy,
                @JsonProperty("externalIp") String externalIp,
                @JsonProperty("natRules") List<NatRule> natRules) {
            // isEnabled may be null. type and policy are kept even if they are not among the
            // documented values, and externalIp is not parsed.
            this.isEnabled = isEnabled;
            this.type = type;
            this.policy = policy;
            this.externalIp = externalIp;
            // The rule list is stored as passed, with the same effects as the other unwrapped
            // lists: null is kept, and the caller's later changes are visible.
            this.natRules = natRules;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (!(o instanceof NatService)) {
                return false;
            }
            NatService natService = (NatService) o;
            // Rule lists compare element by element in order, so the same NAT rules in a different
            // order make two services unequal.
            return Objects.equals(isEnabled, natService.isEnabled) && Objects.equals(type, natService.type) && Objects
                    .equals(policy, natService.policy) && Objects.equals(externalIp, natService.externalIp) && Objects
                    .equals(natRules, natService.natRules);
        }

        @Override
        public int hashCode() {
            return Objects.hash(isEnabled, type, policy, externalIp, natRules);
        }

        @Override
        public String toString() {
            return "NatService{" + "isEnabled=" + isEnabled + ", type='" + type + '\'' + ", policy='" + policy + '\''
                    + ", externalIp='" + externalIp + '\'' + ", natRules=" + natRules + '}';
        }
    }

    /**
     * Represents a NAT rule.
     */
    @ApiModel(description = "Represents a NAT rule.")
    public static class NatRule {

        /**
         * ID of the rule. Can be used to track syslog messages.
         */
        @ApiModelProperty(
                value = "ID of the rule. Can be used to track syslog messages.",
                example = "1"
        )
        public final Integer id;

        /**
         * Description of NAT rule.
         */
        @ApiModelProperty(
                value = "Description of NAT rule.",
                example = "Some description."
        )
        public final String description;

        /**
         * Type of NAT rule. One of: SNAT (source NAT), DNAT (destination NAT)
         */
        @ApiModelProperty(
                value = "Type of NAT rule. One of: SNAT (source NAT), DNAT (destination NAT)",
                example = "SNAT"
        )
        public final String type;

        /**
         * Used to enabled or disable NAT rule.
         */
        @ApiModelProperty(
                value = "Used to enabled or disable NAT rule.",
                example = "true"
        )
        public final Boolean isEnabled;

        /**
         * Defines SNAT and DNAT types.
         */
        @ApiModelProperty(
                value = "Defines SNAT and DNAT types."
        )
        public final GatewayNatRule gatewayNatRule;

        /**
         * Maps one internal IP address to one external IP address.
         */
        @ApiModelProperty(
                value = "Maps one internal IP address to one external IP address."
        )
        public final OneToOneBasicNatRule oneToOneBasicRule;

        /**
         * Maps one VM NIC to one external IP addresses.
         */
        @ApiModelProperty(
                value = "Maps one VM NIC to one external IP addresses."
        )
        public final OneToOneVmNatRule oneToOneVmRule;

        /**
         * Port forwarding internal to external IP addresses.
         */
        @ApiModelProperty(
                value = "Port forwarding internal to external IP addresses."
        )
        public final PortForwardingNatRule portForwardingRule;

        /**
         * Port forwarding VM NIC to external IP addresses.
         */
        @ApiModelProperty(
                value = "Port forwarding VM NIC to external IP addresses."
        )
        public final VmNatRule vmRule;

        /**
         * Creates instance of {@link NatRule}.
         *
         * @param id                ID of the rule. Can be used to track syslog messages.
         * @param description       Description of NAT rule.
         * @param type              Type of NAT rule. One of: SNAT (source NAT), DNAT (destination NAT)
         * @param isEnabled         Used to enabled or disable NAT rule.
         * @param gatewayNatRule    Defines SNAT and DNAT types.
         * @param oneToOneBasicRule Maps one internal IP address to one external IP address.
         * @param oneToOneVmRule    Maps one VM NIC to one external IP addresses.
         * @param portForwardingRule Port forwarding internal to external IP addresses.
         * @param vmRule            Port forwarding VM NIC to external IP addresses.
         */
        @JsonCreator
        public NatRule(
                @JsonProperty("id") Integer id,
                @JsonProperty("description") String description,
                @JsonProperty("type") String type,
                @JsonProperty("isEnabled") Boolean isEnabled,
                @JsonProperty("gatewayNatRule") GatewayNatRule gatewayNatRule,
                @JsonProperty("oneToOneBasicRule") OneToOneBasicNatRule oneToOneBasicRule,
                @JsonProperty("oneToOneVmRule") OneToOneVmNatRule oneToOneVmRule,
                @JsonProperty("portForwardingRule") PortForwardingNatRule portForwardingRule,
                @JsonProperty("vmRule") VmNatRule vmRule) {
            // Nothing here ties the five rule shapes to type or requires exactly one of them to be
            // set. All five may be null, or several may be set at once, and each is kept as given.
            this.id = id;
            this.description = description;
            this.type = type;
            this.isEnabled = isEnabled;
            this.gatewayNatRule = gatewayNatRule;
            this.oneToOneBasicRule = oneToOneBasicRule;
            this.oneToOneVmRule = oneToOneVmRule;
            this.portForwardingRule = portForwardingRule;
            this.vmRule = vmRule;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (!(o instanceof NatRule)) {
                return false;
            }
            NatRule natRule = (NatRule) o;
            // The nested rule shapes compare through their own equals, so two rules are equal only
            // if every shape matches, including which ones are null.
            return Objects.equals(id, natRule.id) && Objects.equals(description, natRule.description) && Objects
                    .equals(type, natRule.type) && Objects.equals(isEnabled, natRule.isEnabled) && Objects
                    .equals(gatewayNatRule, natRule.gatewayNatRule) && Objects
                    .equals(oneToOneBasicRule, natRule.oneToOneBasicRule) && Objects
                    .equals(oneToOneVmRule, natRule.oneToOneVmRule) && Objects
                    .equals(portForwardingRule, natRule.portForwardingRule) && Objects.equals(vmRule, natRule.vmRule);
        }

        @Override
        public int hashCode() {
            // This must hash the same nine fields that equals compares.
            return Objects
                    .hash(id, description, type, isEnabled, gatewayNatRule, oneToOneBasicRule, oneToOneVmRule,
                            portForwardingRule, vmRule);
        }

        @Override
        public String toString() {
            return "NatRule{" + "id=" + id + ", description='" + description + '\'' + ", type='" + type + '\''
                    + ", isEnabled=" + isEnabled + ", gatewayNatRule=" + gatewayNatRule + ", oneToOneBasicRule="
                    + oneToOneBasicRule + ", oneToOneVmRule=" + oneToOneVmRule + ", portForwardingRule="
                    + portForwardingRule + ", vmRule=" + vmRule + '}';
        }
    }

    /**
     * Represents the SNAT and DNAT rules.
     */
    @ApiModel(description = "Represents the SNAT and DNAT rules.")
    public static class GatewayNatRule {

        /**
         * Original IP for rule.
         */
        @ApiModelProperty(
                value = "Original IP for rule.",
                example = "10.20.30.40"
        )
        public final String originalIp;

        /**
         * Original port for rule.
         */
        @ApiModelProperty(
                value = "Original port for rule.",
                example = "\"80\""
        )
        public final String originalPort;

        /**
         * Translated IP for rule.
         */
        @ApiModelProperty(
                value = "Translated IP for rule.",
                example = "11.22.33.44"
        )
        public final String translatedIp;

        /**
         * Translated port for rule.
         */
        @ApiModelProperty(
                value = "Translated port for rule.",
                example = "\"88\""
        )
        public final String translatedPort;

        /**
         * Protocol for rule.
         */
        @ApiModelProperty(
                value = "Protocol for rule.",
                example = "TCP"
        )
        public final String protocol;

        /**
         * ICMP subtype. One of: address-mask-request, address-mask-reply, destination-unreachable, echo-request, echo-reply,
         * parameter-problem, redirect, router-advertisement, router-solicitation, source-quench, time-exceeded, timestamp-request,
         * timestamp-reply, any.
         */
        @ApiModelProperty(
                value = "ICMP subtype. One of: address-mask-request, address-mask-reply, destination-unreachable, echo-request, echo-reply, "
                        + "parameter-problem, redirect, router-advertisement, router-solicitation, source-quench, time-exceeded, timestamp-request, "
                        + "timestamp-reply, any.",
                example = "any"
        )
        public final String icmpSubType;

        /**
         * Creates instance of {@link GatewayNatRule}.
         *
         * @param originalIp     Original IP for rule.
         * @param originalPort   Original port for rule.
         * @param translatedIp   Translated IP for rule.
         * @param translatedPort Translated port for rule.
         * @param protocol       Protocol for rule.
         * @param icmpSubType    ICMP subtype.
         */
        @JsonCreator
        public GatewayNatRule(
                @JsonProperty("originalIp") String originalIp,
                @JsonProperty("originalPort") String originalPort,
                @JsonProperty("translatedIp") String translatedIp,
                @JsonProperty("translatedPort") String translatedPort,
                @JsonProperty("protocol") String protocol,
                @JsonProperty("icmpSubType") String icmpSubType) {
            this.originalIp = originalIp;
            // Ports are strings in this class, unlike the int ports of PortForwardingNatRule and
            // VmNatRule. The Swagger example is written with escaped quotes so that it shows as a
            // JSON string.
            this.originalPort = originalPort;
            this.translatedIp = translatedIp;
            this.translatedPort = translatedPort;
            this.protocol = protocol;
            this.icmpSubType = icmpSubType;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (!(o instanceof GatewayNatRule)) {
                return false;
            }
            GatewayNatRule that = (GatewayNatRule) o;
            // The port strings are compared as text, so "80" and "080" are different ports here.
            return Objects.equals(originalIp, that.originalIp) && Objects.equals(originalPort, that.originalPort) && Objects
                    .equals(translatedIp, that.translatedIp) && Objects.equals(translatedPort, that.translatedPort) && Objects
                    .equals(protocol, that.protocol) && Objects.equals(icmpSubType, that.icmpSubType);
        }

        @Override
        public int hashCode() {
            return Objects.hash(originalIp, originalPort, translatedIp, translatedPort, protocol, icmpSubType);
        }

        @Override
        public String toString() {
            return "GatewayNatRule{" + "originalIp='" + originalIp + '\'' + ", originalPort='" + originalPort + '\''
                    + ", translatedIp='" + translatedIp + '\'' + ", translatedPort='" + translatedPort + '\''
                    + ", protocol='" + protocol + '\'' + ", icmpSubType='" + icmpSubType + '\'' + '}';
        }
    }

    /**
     * NAT basic rule for one to one mapping of internal and external IP addresses from a vApp network.
     */
    @ApiModel(description = "NAT basic rule for one to one mapping of internal and external IP addresses from a vApp network.")
    public static class OneToOneBasicNatRule {

        /**
         * One of: automatic (map IP addresses automatically), manual (map IP addresses manually using ExternalIpAddress and InternalIpAddress)
         */
        @ApiModelProperty(
                value = " One of: automatic (map IP addresses automatically), "
                        + "manual (map IP addresses manually using ExternalIpAddress and InternalIpAddress)",
                example = "automatic"
        )
        public final String mappingMode;

        /**
         * External IP address to map.
         */
        @ApiModelProperty(
                value = "External IP address to map. ",
                example = "any"
        )
        public final String externalIpAddress;

        /**
         * Internal IP address to map.
         */
        @ApiModelProperty(
                value = "Internal IP address to map.",
                example = "any"
        )
        public final String internalIpAddress;

        /**
         * Creates instance of {@link OneToOneBasicNatRule}.
         *
         * @param mappingMode       One of: automatic (map IP addresses automatically), manual (map IP addresses manually using ExternalIpAddress and InternalIpAddress)
         * @param externalIpAddress External IP address to map.
         * @param internalIpAddress Internal IP address to map.
         */
        @JsonCreator
        public OneToOneBasicNatRule(
                @JsonProperty("mappingMode") String mappingMode,
                @JsonProperty("externalIpAddress") String externalIpAddress,
                @JsonProperty("internalIpAddress") String internalIpAddress) {
            // mappingMode is kept even if it is neither automatic nor manual. The two addresses
            // are stored whichever mode is given.
            this.mappingMode = mappingMode;
            this.externalIpAddress = externalIpAddress;
            this.internalIpAddress = internalIpAddress;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (!(o instanceof OneToOneBasicNatRule)) {
                return false;
            }
            OneToOneBasicNatRule that = (OneToOneBasicNatRule) o;
            return Objects.equals(mappingMode, that.mappingMode) && Objects.equals(externalIpAddress, that.externalIpAddress)
                    && Objects.equals(internalIpAddress, that.internalIpAddress);
        }

        @Override
        public int hashCode() {
            return Objects.hash(mappingMode, externalIpAddress, internalIpAddress);
        }

        @Override
        public String toString() {
            return "OneToOneBasicNatRule{" + "mappingMode='" + mappingMode + '\'' + ", externalIpAddress='"
                    + externalIpAddress + '\'' + ", internalIpAddress='" + internalIpAddress + '\'' + '}';
        }
    }

    /**
     * NAT rule for one to one mapping of VM NIC and external IP addresses from a vApp network.
     */
    @ApiModel(description = "NAT rule for one to one mapping of VM NIC and external IP addresses from a vApp network.")
    public static class OneToOneVmNatRule {

        /**
         * Mapping mode.
         */
        @ApiModelProperty(
                value = "Mapping mode.",
                example = "automatic"
        )
        public final String mappingMode;

        /**
         * External IP address to map to VM.
         */
        @ApiModelProperty(
                value = "External IP address to map to VM.",
                example = "10.71.80.255"
        )
        public final String externalIpAddress;

        /**
         * The name of the VM,
         */
        @ApiModelProperty(
                value = "The name of the VM,",
                example = "myvm"
        )
        public final String vmName;

        /**
         * VM NIC ID to which this rule applies.
         */
        @ApiModelProperty(
                value = "VM NIC ID to which this rule applies.",
                example = "0"
        )
        public final int vmNicId;

        /**
         * Creates instance of {@link OneToOneVmNatRule}.
         *
         * @param mappingMode          Mapping mode.
         * @param externalIpAddress    External IP address to map to VM.
         * @param vmName               The name of the VM,
         * @param vmNicId              VM NIC ID to which this rule applies.
         */
        @JsonCreator
        public OneToOneVmNatRule(
                @JsonProperty("mappingMode") String mappingMode,
                @JsonProperty("externalIpAddress") String externalIpAddress,
                @JsonProperty("vmName") String vmName,
                @JsonProperty("vmNicId") int vmNicId) {
            // vmNicId is a primitive int. An absent key becomes 0 under Jackson's default
            // settings, and 0 is also the documented example value, so an omitted id reads as NIC
            // 0.
            this.mappingMode = mappingMode;
            this.externalIpAddress = externalIpAddress;
            this.vmName = vmName;
            this.vmNicId = vmNicId;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (!(o instanceof OneToOneVmNatRule)) {
                return false;
            }
            OneToOneVmNatRule that = (OneToOneVmNatRule) o;
            // The int is compared first with ==, before the three string comparisons.
            return vmNicId == that.vmNicId && Objects.equals(mappingMode, that.mappingMode) && Objects.equals(externalIpAddress, that.externalIpAddress) && Objects.equals(vmName, that.vmName);
        }
        @Override
        public int hashCode() {
            return Objects.hash(mappingMode, externalIpAddress, vmName, vmNicId);
        }

        @Override
        public String toString() {
            return "OneToOneVmNatRule{" + "mappingMode='" + mappingMode + '\'' + ", externalIpAddress='" + externalIpAddress
                    + '\'' + ", vmName='" + vmName + '\'' + ", vmNicId=" + vmNicId + '}';
        }
    }

    /**
     * Represents the NAT rule for port forwarding between internal IP/port and external IP/port.
     */
    @ApiModel(description = "Represents the NAT rule for port forwarding between internal IP/port and external IP/port.")
    public static class PortForwardingNatRule {

        /**
         * External IP address to forward to.
         */
        @ApiModelProperty(
                value = "External IP address to forward to.",
                example = "10.71.80.255"
        )
        public final String externalIpAddress;

        /**
         * External port to forward to.
         */
        @ApiModelProperty(
                value = "External port to forward to.",
                example = "80"
        )
        public final int externalPort;

        /**
         * Internal IP address to forward to.
         */
        @ApiModelProperty(
                value = "Internal IP address to forward to.",
                example = "10.20.30.40"
        )
        public final String internalIpAddress;

        /**
         * Internal port to forward to.
         */
        @ApiModelProperty(
                value = "Internal port to forward to.",
                example = "88"
        )
        public final int internalPort;

        /**
         * Protocol to forward.
         */
        @ApiModelProperty(
                value = "Protocol to forward. One of: TCP (forward TCP packets), UDP (forward UDP packets), TCP_UDP (forward TCP and UDP packets).",
                example = "TCP"
        )
        public final String protocol;

        /**
         * Creates instance of {@link PortForwardingNatRule}.
         *
         * @param externalIpAddress External IP address to forward to.
         * @param externalPort      External port to forward to.
         * @param internalIpAddress Internal IP address to forward to.
         * @param internalPort      Internal port to forward to.
         * @param protocol          Protocol to forward.
         */
        @JsonCreator
        public PortForwardingNatRule(
                @JsonProperty("externalIpAddress") String externalIpAddress,
                @JsonProperty("externalPort") int externalPort,
                @JsonProperty("internalIpAddress") String internalIpAddress,
                @JsonProperty("internalPort") int internalPort,
                @JsonProperty("protocol") String protocol) {
            // The ports are ints. Under Jackson's default settings absent keys become 0, and no
            // check keeps them within 0 to 65535. protocol is kept even if it is not TCP, UDP or
            // TCP_UDP.
            this.externalIpAddress = externalIpAddress;
            this.externalPort = externalPort;
            this.internalIpAddress = internalIpAddress;
            this.internalPort = internalPort;
            this.protocol = protocol;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (!(o instanceof PortForwardingNatRule)) {
                return false;
            }
            PortForwardingNatRule that = (PortForwardingNatRule) o;
            // Both int ports are compared with == before the string fields.
            return externalPort == that.externalPort && internalPort == that.internalPort && Objects
                    .equals(externalIpAddress, that.externalIpAddress) && Objects
                    .equals(internalIpAddress, that.internalIpAddress) && Objects.equals(protocol, that.protocol);
        }

        @Override
        public int hashCode() {
            // Objects.hash boxes the int ports, which keeps the hash consistent with the ==
            // comparisons in equals.
            return Objects.hash(externalIpAddress, externalPort, internalIpAddress, internalPort, protocol);
        }

        @Override
        public String toString() {
            return "PortForwardingNatRule{" + "externalIpAddress='" + externalIpAddress + '\'' + ", externalPort="
                    + externalPort + ", internalIpAddress='" + internalIpAddress + '\'' + ", internalPort="
                    + internalPort + ", protocol='" + protocol + '\'' + '}';
        }
    }

    /**
     * Represents the NAT rule for port forwarding between VM NIC/port and external IP/port.
     */
    @ApiModel(description = "Represents the NAT rule for port forwarding between VM NIC/port and external IP/port.")
    public static class VmNatRule {

        /**
         * External IP address to forward to.
         */
        @ApiModelProperty(
                value = "External IP address to forward to.",
                example = "10.71.80.255"
        )
        public final String externalIpAddress;

        /**
         * External port to forward to.
         */
        @ApiModelProperty(
                value = "External port to forward to.",
                example = "80"
        )
        public final int externalPort;

        /**
         * Internal port to forward to.
         */
        @ApiModelProperty(
                value = "Internal IP address to forward to.",
                example = "88"
        )
        public final int internalPort;

        /**
         * Protocol to forward.
         */
        @ApiModelProperty(
                value = "Internal port to forward to.",
                example = "TCP"
        )
        public final String protocol;

        /**
         * The name of the VM.
         */
        @ApiModelProperty(
                value = "The name of the VM.",
                example = "myvm"
        )
        public final String vmName;

        /**
         * VM NIC ID to which this rule applies.
         */
        @ApiModelProperty(
                value = "VM NIC ID to which this rule applies.",
                example = "0"
        )
        public final int vmNicId;

        /**
         * Creates instance of {@link VmNatRule}.
         *
         * @param externalIpAddress External IP address to forward to.
         * @param externalPort      External port to forward to.
         * @param internalPort      Internal port to forward to.
         * @param protocol          Protocol to forward.
         * @param vmName            The name of the VM.
         * @param vmNicId           VM NIC ID to which this rule applies.
         */
        @JsonCreator
        public VmNatRule(
                @JsonProperty("externalIpAddress") String externalIpAddress,
                @JsonProperty("externalPort") int externalPort,
                @JsonProperty("internalPort") int internalPort,
                @JsonProperty("protocol") String protocol,
                @JsonProperty("vmName") String vmName,
                @JsonProperty("vmNicId") int vmNicId) {
            // The ports and vmNicId are ints, so with Jackson's default settings an absent key
            // gives 0, and NIC 0 is the documented example. No port range is checked, and protocol
            // is stored as given.
            this.externalIpAddress = externalIpAddress;
            this.externalPort = externalPort;
            this.internalPort = internalPort;
            this.protocol = protocol;
            this.vmName = vmName;
            this.vmNicId = vmNicId;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (!(o instanceof VmNatRule)) {
                return false;
            }
            VmNatRule vmNatRule = (VmNatRule) o;
            // The three int fields are compared with == first, then the strings through
            // Objects.equals, which allows null.
            return externalPort == vmNatRule.externalPort && internalPort == vmNatRule.internalPort && vmNicId == vmNatRule.vmNicId && Objects
                    .equals(externalIpAddress, vmNatRule.externalIpAddress) && Objects.equals(protocol, vmNatRule.protocol) && Objects
                    .equals(vmName, vmNatRule.vmName);
        }

        @Override
        public int hashCode() {
            // This must hash the same six fields that equals compares.
            return Objects.hash(externalIpAddress, externalPort, internalPort, protocol, vmName, vmNicId);
        }

        @Override
        public String toString() {
            return "VmNatRule{" + "externalIpAddress='" + externalIpAddress + '\'' + ", externalPort=" + externalPort
                    + ", internalPort=" + internalPort + ", protocol='" + protocol + '\'' + ", vmName='" + vmName + '\''
                    + ", vmNicId=" + vmNicId + '}';
        }
    }
}
