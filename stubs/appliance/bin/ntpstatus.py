#!/usr/bin/env python3
# Stand-in for the appliance NTP status tool: reports the configured NTP servers (configure-ntp.py) and
# whether each resolves on this machine; problems go to stderr. No time server is contacted.
import socket
import sys

import h4appliance as h4

servers = h4.state("ntp.json", {"servers": []})["servers"]
if not servers:
    sys.stderr.write("No NTP server is configured\n")
    sys.exit(1)
bad = []
for server in servers:
    try:
        socket.getaddrinfo(server, 123)
        print("%s: resolved" % server)
    except socket.gaierror:
        bad.append(server)
if bad:
    sys.stderr.write("Cannot resolve NTP server(s): %s\n" % ", ".join(bad))
    sys.exit(1)
