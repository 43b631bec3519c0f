#!/usr/bin/env python3
# Stand-in for the appliance support bundle tool: support-bundle.py SERVICE SUPPORT_FOLDER BUNDLE_ID.
# Packs the calling service's logs (logs/ of its working directory, else /opt/vmware/h4/SERVICE/logs), its
# settings file without secrets' values, and whatever the service already put into the bundle's folder
# (bundles of other appliances) into SUPPORT_FOLDER/BUNDLE_ID/SERVICE-BUNDLE_ID.tar.bz2.
import io
import os
import re
import sys
import tarfile

import h4appliance as h4

SECRET = re.compile(r"(pass|secret|key|token)", re.IGNORECASE)


def main(argv):
    if len(argv) != 3:
        sys.stderr.write("usage: support-bundle.py SERVICE SUPPORT_FOLDER BUNDLE_ID\n")
        return 1
    service, folder, bundle_id = argv
    bundle_dir = os.path.join(folder, bundle_id)
    os.makedirs(bundle_dir, exist_ok=True)
    archive = os.path.join(bundle_dir, "%s-%s.tar.bz2" % (service, bundle_id))
    logs = "logs" if os.path.isdir("logs") else os.path.join(h4.ROOT, service, "logs")
    with tarfile.open(archive + ".part", "w:bz2") as tar:
        if os.path.isdir(logs):
            print("Adding logs from %s" % logs)
            tar.add(logs, arcname="logs")
        props = h4.service_properties()
        if props:
            text = "".join("%s=%s\n" % (k, "(hidden)" if SECRET.search(k) else v) for k, v in sorted(props.items()))
            data = text.encode()
            info = tarfile.TarInfo("config/application.properties")
            info.size = len(data)
            tar.addfile(info, io.BytesIO(data))
        for entry in sorted(os.listdir(bundle_dir)):
            path = os.path.join(bundle_dir, entry)
            if entry.endswith(".part") or path == archive:
                continue
            print("Adding %s" % entry)
            tar.add(path, arcname=entry)
    os.replace(archive + ".part", archive)
    print("Support bundle written to %s" % archive)
    return 0


if __name__ == "__main__":
    try:
        sys.exit(main(sys.argv[1:]))
    except SystemExit:
        raise
    except Exception as e:  # noqa: BLE001
        sys.stderr.write("%s\n" % e)
        sys.exit(1)
