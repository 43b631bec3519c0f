#!/usr/bin/env python3
# Stand-in for the appliance tool managing the SSH hosts the appliance trusts (for SFTP file servers), kept in
# /opt/vmware/h4/etc/ssh/known_hosts: "scan HOST [--port P]" prints the host's keys (ssh-keyscan),
# "add" appends known_hosts lines from stdin, "remove HOST [--port P]" drops a host, "get" lists the trusted
# hosts. Output is JSON in the form the services read.
import base64
import hashlib
import os
import subprocess
import sys

import h4appliance as h4

KNOWN_HOSTS = os.path.join(h4.ETC, "ssh", "known_hosts")


def fingerprint(key):
    digest = hashlib.sha256(base64.b64decode(key)).digest()
    return "SHA256:" + base64.b64encode(digest).decode().rstrip("=")


def host_info(name):
    if name.startswith("[") and "]:" in name:
        host, port = name[1:].split("]:", 1)
        return {"host": host, "port": int(port)}
    return {"host": name, "port": None}


def host_name(host, port):
    return host if port in (None, 22) else "[%s]:%d" % (host, port)


def read_known():
    try:
        with open(KNOWN_HOSTS) as f:
            return [line.split() for line in f if len(line.split()) >= 3]
    except OSError:
        return []


def parse_target(args):
    host = args[0]
    port = int(args[args.index("--port") + 1]) if "--port" in args else None
    return host, port


def main(argv):
    if not argv:
        return 1
    cmd, args = argv[0], argv[1:]
    if cmd == "scan":
        host, port = parse_target(args)
        result = subprocess.run(["ssh-keyscan", "-T", "10", "-p", str(port or 22), host], stdout=subprocess.PIPE,
                                stderr=subprocess.DEVNULL, timeout=30)
        keys = [{"keyType": p[1], "key": p[2], "sha256Fingerprint": fingerprint(p[2])}
                for p in (line.split() for line in result.stdout.decode().splitlines()) if len(p) >= 3]
        if not keys:
            sys.stderr.write("No SSH host key from %s\n" % host)
            return 1
        h4.print_json({"hostInfo": {"host": host, "port": port}, "keys": keys})
    elif cmd == "add":
        os.makedirs(os.path.dirname(KNOWN_HOSTS), exist_ok=True)
        with open(KNOWN_HOSTS, "a") as f:
            f.write(sys.stdin.read())
    elif cmd == "remove":
        host, port = parse_target(args)
        kept = [p for p in read_known() if p[0] != host_name(host, port)]
        os.makedirs(os.path.dirname(KNOWN_HOSTS), exist_ok=True)
        with open(KNOWN_HOSTS, "w") as f:
            f.writelines(" ".join(p) + "\n" for p in kept)
    elif cmd == "get":
        hosts = {}
        for p in read_known():
            hosts.setdefault(p[0], []).append({"keyType": p[1], "key": p[2], "sha256Fingerprint": fingerprint(p[2])})
        h4.print_json([{"hostInfo": host_info(name), "keys": keys} for name, keys in hosts.items()])
    else:
        sys.stderr.write("usage: ssh_known_hosts_manager.py scan|add|remove|get ...\n")
        return 1
    return 0


if __name__ == "__main__":
    sys.exit(main(sys.argv[1:]))
