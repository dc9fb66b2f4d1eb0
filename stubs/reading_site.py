#!/usr/bin/env python3
"""Stand-in for the reading site's media service, for tests and the run only.

Answers /apis/mediator/v1/categories/{LANGUAGE}/{CATEGORY} on 127.0.0.1:PORT with the category's
media from stubs/jw/categories.json (only media that have audio get an audio file), and serves each
recording at /audio/{naturalKey}: generated audio of its length. The app takes the file labelled
audio/mpeg; the stand-in can only make WAV, which the player recognises by its content.

    python3 stubs/reading_site.py PORT
"""
import json, os, sys
from http.server import ThreadingHTTPServer
from urllib.parse import urlparse, unquote
from music_server import Replies, wav

HERE = os.path.dirname(os.path.abspath(__file__))
CATEGORIES = json.load(open(os.path.join(HERE, "jw", "categories.json"), encoding="utf-8"))
MEDIA = {m["naturalKey"]: m for lang in CATEGORIES.values() for c in lang.values() for m in c["media"]}


class Handler(Replies):
    def do_GET(self):
        parts = [unquote(p) for p in urlparse(self.path).path.split("/") if p]
        port = self.server.server_address[1]
        if parts[:4] == ["apis", "mediator", "v1", "categories"] and len(parts) == 6:
            category = CATEGORIES.get(parts[4], {}).get(parts[5])
            if category is None:
                return self.send(404, "application/json", b'{"message": "Not Found"}')
            media = [{"naturalKey": m["naturalKey"], "title": m["title"], "duration": m["duration"],
                      "files": [] if m.get("video") else [{"mimetype": "audio/mpeg",
                                "progressiveDownloadURL": f"http://127.0.0.1:{port}/audio/{m['naturalKey']}"}]}
                     for m in category["media"]]
            body = {"category": {"key": parts[5], "name": category["name"], "media": media}}
            return self.send(200, "application/json", json.dumps(body).encode())
        if parts[:1] == ["audio"] and len(parts) == 2 and parts[1] in MEDIA:
            return self.send(200, "audio/wav", wav(MEDIA[parts[1]]["duration"], 262))
        self.send(404, "text/plain", b"not found")


if __name__ == "__main__":
    server = ThreadingHTTPServer(("127.0.0.1", int(sys.argv[1])), Handler)
    print(f"reading site stand-in on 127.0.0.1:{server.server_address[1]}", flush=True)
    server.serve_forever()
