#!/usr/bin/env python3
# Stand-in for the appliance backup tool: backup.py SERVICE FOLDER NAME [--trim-output], password on stdin.
# Archives what makes up the calling service on this machine - its settings folder (config/ of the working
# directory) and a dump of its PostgreSQL database - with a manifest, as FOLDER/NAME.tar.bz2; for the
# replicator, on-premises and tunnel services the archive is encrypted with the password (NAME.tar.bz2.enc).
# Exit codes: 0 done, 1 failure, 2 not enough disk space.
import io
import json
import os
import shutil
import subprocess
import sys
import tarfile
import time

import h4appliance as h4


def dump_database(database):
    result = subprocess.run(["pg_dump", "-h", "127.0.0.1", "-p", "5432", "-U", "postgres", "--clean", "--if-exists",
                             "--no-owner", database], stdout=subprocess.PIPE, stderr=subprocess.PIPE)
    if result.returncode != 0:
        raise RuntimeError("pg_dump of %s failed: %s" % (database, result.stderr.decode(errors="replace")))
    return result.stdout


def add_bytes(tar, name, data):
    info = tarfile.TarInfo(name)
    info.size = len(data)
    info.mtime = int(time.time())
    tar.addfile(info, io.BytesIO(data))


def encrypt(src, dst, password):
    result = subprocess.run(["openssl", "enc", "-aes-256-cbc", "-pbkdf2", "-salt", "-in", src, "-out", dst,
                             "-pass", "stdin"], input=(password + "\n").encode(), stderr=subprocess.PIPE)
    if result.returncode != 0:
        raise RuntimeError("encryption failed: " + result.stderr.decode(errors="replace"))


def main(argv):
    args = [a for a in argv if not a.startswith("--")]
    if len(args) != 3 or args[0] not in h4.DATABASES:
        sys.stderr.write("usage: backup.py SERVICE FOLDER NAME [--trim-output]\n")
        return 1
    service, folder, name = args
    password = h4.read_stdin_lines()[0]
    os.makedirs(folder, exist_ok=True)
    if shutil.disk_usage(folder).free < 64 * 1024 * 1024:
        sys.stderr.write("Not enough disk space in %s\n" % folder)
        return 2
    plain = os.path.join(folder, name + ".tar.bz2")
    print("Backing up service %s into %s" % (service, folder))
    with tarfile.open(plain, "w:bz2") as tar:
        manifest = {"service": service, "database": h4.DATABASES[service], "created": int(time.time())}
        add_bytes(tar, "manifest.json", json.dumps(manifest).encode())
        if os.path.isdir("config"):
            tar.add("config", arcname="config")
        print("Dumping database %s" % h4.DATABASES[service])
        add_bytes(tar, "database.sql", dump_database(h4.DATABASES[service]))
    if service in h4.ENCRYPTED_SERVICES:
        if not password:
            os.remove(plain)
            sys.stderr.write("A password is needed to encrypt the backup\n")
            return 1
        encrypt(plain, plain + ".enc", password)
        os.remove(plain)
        print("Backup written to %s" % (plain + ".enc"))
    else:
        print("Backup written to %s" % plain)
    return 0


if __name__ == "__main__":
    try:
        sys.exit(main(sys.argv[1:]))
    except SystemExit:
        raise
    except Exception as e:  # noqa: BLE001
        sys.stderr.write("%s\n" % e)
        sys.exit(1)
