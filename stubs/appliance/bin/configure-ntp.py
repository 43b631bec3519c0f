#!/usr/bin/env python3
# Stand-in for the appliance NTP configuration tool: "get" prints the NTP servers, "set SERVER..." stores
# them (/opt/vmware/h4/etc/ntp.json); the machine's clock service is not reconfigured.
# Exit codes: 0 done, 1 usage, 2 a server is no valid IPv4/IPv6 address or host name.
import ipaddress
import re
import sys

import h4appliance as h4

HOSTNAME = re.compile(r"^(?=.{1,253}$)([A-Za-z0-9]([A-Za-z0-9-]{0,61}[A-Za-z0-9])?)(\.[A-Za-z0-9]([A-Za-z0-9-]{0,61}[A-Za-z0-9])?)*$")


def valid(server):
    try:
        ipaddress.ip_address(server)
        return True
    except ValueError:
        return bool(HOSTNAME.match(server)) and not server.replace(".", "").isdigit()


def main(argv):
    if argv[:1] == ["get"]:
        print(" ".join(h4.state("ntp.json", {"servers": []})["servers"]))
        return 0
    if argv[:1] == ["set"]:
        servers = argv[1:]
        if not all(valid(s) for s in servers):
            return 2
        h4.save_state("ntp.json", {"servers": servers})
        return 0
    sys.stderr.write("usage: configure-ntp.py get | set SERVER...\n")
    return 1


if __name__ == "__main__":
    sys.exit(main(sys.argv[1:]))
