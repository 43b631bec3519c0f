#!/usr/bin/env python3
# Stand-in for the appliance's replication traffic proxy (lwdproxy) API, as the replicator's LwdproxyClient calls it:
# HTTPS on port 8045 with the certificate whose thumbprints the appliance reports as guestinfo.lwdproxy.thumbprint(256).
# It stands in for one proxy per address, as each appliance has its own: the address a replicator reaches the API at
# (its APIENDPOINT, its lwd address) names its proxy, whose data ports on that address take its data; an address no API
# call reached shares the proxy of 127.0.0.1. Each proxy keeps its route map in memory: {clientId: {"group:ID"|"api:M:P":
# uri}}; a full reset (POST /route) replaces the routes of its sender's last reset (the sender: the client of its api
# entry), so the appliances sharing a proxy keep each other's routes.
# It relays replication data: a host (or another proxy) connects to its data ports ("OUTBOUND" 44046, the hosts' port;
# "INBOUND" 44045, the public port, in TLS), names the group (and, a proxy, its own certificate's SHA-512 thumbprint,
# by which the receiving proxy picks the client's route) on a first line, then sends the group's data, which it counts
# per label ("OUTBOUND:gid", "INBOUND:gid") and passes on to the destination of the client's route for the group (or of
# client "*"), relaying the answer back: lwd://HOST:PORT plain (the replication server), lwds/lwdcs://HOST:PORT?id=SHA&
# sni=NAME in TLS to another proxy, asking for the server name NAME (else HOST), by which a tunnel routes it, and
# checking the certificate against SHA.
# GET /traffic answers the proxy's bytes counted since the last poll, ?peekGid=LABEL peeks without resetting.
# Usage: lwdproxy.py CERT.pem KEY.pem [PORT [INBOUND_PORT OUTBOUND_PORT]]
import hashlib
import json
import select
import socket
import socketserver
import ssl
import sys
import threading
import time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlparse

STARTED = time.time()
PROXIES = {}
LOCK = threading.Lock()
DATA_PORTS = {}
CERT = []
OWN_ID = "*"


def proxy(address, api=False):
    # the route map, last resets and traffic of the proxy at the address
    if not api and address not in PROXIES:
        address = "127.0.0.1"
    return PROXIES.setdefault(address, ({}, {}, {}))


class Handler(BaseHTTPRequestHandler):
    def proxy(self):
        return proxy(self.connection.getsockname()[0], True)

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
            ROUTES, _, TRAFFIC = self.proxy()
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
            self.proxy()[0].setdefault(route["clientId"], {})["group:" + route["gid"]] = route["destination"]
        self.answer(204)

    def do_DELETE(self):
        route = self.body()
        if urlparse(self.path).path != "/route" or not route:
            return self.answer(400, {"error": "a route needs clientId and gid"})
        with LOCK:
            ROUTES = self.proxy()[0]
            hops = ROUTES.get(route["clientId"], {})
            # a route it doesn't hold is gone as asked
            hops.pop("group:" + route["gid"], None)
            if not hops:
                ROUTES.pop(route["clientId"], None)
        self.answer(204)

    def do_POST(self):
        routes = self.body()
        if urlparse(self.path).path != "/route" or not isinstance(routes, dict):
            return self.answer(400, {"error": "the route map is an object"})
        with LOCK:
            ROUTES, RESETS, _ = self.proxy()
            # the reset replaces the routes of its sender's last reset (the appliance is the client of its api entry), not
            # those of another appliance sharing the proxy
            sender = next((c for c, hops in routes.items() if any(k.startswith("api:") for k in hops)), None)
            for client, keys in RESETS.pop(sender, {}).items():
                hops = ROUTES.get(client, {})
                for key in keys:
                    hops.pop(key, None)
                if not hops:
                    ROUTES.pop(client, None)
            for client, hops in routes.items():
                ROUTES.setdefault(client, {}).update(hops)
            RESETS[sender] = {client: list(hops) for client, hops in routes.items()}
        self.answer(204)

    def log_message(self, fmt, *args):
        sys.stderr.write("lwdproxy: " + (fmt % args) + "\n")


def normal(sha):
    return (sha or "").replace(":", "").lower()


def destination(routes, client, gid):
    # the route of the client (by its certificate's thumbprint), else the one for any client
    with LOCK:
        hops = next((h for c, h in routes.items() if c != "*" and normal(c) == normal(client)), None)
        uri = (hops or {}).get("group:" + gid) or routes.get("*", {}).get("group:" + gid)
    return urlparse(uri) if uri else None


def connect(target):
    # lwds/lwdcs: TLS to the next proxy, asking for the server name the route gives (sni=, else its host name), and
    # checking its certificate against the route's id; lwd: plain, to the replication server
    out = socket.create_connection((target.hostname, target.port), timeout=5)
    out.settimeout(60)
    if "s" not in target.scheme[3:]:
        return out
    query = parse_qs(target.query)
    name = query.get("sni", [target.hostname])[0]
    context = ssl.SSLContext(ssl.PROTOCOL_TLS_CLIENT)
    context.check_hostname = False
    context.verify_mode = ssl.CERT_NONE
    tls = context.wrap_socket(out, server_hostname=name)
    seen = hashlib.sha512(tls.getpeercert(binary_form=True)).hexdigest()
    if "id" in query and normal(query["id"][0]) != seen:
        tls.close()
        raise OSError("unexpected proxy certificate " + seen)
    return tls


def relay(conn, out, label, traffic):
    # both ways in one thread (a TLS socket takes no reads and writes from two threads at once), until either side ends
    try:
        while True:
            ready = [x for x in (conn, out) if isinstance(x, ssl.SSLSocket) and x.pending()]
            ready = ready or select.select([conn, out], [], [], 60)[0]
            if not ready:
                return
            for x in ready:
                data = x.recv(65536)
                if not data:
                    return
                if x is conn:
                    with LOCK:
                        traffic[label] = traffic.get(label, 0) + len(data)
                (out if x is conn else conn).sendall(data)
    except OSError:
        pass
    finally:
        for x in (out, conn):
            try:
                x.close()
            except OSError:
                pass


class Relay(socketserver.BaseRequestHandler):
    def handle(self):
        direction = DATA_PORTS[self.server.server_address[1]]
        conn = self.request
        with LOCK:
            routes, _, traffic = proxy(conn.getsockname()[0])
        if direction == "INBOUND":
            # the public port speaks TLS, as the peers' proxies do
            context = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
            context.load_cert_chain(CERT[0], CERT[1])
            try:
                conn = context.wrap_socket(conn, server_side=True)
            except (OSError, ssl.SSLError):
                return
        # the first line: the group, and the sender's id when another proxy sends (hosts are client "*")
        first = b""
        while not first.endswith(b"\n"):
            byte = conn.recv(1)
            if not byte:
                return
            first += byte
        fields = first.decode().split()
        gid, client = fields[0], fields[1] if len(fields) > 1 else "*"
        target = destination(routes, client, gid)
        if not target:
            conn.close()
            return
        try:
            out = connect(target)
            out.sendall((gid + " " + (OWN_ID if "s" in target.scheme[3:] else "*") + "\n").encode())
        except OSError as e:
            sys.stderr.write("lwdproxy: %s for %s unreachable: %s\n" % (target.geturl(), gid, e))
            conn.close()
            return
        sys.stderr.write("lwdproxy: %s %s from %s to %s\n" % (direction, gid, client, target.geturl()))
        relay(conn, out, direction + ":" + gid, traffic)


def main(cert, key, port=8045, inbound=44045, outbound=44046):
    global OWN_ID
    CERT[:] = [cert, key]
    with open(cert) as pem:
        OWN_ID = hashlib.sha512(ssl.PEM_cert_to_DER_cert(pem.read())).hexdigest()
    DATA_PORTS[int(inbound)] = "INBOUND"
    DATA_PORTS[int(outbound)] = "OUTBOUND"
    socketserver.ThreadingTCPServer.allow_reuse_address = True
    for data_port in DATA_PORTS:
        # on every address: each appliance of this machine sends to its own lwd address
        relay = socketserver.ThreadingTCPServer(("", data_port), Relay)
        relay.daemon_threads = True
        threading.Thread(target=relay.serve_forever, daemon=True).start()
    server = ThreadingHTTPServer(("", int(port)), Handler)
    context = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    context.load_cert_chain(cert, key)
    server.socket = context.wrap_socket(server.socket, server_side=True)
    server.serve_forever()


if __name__ == "__main__":
    main(*sys.argv[1:])
