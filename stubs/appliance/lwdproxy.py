#!/usr/bin/env python3
# Stand-in for the appliance's replication traffic proxy (lwdproxy) API, as the replicator's LwdproxyClient calls it:
# HTTPS on 127.0.0.1:8045 with the certificate whose thumbprints the appliance reports as
# guestinfo.lwdproxy.thumbprint(256). It keeps the route map in memory: {clientId: {"group:ID"|"api:M:P": uri}}.
# It relays no replication data, so every group's byte counter stays at 0.
# Usage: lwdproxy.py CERT.pem KEY.pem [PORT]
import json
import ssl
import sys
import threading
import time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlparse

STARTED = time.time()
ROUTES = {}
LOCK = threading.Lock()


def groups():
    return sorted({key[len("group:"):] for hops in ROUTES.values() for key in hops if key.startswith("group:")})


class Handler(BaseHTTPRequestHandler):
    def body(self):
        length = int(self.headers.get("Content-Length") or 0)
        return json.loads(self.rfile.read(length) or b"null") if length else None

    def answer(self, code, value=None):
        data = b"" if value is None else json.dumps(value).encode()
        self.send_response(code)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def do_GET(self):
        url = urlparse(self.path)
        with LOCK:
            if url.path == "/":
                return self.answer(200, {"uptime": int(time.time() - STARTED)})
            if url.path == "/route":
                return self.answer(200, ROUTES)
            if url.path == "/traffic":
                peek = parse_qs(url.query).get("peekGid")
                labels = [g for g in groups() if not peek or g in peek]
                return self.answer(200, [{"label": g, "bytes": 0} for g in labels])
        self.answer(404, {"error": "no such resource"})

    def do_PUT(self):
        route = self.body()
        if urlparse(self.path).path != "/route" or not route or not route.get("destination"):
            return self.answer(400, {"error": "a route needs clientId, gid and destination"})
        with LOCK:
            ROUTES.setdefault(route["clientId"], {})["group:" + route["gid"]] = route["destination"]
        self.answer(204)

    def do_DELETE(self):
        route = self.body()
        if urlparse(self.path).path != "/route" or not route:
            return self.answer(400, {"error": "a route needs clientId and gid"})
        with LOCK:
            hops = ROUTES.get(route["clientId"], {})
            if hops.pop("group:" + route["gid"], None) is None:
                return self.answer(404, {"error": "no such route"})
            if not hops:
                ROUTES.pop(route["clientId"], None)
        self.answer(204)

    def do_POST(self):
        routes = self.body()
        if urlparse(self.path).path != "/route" or not isinstance(routes, dict):
            return self.answer(400, {"error": "the route map is an object"})
        with LOCK:
            ROUTES.clear()
            ROUTES.update(routes)
        self.answer(204)

    def log_message(self, fmt, *args):
        sys.stderr.write("lwdproxy: " + (fmt % args) + "\n")


def main(cert, key, port=8045):
    server = ThreadingHTTPServer(("127.0.0.1", int(port)), Handler)
    context = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    context.load_cert_chain(cert, key)
    server.socket = context.wrap_socket(server.socket, server_side=True)
    server.serve_forever()


if __name__ == "__main__":
    main(*sys.argv[1:])
