#!/usr/bin/env python3
# Stand-in for the appliance tool that applies the replication server's traffic isolation settings. There is
# no replication server on this machine; the request is recorded in /opt/vmware/h4/etc/hbrsrv-traffic-isolation.json.
import time

import h4appliance as h4

h4.save_state("hbrsrv-traffic-isolation.json", {"applied": int(time.time())})
