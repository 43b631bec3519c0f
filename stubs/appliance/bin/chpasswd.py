#!/usr/bin/env python3
# Stand-in for the appliance tool that changes the root password: stdin holds the old password on the first
# line and the new one on the second. The new password needs at least 8 characters with a letter and a digit.
# Exit codes: 0 changed, 1 old password wrong, 2 new password rejected, 3 other failure, 4 record not written.
import datetime
import sys

import h4appliance as h4


def acceptable(password):
    return (len(password) >= 8 and any(c.isalpha() for c in password) and any(c.isdigit() for c in password))


def main():
    lines = h4.read_stdin_lines()
    if len(lines) < 2:
        return 2
    old, new = lines[0], lines[1]
    record = h4.state("root-password.json")
    if not record or not h4.check_password(old, record):
        return 1
    if new == old or not acceptable(new):
        return 2
    updated = h4.hash_password(new)
    updated["changed"] = datetime.date.today().isoformat()
    try:
        h4.save_state("root-password.json", updated)
    except OSError as e:
        sys.stderr.write("%s\n" % e)
        return 4
    return 0


if __name__ == "__main__":
    try:
        sys.exit(main())
    except SystemExit:
        raise
    except Exception as e:  # noqa: BLE001
        sys.stderr.write("%s\n" % e)
        sys.exit(3)
