#!/usr/bin/env python3
# Stand-in for the appliance tool reporting the account lockout settings, kept in
# /opt/vmware/h4/etc/account-lockout.json (the setup command writes the appliance defaults).
import h4appliance as h4

h4.print_json(h4.state("account-lockout.json", {"maxFailedAttempts": 3, "unlockTimeSeconds": 900, "lockRoot": False}))
