// Stand-in for the appliance management library's NetworkManager. The appliance's network tools are not
// available here: the stand-in reads the machine's interfaces, host name and resolver settings, keeps every
// change it is told (NIC addresses, host name, DNS, static routes) in memory and answers later calls from that
// state; the machine itself is not reconfigured.
package com.vmware.va.net;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.vmware.h4.api.error.GenericServerExceptionProvider;
import com.vmware.h4.api.error.exceptions.BadUserInput;
import com.vmware.va.exceptions.net.InvalidIpAddress;
import com.vmware.va.exceptions.net.UnknownNic;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

public class NetworkManager {
    private static final Pattern IP_LITERAL = Pattern.compile("[0-9a-fA-F:.]+");

    protected final ObjectMapper objectMapper;
    protected final GenericServerExceptionProvider genericServerExceptionProvider;

    private final Map<String, AdapterInfo> configuredNics = new ConcurrentHashMap<>();
    private final Map<String, List<StaticRoute>> routes = new ConcurrentHashMap<>();
    private volatile String hostname;
    private volatile DnsConfig dnsConfig;

    public NetworkManager(ObjectMapper objectMapper, GenericServerExceptionProvider genericServerExceptionProvider) {
        this.objectMapper = objectMapper;
        this.genericServerExceptionProvider = genericServerExceptionProvider;
    }

    public List<AdapterInfo> getNics() {
        List<AdapterInfo> result = new ArrayList<>();
        try {
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!ni.isLoopback()) {
                    result.add(getNic(ni.getName()));
                }
            }
        } catch (SocketException e) {
            throw new IllegalStateException("Unable to list the network interfaces", e);
        }
        return result;
    }

    public AdapterInfo getNic(String nic) {
        AdapterInfo configured = configuredNics.get(nic);
        if (configured != null) {
            return configured;
        }
        NetworkInterface ni = find(nic);
        List<String> addresses = new ArrayList<>();
        for (InterfaceAddress a : ni.getInterfaceAddresses()) {
            addresses.add(a.getAddress().getHostAddress().replaceAll("%.*$", "") + "/" + a.getNetworkPrefixLength());
        }
        Integer mtu;
        String mac;
        try {
            mtu = ni.getMTU();
            byte[] hw = ni.getHardwareAddress();
            mac = hw == null ? null : formatMac(hw);
        } catch (SocketException e) {
            mtu = null;
            mac = null;
        }
        return new AdapterInfo(nic, mac, addresses, null, mtu, ConfigMode.DHCP);
    }

    /** Records the NIC's new settings; STATIC needs an address in CIDR form. */
    public AdapterInfo configureNic(String nic, ConfigureAdapterRequest request) {
        AdapterInfo current = getNic(nic);
        ConfigMode mode = request.configMode == null ? current.configMode : request.configMode;
        List<String> addresses = current.addresses;
        String gateway = current.gateway;
        if (mode == ConfigMode.STATIC) {
            checkCidr(request.address);
            if (request.gateway != null) {
                checkAddress(request.gateway);
            }
            addresses = new ArrayList<>(List.of(request.address));
            gateway = request.gateway;
        }
        AdapterInfo result = new AdapterInfo(nic, current.mac, new ArrayList<>(addresses), gateway,
                request.mtu == null ? current.mtu : request.mtu, mode);
        configuredNics.put(nic, result);
        return result;
    }

    /** Waits (up to 30 s) until the NIC reports an address again after being reconfigured. */
    protected void waitForInterfaceAddress(String nic) {
        long deadline = System.currentTimeMillis() + TimeUnit.SECONDS.toMillis(30);
        while (System.currentTimeMillis() < deadline) {
            try {
                NetworkInterface ni = NetworkInterface.getByName(nic);
                if (ni != null && !ni.getInterfaceAddresses().isEmpty()) {
                    return;
                }
                Thread.sleep(500);
            } catch (SocketException e) {
                return;
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    public HostnameInfo getHostname() {
        if (hostname != null) {
            return new HostnameInfo(hostname);
        }
        try {
            return new HostnameInfo(InetAddress.getLocalHost().getHostName());
        } catch (UnknownHostException e) {
            return new HostnameInfo("localhost");
        }
    }

    public void setHostname(String hostname) {
        if (hostname == null || !hostname.matches("[A-Za-z0-9]([A-Za-z0-9.-]{0,252}[A-Za-z0-9])?")) {
            throw new BadUserInput("hostname", hostname);
        }
        this.hostname = hostname;
    }

    public DnsConfig getDnsConfig() {
        if (dnsConfig != null) {
            return dnsConfig;
        }
        List<String> servers = new ArrayList<>();
        List<String> search = new ArrayList<>();
        try {
            for (String line : Files.readAllLines(Path.of("/etc/resolv.conf"))) {
                String[] parts = line.trim().split("\\s+");
                if (parts.length > 1 && parts[0].equals("nameserver")) {
                    servers.add(parts[1]);
                } else if (parts.length > 1 && parts[0].equals("search")) {
                    search.addAll(List.of(parts).subList(1, parts.length));
                }
            }
        } catch (IOException e) {
            // no resolver settings on this machine
        }
        return new DnsConfig(servers, search);
    }

    public void configureDns(DnsConfig config) {
        if (config.servers != null) {
            config.servers.forEach(NetworkManager::checkAddress);
        }
        this.dnsConfig = new DnsConfig(config.servers == null ? List.of() : List.copyOf(config.servers),
                config.searchDomains == null ? List.of() : List.copyOf(config.searchDomains));
    }

    public List<StaticRoute> getStaticRoutes(String nic) {
        find(nic);
        return new ArrayList<>(routes.getOrDefault(nic, List.of()));
    }

    public List<StaticRoute> addStaticRoute(String nic, StaticRoute route) {
        find(nic);
        checkCidr(route.destination.contains("/") ? route.destination : route.destination + "/32");
        checkAddress(route.gateway);
        List<StaticRoute> list = routes.computeIfAbsent(nic, k -> Collections.synchronizedList(new ArrayList<>()));
        if (!list.contains(route)) {
            list.add(route);
        }
        return getStaticRoutes(nic);
    }

    public List<StaticRoute> removeStaticRoute(String nic, StaticRoute route) {
        find(nic);
        List<StaticRoute> list = routes.get(nic);
        if (list != null) {
            list.remove(route);
        }
        return getStaticRoutes(nic);
    }

    private NetworkInterface find(String nic) {
        try {
            NetworkInterface ni = nic == null ? null : NetworkInterface.getByName(nic);
            if (ni == null) {
                throw new UnknownNic(nic);
            }
            return ni;
        } catch (SocketException e) {
            throw new UnknownNic(nic);
        }
    }

    private static void checkCidr(String cidr) {
        if (cidr == null) {
            throw new InvalidIpAddress(null);
        }
        String[] parts = cidr.split("/");
        checkAddress(parts[0]);
        if (parts.length != 2 || !parts[1].matches("[0-9]{1,3}")) {
            throw new InvalidIpAddress(cidr);
        }
    }

    private static void checkAddress(String address) {
        if (address == null || !IP_LITERAL.matcher(address).matches()) {
            throw new InvalidIpAddress(address);
        }
        try {
            InetAddress.getByName(address);
        } catch (UnknownHostException e) {
            throw new InvalidIpAddress(address);
        }
    }

    private static String formatMac(byte[] hw) {
        StringBuilder sb = new StringBuilder();
        for (byte b : hw) {
            if (sb.length() > 0) {
                sb.append(':');
            }
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }
}
