#!/usr/bin/env python3
# Stand-in for the appliance update tool: [--disable-logging] current-version | get-url | set-url URL |
# check-upgrades | manifest | upgrade BRANCH. The installed branch/version and the repository URL are kept
# in /opt/vmware/h4/etc/upgrade.json. A repository is a folder (file:// URL) holding manifest.json
# ({"latest": BRANCH, "releases": {BRANCH: {"latest_version", "update_url", "supported_versions", ...}}});
# other repositories cannot be reached from here. "upgrade" records the new version; nothing is installed.
# Output is JSON; failures print an ApiError and exit 1.
import json
import os
import sys
import time
import urllib.parse

import h4appliance as h4

DEFAULT = {"branch": "4.7", "version": "4.7.5.5473665", "url": "file:///mnt/cdrom/update/dnf/"}


def version_key(v):
    return [int(p) if p.isdigit() else p for p in str(v).replace("-", ".").split(".")]


def load_manifest(url):
    parsed = urllib.parse.urlparse(url)
    if parsed.scheme != "file":
        h4.fail_api("UpgradeRepositoryNotReachable", "The update repository %s cannot be reached.", url)
    path = os.path.join(urllib.parse.unquote(parsed.path), "manifest.json")
    try:
        with open(path) as f:
            return json.load(f)
    except (OSError, ValueError):
        return {"comment": "no updates in this repository", "latest": None, "releases": {}}


def available(current):
    manifest = load_manifest(current["url"])
    releases = manifest.get("releases") or {}
    result = {"minor": None, "major": None}
    same = releases.get(current["branch"])
    if same and version_key(same.get("latest_version", "0")) > version_key(current["version"]):
        result["minor"] = {"branch": current["branch"], "version": same["latest_version"],
                           "repoUrl": same.get("update_url") or current["url"]}
    latest = manifest.get("latest")
    newer = releases.get(latest) if latest and latest != current["branch"] else None
    if newer and current["version"] in (newer.get("supported_versions") or [current["version"]]):
        result["major"] = {"branch": latest, "version": newer.get("latest_version"),
                           "repoUrl": newer.get("update_url") or current["url"]}
    return result


def main(argv):
    args = [a for a in argv if a != "--disable-logging"]
    current = h4.state("upgrade.json", dict(DEFAULT))
    cmd = args[0] if args else None
    if cmd == "current-version":
        h4.print_json({"branch": current["branch"], "version": current["version"]})
    elif cmd == "get-url":
        h4.print_json({"url": current["url"]})
    elif cmd == "set-url" and len(args) == 2:
        current["url"] = args[1]
        h4.save_state("upgrade.json", current)
        h4.print_json({"url": current["url"]})
    elif cmd == "check-upgrades":
        h4.print_json(available(current))
    elif cmd == "manifest":
        h4.print_json(load_manifest(current["url"]))
    elif cmd == "upgrade" and len(args) == 2:
        ups = available(current)
        target = next((u for u in (ups["minor"], ups["major"]) if u and u["branch"].lower() == args[1].lower()), None)
        if target is None:
            h4.fail_api("NoUpgradeAvailable", "No update to branch %s is available.", args[1])
        for step in ("Downloading", "Verifying", "Installing", "Finishing"):
            print("%s %s %s" % (step, target["branch"], target["version"]))
            sys.stdout.flush()
            time.sleep(0.2)
        current.update({"branch": target["branch"], "version": target["version"]})
        h4.save_state("upgrade.json", current)
        h4.log("upgrade", "updated to %s %s" % (target["branch"], target["version"]))
    else:
        sys.stderr.write("usage: upgrade.py [--disable-logging] current-version|get-url|set-url URL|"
                         "check-upgrades|manifest|upgrade BRANCH\n")
        return 1
    return 0


if __name__ == "__main__":
    sys.exit(main(sys.argv[1:]))
