#!/usr/bin/env python3
"""Stand-in for a UPnP media renderer on the LAN, for tests and the run only.

Answers SSDP M-SEARCH on 127.0.0.1:SSDP_PORT with the address of its description, and serves
AVTransport and RenderingControl over SOAP on 127.0.0.1:PORT. It keeps a transport state, the
current and next song, a position that moves in real time while playing, and a volume and mute.
A song's length is read from the WAV header of its address; other streams play on without end.
The device's name, UDN and starting volume come from stubs/renderer/device.json.

    python3 stubs/renderer.py PORT SSDP_PORT
"""
import html, json, os, re, socket, struct, sys, threading, time, urllib.request
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

HERE = os.path.dirname(os.path.abspath(__file__))
DEVICE = json.load(open(os.path.join(HERE, "renderer", "device.json"), encoding="utf-8"))
AV = "urn:schemas-upnp-org:service:AVTransport:1"
RC = "urn:schemas-upnp-org:service:RenderingControl:1"
LOCK = threading.Lock()
S = {"state": "NO_MEDIA_PRESENT", "uri": "", "meta": "", "next_uri": "", "next_meta": "",
     "duration": 0, "pos": 0.0, "since": 0.0, "volume": DEVICE["volume"], "mute": False}


class Fault(Exception):
    def __init__(self, code, text):
        self.code, self.text = code, text


def fmt(ms):
    s = int(ms) // 1000
    return "%d:%02d:%02d" % (s // 3600, s % 3600 // 60, s % 60)


def parse_time(text):
    m = re.fullmatch(r"(\d+):(\d{1,2}):(\d{1,2}(?:\.\d+)?)", text.strip())
    if not m:
        raise Fault(711, "Illegal seek target")
    return (int(m.group(1)) * 3600 + int(m.group(2)) * 60 + float(m.group(3))) * 1000


def length_ms(uri):
    """The length of a WAV stream from its header; 0 when unknown (a live stream, say)."""
    try:
        with urllib.request.urlopen(uri, timeout=3) as r:
            head = r.read(44)
        if head[:4] != b"RIFF" or head[8:12] != b"WAVE":
            return 0
        byte_rate, = struct.unpack("<I", head[28:32])
        size, = struct.unpack("<I", head[40:44])
        return size * 1000 // byte_rate
    except Exception:
        return 0


def position():
    """Moves the song on by the time passed; at its end the next song starts, or it stops."""
    now = time.time()
    if S["state"] == "PLAYING":
        S["pos"] += (now - S["since"]) * 1000
        if S["duration"] and S["pos"] >= S["duration"]:
            if S["next_uri"]:
                load(S["next_uri"], S["next_meta"])
                S["state"] = "PLAYING"
            else:
                S["state"], S["pos"] = "STOPPED", 0.0
    S["since"] = now
    return S["pos"]


def load(uri, meta):
    S.update(uri=uri, meta=meta, next_uri="", next_meta="", pos=0.0, duration=length_ms(uri))


def av(action, a):
    pos = position()
    has_media = bool(S["uri"])
    if action == "SetAVTransportURI":
        load(a.get("CurrentURI", ""), a.get("CurrentURIMetaData", ""))
        S["state"] = "STOPPED" if S["uri"] else "NO_MEDIA_PRESENT"
    elif action == "SetNextAVTransportURI":
        S["next_uri"], S["next_meta"] = a.get("NextURI", ""), a.get("NextURIMetaData", "")
    elif action == "Play":
        if not has_media:
            raise Fault(701, "Transition not available")
        S["state"] = "PLAYING"
    elif action == "Pause":
        if S["state"] != "PLAYING":
            raise Fault(701, "Transition not available")
        S["state"] = "PAUSED_PLAYBACK"
    elif action == "Stop":
        if has_media:
            S["state"], S["pos"] = "STOPPED", 0.0
    elif action == "Seek":
        if not has_media:
            raise Fault(701, "Transition not available")
        if a.get("Unit") not in ("REL_TIME", "ABS_TIME"):
            raise Fault(710, "Seek mode not supported")
        target = parse_time(a.get("Target", ""))
        if S["duration"] and target > S["duration"]:
            raise Fault(711, "Illegal seek target")
        S["pos"] = target
    elif action == "Next":
        if not S["next_uri"]:
            raise Fault(711, "Illegal seek target")
        playing = S["state"]
        load(S["next_uri"], S["next_meta"])
        S["state"] = playing
    elif action == "Previous":
        S["pos"] = 0.0
    elif action == "GetTransportInfo":
        return [("CurrentTransportState", S["state"]), ("CurrentTransportStatus", "OK"),
                ("CurrentSpeed", "1")]
    elif action == "GetPositionInfo":
        return [("Track", "1" if has_media else "0"), ("TrackDuration", fmt(S["duration"])),
                ("TrackMetaData", S["meta"]), ("TrackURI", S["uri"]), ("RelTime", fmt(pos)),
                ("AbsTime", fmt(pos)), ("RelCount", "2147483647"), ("AbsCount", "2147483647")]
    elif action == "GetMediaInfo":
        return [("NrTracks", "1" if has_media else "0"), ("MediaDuration", fmt(S["duration"])),
                ("CurrentURI", S["uri"]), ("CurrentURIMetaData", S["meta"]),
                ("NextURI", S["next_uri"]), ("NextURIMetaData", S["next_meta"]),
                ("PlayMedium", "NETWORK"), ("RecordMedium", "NOT_IMPLEMENTED"),
                ("WriteStatus", "NOT_IMPLEMENTED")]
    else:
        raise Fault(401, "Invalid Action")
    return []


def rc(action, a):
    if action == "GetVolume":
        return [("CurrentVolume", str(S["volume"]))]
    if action == "SetVolume":
        v = a.get("DesiredVolume", "")
        if not v.isdigit() or int(v) > 100:
            raise Fault(402, "Invalid Args")
        S["volume"] = int(v)
    elif action == "GetMute":
        return [("CurrentMute", "1" if S["mute"] else "0")]
    elif action == "SetMute":
        S["mute"] = a.get("DesiredMute", "") in ("1", "true")
    else:
        raise Fault(401, "Invalid Action")
    return []


def description():
    service = lambda t, p: (f"<service><serviceType>{t}</serviceType><serviceId>urn:upnp-org:serviceId:"
                            f"{p}</serviceId><controlURL>/ctl/{p}</controlURL><eventSubURL>/evt/{p}"
                            f"</eventSubURL><SCPDURL>/{p}.xml</SCPDURL></service>")
    return ('<?xml version="1.0"?><root xmlns="urn:schemas-upnp-org:device-1-0"><specVersion><major>1'
            '</major><minor>0</minor></specVersion><device><deviceType>urn:schemas-upnp-org:device:'
            f'MediaRenderer:1</deviceType><friendlyName>{html.escape(DEVICE["name"])}</friendlyName>'
            f'<UDN>{DEVICE["udn"]}</UDN><serviceList>{service(AV, "av")}{service(RC, "rc")}'
            '</serviceList></device></root>')


def envelope(body):
    return ('<?xml version="1.0"?><s:Envelope xmlns:s="http://schemas.xmlsoap.org/soap/envelope/" '
            's:encodingStyle="http://schemas.xmlsoap.org/soap/encoding/"><s:Body>' + body +
            '</s:Body></s:Envelope>')


class Handler(BaseHTTPRequestHandler):
    def log_message(self, *args):
        pass

    def send(self, code, body):
        data = body.encode()
        self.send_response(code)
        self.send_header("Content-Type", 'text/xml; charset="utf-8"')
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def do_GET(self):
        if self.path == "/desc.xml":
            self.send(200, description())
        else:
            self.send(404, "")

    def do_POST(self):
        text = self.rfile.read(int(self.headers.get("Content-Length", 0))).decode()
        service, _, action = self.headers.get("SOAPACTION", "").strip('"').partition("#")
        handler = {"/ctl/av": (AV, av), "/ctl/rc": (RC, rc)}.get(self.path)
        if not handler or service != handler[0]:
            return self.send(404, "")
        body = re.search(r"<(?:\w+:)?Body[^>]*>\s*<(?:\w+:)?(\w+)[^>]*>([\s\S]*?)</(?:\w+:)?\1>", text)
        args = {m.group(1): html.unescape(m.group(2))
                for m in re.finditer(r"<(\w+)[^>]*>([\s\S]*?)</\1>", body.group(2) if body else "")}
        try:
            with LOCK:
                out = handler[1](action, args)
        except Fault as f:
            return self.send(500, envelope(
                '<s:Fault><faultcode>s:Client</faultcode><faultstring>UPnPError</faultstring><detail>'
                '<UPnPError xmlns="urn:schemas-upnp-org:control-1-0"><errorCode>%d</errorCode>'
                '<errorDescription>%s</errorDescription></UPnPError></detail></s:Fault>' % (f.code, f.text)))
        values = "".join(f"<{k}>{html.escape(v, quote=False)}</{k}>" for k, v in out)
        self.send(200, envelope(f'<u:{action}Response xmlns:u="{handler[0]}">{values}</u:{action}Response>'))


def answer_searches(udp, port):
    while True:
        data, sender = udp.recvfrom(2048)
        text = data.decode(errors="replace")
        st = re.search(r"^ST:\s*(.+?)\s*$", text, re.M | re.I)
        if not text.startswith("M-SEARCH") or not st:
            continue
        if st.group(1) in ("ssdp:all", "upnp:rootdevice", "urn:schemas-upnp-org:device:MediaRenderer:1"):
            reply = (f"HTTP/1.1 200 OK\r\nCACHE-CONTROL: max-age=1800\r\nEXT:\r\n"
                     f"LOCATION: http://127.0.0.1:{port}/desc.xml\r\nSERVER: Python UPnP/1.0 stand-in\r\n"
                     f"ST: {st.group(1)}\r\nUSN: {DEVICE['udn']}::{st.group(1)}\r\n\r\n")
            udp.sendto(reply.encode(), sender)


if __name__ == "__main__":
    server = ThreadingHTTPServer(("127.0.0.1", int(sys.argv[1])), Handler)
    udp = socket.socket(socket.AF_INET, socket.SOCK_DGRAM)
    udp.bind(("127.0.0.1", int(sys.argv[2])))
    threading.Thread(target=answer_searches, args=(udp, server.server_address[1]), daemon=True).start()
    print(f"renderer stand-in on 127.0.0.1:{server.server_address[1]}, SSDP on {sys.argv[2]}", flush=True)
    server.serve_forever()
