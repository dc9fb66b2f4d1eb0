#!/usr/bin/env python3
"""Stand-in for the internet radio directory, for tests and the run only.

Answers the directory's JSON API on 127.0.0.1:PORT from the stations in stubs/radio/stations.json:
stations by country code, by tag and by name, the most voted, and url/{uuid}, which counts a click.
Each station streams at /stream/{uuid}: an endless generated tone as WAV, with its title in ICY
metadata when the player asks for it (Icy-MetaData: 1).

    python3 stubs/radio_directory.py PORT
"""
import json, math, os, struct, sys, threading
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import urlparse, parse_qs, unquote

HERE = os.path.dirname(os.path.abspath(__file__))
STATIONS = json.load(open(os.path.join(HERE, "radio", "stations.json"), encoding="utf-8"))
CLICKS = {}
LOCK = threading.Lock()
RATE, METAINT = 8000, 4000


def station_json(s, port):
    return {"stationuuid": s["stationuuid"], "name": s["name"], "countrycode": s["countrycode"],
            "country": s["country"], "tags": s["tags"], "votes": s["votes"], "codec": "WAV", "bitrate": 64,
            "hls": s.get("hls", 0), "favicon": "", "clickcount": CLICKS.get(s["stationuuid"], 0),
            "url_resolved": f"http://127.0.0.1:{port}/stream/{s['stationuuid']}"}


def listing(stations, q, port):
    if q.get("hidebroken", ["false"])[0] == "true":
        stations = [s for s in stations if not s.get("broken")]
    stations = sorted(stations, key=lambda s: s["votes"], reverse=q.get("reverse", ["false"])[0] == "true")
    return [station_json(s, port) for s in stations[:int(q.get("limit", ["100000"])[0])]]


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.0"

    def log_message(self, *args):
        pass

    def reply(self, code, body):
        data = json.dumps(body).encode()
        self.send_response(code)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def do_GET(self):
        url = urlparse(self.path)
        q = parse_qs(url.query)
        parts = [unquote(p) for p in url.path.split("/") if p]
        port = self.server.server_address[1]
        if parts[:1] == ["stream"] and len(parts) == 2:
            return self.stream(next((s for s in STATIONS if s["stationuuid"] == parts[1]), None))
        if parts[:1] != ["json"]:
            return self.reply(404, {"error": "not found"})
        path = parts[1:]
        if path == ["stations"]:
            return self.reply(200, listing(STATIONS, q, port))
        if path[:2] == ["stations", "bycountrycodeexact"] and len(path) == 3:
            return self.reply(200, listing([s for s in STATIONS if s["countrycode"].lower() == path[2].lower()], q, port))
        if path[:2] == ["stations", "bytag"] and len(path) == 3:
            tag = path[2].lower()
            return self.reply(200, listing([s for s in STATIONS if tag in [t.strip() for t in s["tags"].split(",")]], q, port))
        if path == ["stations", "search"]:
            name = q.get("name", [""])[0].lower()
            return self.reply(200, listing([s for s in STATIONS if name in s["name"].lower()], q, port))
        if path[:1] == ["url"] and len(path) == 2:
            s = next((s for s in STATIONS if s["stationuuid"] == path[1]), None)
            if s is None:
                return self.reply(404, {"ok": "false", "message": "station not found"})
            with LOCK:
                CLICKS[path[1]] = CLICKS.get(path[1], 0) + 1
            return self.reply(200, {"ok": "true", "name": s["name"], "url": station_json(s, port)["url_resolved"]})
        self.reply(404, {"error": "not found"})

    def stream(self, s):
        if s is None:
            return self.reply(404, {"error": "no such station"})
        icy = self.headers.get("Icy-MetaData") == "1"
        self.send_response(200)
        self.send_header("Content-Type", "audio/wav")
        self.send_header("icy-name", s["name"])
        if icy:
            self.send_header("icy-metaint", str(METAINT))
        self.end_headers()
        header = (b"RIFF" + struct.pack("<I", 0xFFFFFFFF) + b"WAVEfmt " +
                  struct.pack("<IHHIIHH", 16, 1, 1, RATE, RATE, 1, 8) + b"data" + struct.pack("<I", 0xFFFFFFF0))
        meta = f"StreamTitle='{s['title']}';".encode()
        meta += b"\0" * (-len(meta) % 16)
        n, sent = 0, 0
        pending = header
        try:
            while True:
                pending += bytes(int(128 + 60 * math.sin(2 * math.pi * s["freq"] * (n + i) / RATE)) for i in range(RATE // 10))
                n += RATE // 10
                while pending:
                    room = METAINT - sent if icy else len(pending)
                    self.wfile.write(pending[:room])
                    sent += len(pending[:room])
                    pending = pending[room:]
                    if icy and sent == METAINT:
                        self.wfile.write(bytes([len(meta) // 16]) + meta)
                        sent = 0
        except OSError:
            pass


if __name__ == "__main__":
    server = ThreadingHTTPServer(("127.0.0.1", int(sys.argv[1])), Handler)
    print(f"radio directory stand-in on 127.0.0.1:{server.server_address[1]}", flush=True)
    server.serve_forever()
