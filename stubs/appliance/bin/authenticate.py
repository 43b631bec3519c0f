#!/usr/bin/env python3
# Stand-in for the appliance tool that checks the root password: reads the password from stdin and compares
# it with the root password record kept by chpasswd.py (/opt/vmware/h4/etc/root-password.json).
# Exit codes: 0 correct, 1 wrong, 2 no readable password record, 3 other failure.
import sys

import h4appliance as h4


def main():
    record = h4.state("root-password.json")
    if not record or "hash" not in record:
        sys.stderr.write("No root password record\n")
        return 2
    password = h4.read_stdin_lines()[0]
    return 0 if h4.check_password(password, record) else 1


if __name__ == "__main__":
    try:
        sys.exit(main())
    except SystemExit:
        raise
    except Exception as e:  # noqa: BLE001
        sys.stderr.write("%s\n" % e)
        sys.exit(3)
