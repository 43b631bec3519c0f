#!/usr/bin/env python3
# Stand-in for the appliance file transfer tool: transfer_client.py URL USER password|key upload|delete PATH,
# the password or private key on stdin. There is no remote file server here: the folder
# /opt/vmware/h4/fileserver/HOST/REMOTE_PATH stands in for the server named by an sftp://HOST[:PORT]/REMOTE_PATH
# URL. upload copies PATH there, delete removes the file of PATH's name from there.
# Exit codes: 0 done, 1 failure, 2 host unknown, 4 access denied, 6 no credentials.
import os
import shutil
import socket
import sys
import urllib.parse

import h4appliance as h4


def main(argv):
    if len(argv) != 5 or argv[2] not in ("password", "key") or argv[3] not in ("upload", "delete"):
        sys.stderr.write("usage: transfer_client.py URL USER password|key upload|delete PATH\n")
        return 1
    url, user, auth, action, path = argv
    secret = sys.stdin.read().strip()
    parsed = urllib.parse.urlparse(url)
    if parsed.scheme != "sftp" or not parsed.hostname:
        sys.stderr.write("Unsupported URL %s\n" % url)
        return 1
    try:
        socket.getaddrinfo(parsed.hostname, None)
    except socket.gaierror:
        return 2
    if not user or not secret:
        return 6
    root = os.path.realpath(os.path.join(h4.FILESERVER, parsed.hostname))
    target_dir = os.path.realpath(os.path.join(root, parsed.path.lstrip("/")))
    if target_dir != root and not target_dir.startswith(root + os.sep):
        return 4
    target = os.path.join(target_dir, os.path.basename(path))
    try:
        if action == "upload":
            os.makedirs(target_dir, exist_ok=True)
            shutil.copyfile(path, target + ".part")
            os.replace(target + ".part", target)
            print("Uploaded %s to %s" % (os.path.basename(path), url))
        else:
            os.remove(target)
            print("Deleted %s from %s" % (os.path.basename(path), url))
    except PermissionError:
        return 4
    return 0


if __name__ == "__main__":
    try:
        sys.exit(main(sys.argv[1:]))
    except SystemExit:
        raise
    except Exception as e:  # noqa: BLE001
        sys.stderr.write("%s\n" % e)
        sys.exit(1)
