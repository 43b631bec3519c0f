#!/usr/bin/env python3
# Stand-in for the virtualization manager's certificate download (GET /certs/download.zip on its HTTPS address, as
# the replicator's VimUtil fetches it for the data mover): a zip with the trusted root certificates of the
# virtualization manager stand-in's data file (vc.sslTrust, base64 DER) as certs/lin/<n>.0 PEM files.
# Usage: vc-certs.py INVENTORY.json CERT.pem KEY.pem [PORT]    (default port 443, the port of the data file's vc.url)
import base64
import io
import json
import ssl
import sys
import textwrap
import zipfile
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer


def archive(inventory):
    with open(inventory) as f:
        trusted = json.load(f).get("vc", {}).get("sslTrust", [])
    data = io.BytesIO()
    with zipfile.ZipFile(data, "w") as z:
        for n, der in enumerate(trusted):
            body = "\n".join(textwrap.wrap(base64.b64encode(base64.b64decode(der)).decode(), 64))
            z.writestr("certs/lin/%08x.%d" % (n, 0), "-----BEGIN CERTIFICATE-----\n" + body + "\n-----END CERTIFICATE-----\n")
    return data.getvalue()


class Handler(BaseHTTPRequestHandler):
    def do_GET(self):
        if self.path != "/certs/download.zip":
            self.send_response(404)
            self.end_headers()
            return
        data = archive(self.server.inventory)
        self.send_response(200)
        self.send_header("Content-Type", "application/zip")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def log_message(self, fmt, *args):
        sys.stderr.write("vc-certs: " + (fmt % args) + "\n")


def main(inventory, cert, key, port=443):
    server = ThreadingHTTPServer(("127.0.0.1", int(port)), Handler)
    server.inventory = inventory
    context = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    context.load_cert_chain(cert, key)
    server.socket = context.wrap_socket(server.socket, server_side=True)
    server.serve_forever()


if __name__ == "__main__":
    main(*sys.argv[1:])
