#!/usr/bin/env python3
# Stand-in for the appliance traffic shaping tool: traffic_control.py DEVICE PORT MBIT. Records the bandwidth
# limit for traffic to PORT on DEVICE in /opt/vmware/h4/etc/traffic-control.json (0 removes it); the machine's
# network queues are not changed.
import sys

import h4appliance as h4


def main(argv):
    if len(argv) != 3 or not argv[1].isdigit() or not argv[2].isdigit():
        sys.stderr.write("usage: traffic_control.py DEVICE PORT MBIT\n")
        return 1
    device, port, mbit = argv
    limits = h4.state("traffic-control.json", {})
    key = "%s:%s" % (device, port)
    if int(mbit) == 0:
        limits.pop(key, None)
    else:
        limits[key] = int(mbit)
    h4.save_state("traffic-control.json", limits)
    return 0


if __name__ == "__main__":
    sys.exit(main(sys.argv[1:]))
