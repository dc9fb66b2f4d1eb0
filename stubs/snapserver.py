#!/usr/bin/env python3
"""Stand-in for a Snapcast server, for tests and the run only.

Serves the JSON-RPC control API over HTTP (POST /jsonrpc) on 127.0.0.1:RPC_PORT: Server.GetStatus
lists the rooms (groups and clients) in stubs/snapcast/rooms.json and the players connected to its
stream, and Client.SetVolume keeps a client's volume and mute while it runs.

With STREAM_PORT it also serves the binary stream there: after a player's Hello it sends the PCM
codec header (48 kHz, 16-bit stereo), the player's settings (again when its volume changes), a
20 ms chunk of a generated tone stamped with the server's clock every 20 ms, and answers its time
requests.

    python3 stubs/snapserver.py RPC_PORT [STREAM_PORT]
"""
import json, math, os, socket, struct, sys, threading, time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

HERE = os.path.dirname(os.path.abspath(__file__))
GROUPS = json.load(open(os.path.join(HERE, "snapcast", "rooms.json"), encoding="utf-8"))["groups"]
CLIENTS = {c["id"]: c for g in GROUPS for c in g["clients"]}
LOCK = threading.Lock()


RATE, CHANNELS, CHUNK_MS = 48000, 2, 20


def now_us():
    return int(time.monotonic() * 1_000_000)


def settings(c):
    return lp(json.dumps({"bufferMs": 1000, "latency": 0, "volume": c["volume"], "muted": c["muted"]}).encode())


def lp(data):
    return struct.pack("<I", len(data)) + data


def stamp(us):
    sec, usec = divmod(us, 1_000_000)
    return struct.pack("<ii", sec, usec)


def serve_player(conn):
    """One player's stream: a Hello in, then settings, codec header, chunks and time replies out."""
    lock = threading.Lock()

    def send(kind, payload, refers=0, received=0):
        with lock:
            conn.sendall(struct.pack("<HHH", kind, 0, refers) + stamp(now_us()) + stamp(received)
                         + struct.pack("<I", len(payload)) + payload)

    def read():
        head = conn.recv(26, socket.MSG_WAITALL)
        if len(head) < 26:
            raise EOFError
        kind, ident, _, sec, usec, _, _, size = struct.unpack("<HHHiiiiI", head)
        payload = conn.recv(size, socket.MSG_WAITALL) if size else b""
        return kind, ident, sec * 1_000_000 + usec, now_us(), payload

    kind, _, _, _, payload = read()
    hello = json.loads(payload[4:])
    with LOCK:
        c = CLIENTS.setdefault(hello["ID"], {"id": hello["ID"], "name": "", "volume": 100, "muted": False})
        c.update(host=hello["HostName"], connected=True, send=send)
        if not any(c is x for g in GROUPS for x in g["clients"]):
            GROUPS.append({"id": "g-" + c["id"], "clients": [c]})
    send(3, settings(c))
    wav = (b"RIFF" + struct.pack("<I", 36) + b"WAVEfmt " + struct.pack("<IHHIIHH", 16, 1, CHANNELS, RATE,
           RATE * CHANNELS * 2, CHANNELS * 2, 16) + b"data" + struct.pack("<I", 0))
    send(1, lp(b"pcm") + lp(wav))

    def chunks():
        frames, n = RATE * CHUNK_MS // 1000, 0
        while "send" in c:
            samples = b"".join(struct.pack("<h", int(8000 * math.sin(2 * math.pi * 440 * (n + i) / RATE))) * CHANNELS
                               for i in range(frames))
            n += frames
            try:
                send(2, stamp(now_us()) + lp(samples))
            except OSError:
                return
            time.sleep(CHUNK_MS / 1000)

    threading.Thread(target=chunks, daemon=True).start()
    try:
        while True:
            kind, ident, sent, received, _ = read()
            if kind == 4:   # the time it took to get here, by the two clocks
                send(4, stamp(received - sent), refers=ident, received=received)
    except (EOFError, OSError):
        pass
    finally:
        c["connected"] = False
        c.pop("send", None)
        conn.close()


def serve_stream(port):
    server = socket.create_server(("127.0.0.1", port))
    while True:
        conn, _ = server.accept()
        threading.Thread(target=serve_player, args=(conn,), daemon=True).start()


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
        if "send" in c:
            c["send"](3, settings(c))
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
    if len(sys.argv) > 2:
        threading.Thread(target=serve_stream, args=(int(sys.argv[2]),), daemon=True).start()
    print(f"snapcast server stand-in on 127.0.0.1:{rpc.server_address[1]}", flush=True)
    rpc.serve_forever()
