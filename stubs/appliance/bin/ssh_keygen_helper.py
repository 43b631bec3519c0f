#!/usr/bin/env python3
# Stand-in for the appliance tool managing the appliance's own SSH key (used for SFTP file servers):
# "get" prints {"sshPublicKey": ...}, "regenerate" makes a new key pair with ssh-keygen in /opt/vmware/h4/etc/ssh.
import os
import subprocess
import sys

import h4appliance as h4

KEY = os.path.join(h4.ETC, "ssh", "id_rsa")


def regenerate():
    os.makedirs(os.path.dirname(KEY), exist_ok=True)
    for path in (KEY, KEY + ".pub"):
        if os.path.exists(path):
            os.remove(path)
    subprocess.run(["ssh-keygen", "-q", "-t", "rsa", "-b", "3072", "-N", "", "-C", "h4-appliance", "-f", KEY],
                   check=True, stdout=subprocess.DEVNULL)


def main(argv):
    if argv == ["get"]:
        if not os.path.exists(KEY + ".pub"):
            regenerate()
        with open(KEY + ".pub") as f:
            h4.print_json({"sshPublicKey": f.read().strip()})
    elif argv == ["regenerate"]:
        regenerate()
    else:
        sys.stderr.write("usage: ssh_keygen_helper.py get|regenerate\n")
        return 1
    return 0


if __name__ == "__main__":
    sys.exit(main(sys.argv[1:]))
