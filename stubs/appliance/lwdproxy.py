#!/usr/bin/env python3
# Stand-in for the appliance's replication traffic proxy (lwdproxy) API, as the replicator's LwdproxyClient calls it:
# HTTPS on 127.0.0.1:8045 with the certificate whose thumbprints the appliance reports as
# guestinfo.lwdproxy.thumbprint(256). It keeps the route map in memory: {clientId: {"group:ID"|"api:M:P": uri}}.
# It relays replication data: a host (or another proxy) connects to its data ports, names the group (and, a proxy, the
# client id its route gives, "?id=") on a first line, then sends the group's data, which it counts per label
# ("OUTBOUND:gid" on 44046, the hosts' port; "INBOUND:gid" on 44045, the public port) and passes on to the destination
# of the client's route for the group (lwd://HOST:PORT, lwdcs://HOST:PORT?id=CLIENT);
# GET /traffic answers the bytes counted since the last poll, ?peekGid=LABEL peeks without resetting.
# Usage: lwdproxy.py CERT.pem KEY.pem [PORT [INBOUND_PORT OUTBOUND_PORT]]
import json
import socket
import socketserver
import ssl
import sys
import threading
import time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlparse

STARTED = time.time()
ROUTES = {}
TRAFFIC = {}
LOCK = threading.Lock()
DATA_PORTS = {}


class Handler(BaseHTTPRequestHandler):
    def body(self):
        if self.headers.get("Transfer-Encoding", "").lower() == "chunked":
            data = b""
            while True:
                size = int(self.rfile.readline().split(b";")[0], 16)
                data += self.rfile.read(size)
                self.rfile.readline()
                if not size:
                    break
            return json.loads(data or b"null")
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
                samples = [{"label": label, "bytes": count} for label, count in sorted(TRAFFIC.items())
                           if not peek or label in peek]
                if not peek:
                    TRAFFIC.clear()
                return self.answer(200, samples)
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


def destination(client, gid):
    with LOCK:
        uri = ROUTES.get(client, {}).get("group:" + gid)
    return urlparse(uri) if uri else None


class Relay(socketserver.StreamRequestHandler):
    def handle(self):
        direction = DATA_PORTS[self.server.server_address[1]]
        # the first line: the group, and the client's id when another proxy sends (hosts are client "*")
        first = self.rfile.readline().decode().split()
        gid, client = first[0], first[1] if len(first) > 1 else "*"
        target = destination(client, gid)
        out = None
        if target and target.port != self.server.server_address[1]:
            try:
                out = socket.create_connection((target.hostname, target.port), timeout=5)
                out.sendall((gid + " " + parse_qs(target.query).get("id", ["*"])[0] + "\n").encode())
            except OSError:
                out = None
        while True:
            data = self.rfile.read1(65536)
            if not data:
                break
            with LOCK:
                TRAFFIC[direction + ":" + gid] = TRAFFIC.get(direction + ":" + gid, 0) + len(data)
            if out:
                out.sendall(data)
        if out:
            out.close()


def main(cert, key, port=8045, inbound=44045, outbound=44046):
    DATA_PORTS[int(inbound)] = "INBOUND"
    DATA_PORTS[int(outbound)] = "OUTBOUND"
    socketserver.ThreadingTCPServer.allow_reuse_address = True
    for data_port in DATA_PORTS:
        relay = socketserver.ThreadingTCPServer(("127.0.0.1", data_port), Relay)
        relay.daemon_threads = True
        threading.Thread(target=relay.serve_forever, daemon=True).start()
    server = ThreadingHTTPServer(("127.0.0.1", int(port)), Handler)
    context = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    context.load_cert_chain(cert, key)
    server.socket = context.wrap_socket(server.socket, server_side=True)
    server.serve_forever()


if __name__ == "__main__":
    main(*sys.argv[1:])
