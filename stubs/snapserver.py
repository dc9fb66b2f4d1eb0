#!/usr/bin/env python3
"""Stand-in for a Snapcast server, for tests and the run only.

Serves the JSON-RPC control API over HTTP (POST /jsonrpc) on 127.0.0.1:RPC_PORT: Server.GetStatus
lists the rooms (groups and clients) in stubs/snapcast/rooms.json, and Client.SetVolume keeps a
client's volume and mute while it runs.

    python3 stubs/snapserver.py RPC_PORT
"""
import json, os, sys, threading
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

HERE = os.path.dirname(os.path.abspath(__file__))
GROUPS = json.load(open(os.path.join(HERE, "snapcast", "rooms.json"), encoding="utf-8"))["groups"]
CLIENTS = {c["id"]: c for g in GROUPS for c in g["clients"]}
LOCK = threading.Lock()


def client_json(c):
    return {"id": c["id"], "connected": c["connected"], "host": {"name": c["host"]},
            "config": {"name": c["name"], "volume": {"percent": c["volume"], "muted": c["muted"]}}}


def call(method, params):
    if method == "Server.GetStatus":
        return {"server": {"groups": [{"id": g["id"], "clients": [client_json(c) for c in g["clients"]]}
                                      for g in GROUPS]}}
    if method == "Client.SetVolume":
        c = CLIENTS.get(params.get("id"))
        if c is None:
            raise LookupError("Client not found")
        c["volume"] = max(0, min(100, int(params["volume"]["percent"])))
        c["muted"] = bool(params["volume"]["muted"])
        return {"volume": {"percent": c["volume"], "muted": c["muted"]}}
    raise NotImplementedError("Method not found")


class Handler(BaseHTTPRequestHandler):
    def log_message(self, *args):
        pass

    def do_POST(self):
        request = json.loads(self.rfile.read(int(self.headers.get("Content-Length", 0))))
        reply = {"id": request.get("id"), "jsonrpc": "2.0"}
        try:
            with LOCK:
                reply["result"] = call(request.get("method"), request.get("params") or {})
        except (LookupError, NotImplementedError) as e:
            reply["error"] = {"code": -32601 if isinstance(e, NotImplementedError) else -32603,
                              "message": str(e)}
        data = json.dumps(reply).encode()
        self.send_response(200 if self.path == "/jsonrpc" else 404)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)


if __name__ == "__main__":
    rpc = ThreadingHTTPServer(("127.0.0.1", int(sys.argv[1])), Handler)
    print(f"snapcast server stand-in on 127.0.0.1:{rpc.server_address[1]}", flush=True)
    rpc.serve_forever()
