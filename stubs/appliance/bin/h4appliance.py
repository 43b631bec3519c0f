# Stand-in helper shared by the appliance tool stand-ins installed in /opt/vmware/h4/bin: where they keep
# their state on this machine, and small helpers. The real appliance tools are not available here.
import hashlib
import hmac
import json
import os
import secrets
import sys

ROOT = os.environ.get("H4_APPLIANCE_ROOT", "/opt/vmware/h4")
ETC = os.path.join(ROOT, "etc")
LOG = os.path.join(ROOT, "log")
FILESERVER = os.path.join(ROOT, "fileserver")
GUESTINFO = os.path.join(ROOT, "guestinfo")
ROOT_PASSWORD_FILE = os.path.join(ETC, "root-password.json")
PASSWORD_MAX_DAYS = 365

# service argument of backup.py / support-bundle.py -> database of the service
DATABASES = {"manager": "h4manager", "vc_combined": "h4manager", "cloud": "h4cloud",
             "replicator": "h4replicator", "onprem": "h4replicator", "tunnel": "h4tunnel"}
ENCRYPTED_SERVICES = {"replicator", "onprem", "tunnel"}


def state(name, default=None):
    path = os.path.join(ETC, name)
    try:
        with open(path) as f:
            return json.load(f)
    except (OSError, ValueError):
        return default


def save_state(name, value):
    os.makedirs(ETC, exist_ok=True)
    path = os.path.join(ETC, name)
    tmp = path + ".tmp"
    with open(tmp, "w") as f:
        json.dump(value, f, indent=2)
    os.replace(tmp, path)


def print_json(value):
    sys.stdout.write(json.dumps(value) + "\n")


def fail_api(code, msg, *args, exit_code=1):
    """Prints an ApiError (the form the services read back) and exits."""
    print_json({"code": code, "msg": msg, "args": list(args), "stacktrace": None})
    sys.exit(exit_code)


def hash_password(password, salt=None):
    salt = salt or secrets.token_hex(16)
    digest = hashlib.pbkdf2_hmac("sha256", password.encode("utf-8"), bytes.fromhex(salt), 100000).hex()
    return {"salt": salt, "hash": digest}


def check_password(password, record):
    expected = hash_password(password, record["salt"])["hash"]
    return hmac.compare_digest(expected, record["hash"])


def read_stdin_lines():
    data = sys.stdin.read()
    return data.split("\n")


def service_properties(path="config/application.properties"):
    """The settings file of the calling service (tools run in the service's working directory)."""
    props = {}
    try:
        with open(path, encoding="utf-8") as f:
            for line in f:
                line = line.strip()
                if not line or line.startswith("#") or "=" not in line:
                    continue
                key, value = line.split("=", 1)
                props[key.strip()] = value.strip().replace("\\:", ":").replace("\\=", "=")
    except OSError:
        pass
    return props


def log(tool, message):
    os.makedirs(LOG, exist_ok=True)
    with open(os.path.join(LOG, tool + ".log"), "a") as f:
        f.write(message + "\n")
