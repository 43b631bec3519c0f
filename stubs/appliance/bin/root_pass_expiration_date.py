#!/usr/bin/env python3
# Stand-in for the appliance tool that prints when the root password expires (yyyy-MM-dd): the day of its
# last change (kept by chpasswd.py) plus 365 days.
import datetime
import sys

import h4appliance as h4

record = h4.state("root-password.json")
if not record or "changed" not in record:
    sys.stderr.write("No root password record\n")
    sys.exit(2)
changed = datetime.date.fromisoformat(record["changed"])
print((changed + datetime.timedelta(days=h4.PASSWORD_MAX_DAYS)).isoformat())
