#!/usr/bin/env python3
# Stand-in for the appliance restore tool: restore.py SERVICE ARCHIVE, password on stdin. Unpacks a backup
# made by backup.py (decrypting it first when it is encrypted), checks it belongs to the same kind of
# service, puts its settings files back into config/ of the working directory and loads its database dump.
# Exit codes: 0 done, 1 failure, 2 cannot decrypt, 3 archive damaged, 5 backup of another kind of service.
# Beside the archive it leaves the marker restore_success or restore_error, which the service reads at its next start.
import json
import os
import shutil
import subprocess
import sys
import tarfile
import tempfile

import h4appliance as h4


def main(argv):
    if len(argv) != 2 or argv[0] not in h4.DATABASES:
        sys.stderr.write("usage: restore.py SERVICE ARCHIVE\n")
        return 1
    service, archive = argv
    password = h4.read_stdin_lines()[0]
    work = tempfile.mkdtemp(prefix="h4-restore-")
    try:
        with open(archive, "rb") as f:
            encrypted = f.read(8) == b"Salted__"
        plain = archive
        if encrypted:
            plain = os.path.join(work, "backup.tar.bz2")
            result = subprocess.run(["openssl", "enc", "-d", "-aes-256-cbc", "-pbkdf2", "-in", archive, "-out", plain,
                                     "-pass", "stdin"], input=(password + "\n").encode(), stderr=subprocess.PIPE)
            if result.returncode != 0:
                sys.stderr.write("Cannot decrypt the backup\n")
                return 2
        content = os.path.join(work, "content")
        try:
            with tarfile.open(plain, "r:bz2") as tar:
                for member in tar.getmembers():
                    if member.name.startswith("/") or ".." in member.name.split("/"):
                        raise tarfile.TarError("unsafe member " + member.name)
                tar.extractall(content)
            with open(os.path.join(content, "manifest.json")) as f:
                manifest = json.load(f)
        except (tarfile.TarError, OSError, ValueError, EOFError) as e:
            sys.stderr.write("The backup archive is damaged: %s\n" % e)
            return 3
        if h4.DATABASES.get(manifest.get("service")) != h4.DATABASES[service]:
            sys.stderr.write("The backup is of service %s, not %s\n" % (manifest.get("service"), service))
            return 5
        if os.path.isdir(os.path.join(content, "config")):
            print("Restoring settings")
            shutil.copytree(os.path.join(content, "config"), "config", dirs_exist_ok=True)
        print("Restoring database %s" % h4.DATABASES[service])
        result = subprocess.run(["psql", "-h", "127.0.0.1", "-p", "5432", "-U", "postgres", "-q", "-v",
                                 "ON_ERROR_STOP=1", "-d", h4.DATABASES[service], "-f",
                                 os.path.join(content, "database.sql")], stdout=subprocess.PIPE, stderr=subprocess.PIPE)
        if result.returncode != 0:
            sys.stderr.write(result.stderr.decode(errors="replace"))
            return 1
        print("Restore done")
        return 0
    finally:
        shutil.rmtree(work, ignore_errors=True)


def mark(archive, code):
    if len(sys.argv) == 3 and os.path.isdir(os.path.dirname(os.path.abspath(archive))):
        marker = "restore_success" if code == 0 else "restore_error"
        open(os.path.join(os.path.dirname(os.path.abspath(archive)), marker), "w").close()
    return code


if __name__ == "__main__":
    try:
        sys.exit(mark(sys.argv[-1], main(sys.argv[1:])))
    except SystemExit:
        raise
    except Exception as e:  # noqa: BLE001
        sys.stderr.write("%s\n" % e)
        sys.exit(1)
