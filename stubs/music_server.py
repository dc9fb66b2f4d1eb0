#!/usr/bin/env python3
"""Stand-in for a Subsonic music server (Navidrome-like), for tests and the run only.

Serves the library in stubs/music/library.json on 127.0.0.1 over the Subsonic REST API as the app
reads it (JSON replies, token auth t = md5(password + salt)). Playlists, stars and scrobbles are
kept in memory while it runs; stream answers generated WAV audio of the song's length, and
getCoverArt a plain PNG.

    python3 stubs/music_server.py PORT
"""
import hashlib, json, math, os, random, struct, sys, threading, time, zlib
from collections import Counter
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import urlparse, parse_qs

HERE = os.path.dirname(os.path.abspath(__file__))
LIB = json.load(open(os.path.join(HERE, "music", "library.json"), encoding="utf-8"))
LOCK = threading.Lock()
ARTISTS = {a["id"]: a for a in LIB["artists"]}
ALBUMS = {a["id"]: a for a in LIB["albums"]}
SONGS = {s["id"]: s for s in LIB["songs"]}
PLAYLISTS = {p["id"]: dict(p) for p in LIB["playlists"]}
STARRED = {"albums": list(LIB["starred"]["albums"]), "songs": list(LIB["starred"]["songs"]),
           "artists": []}
SCROBBLES = []   # (id, submission, time) in arrival order
NEXT_PLAYLIST = [len(PLAYLISTS) + 1]


def song_json(s):
    al = ALBUMS[s["albumId"]]
    ar = ARTISTS[al["artistId"]]
    out = {"id": s["id"], "title": s["title"], "artist": ar["name"], "artistId": ar["id"],
           "album": al["name"], "albumId": al["id"], "track": s["track"], "duration": s["duration"],
           "coverArt": al["id"], "suffix": "wav", "year": al["year"],
           "path": f'{ar["name"]}/{al["name"]}/{s["track"]:02d} {s["title"]}.wav'}
    genre = s.get("genre", al.get("genre"))
    if genre:
        out["genre"] = genre
    out["created"] = f'{al["year"]}-01-01T00:00:00Z'
    plays = [when for i, sub, when in SCROBBLES if i == s["id"] and sub == "true"]
    if plays:
        out["playCount"], out["played"] = len(plays), plays[-1]
    if s["id"] in STARRED["songs"]:
        out["starred"] = "2024-01-01T00:00:00Z"
    if "trackGain" in s:
        out["replayGain"] = {"trackGain": s["trackGain"], "albumGain": s.get("albumGain")}
    return out


def album_songs(al_id):
    return sorted((s for s in SONGS.values() if s["albumId"] == al_id), key=lambda s: s["track"])


def album_json(al, with_songs=False):
    ar = ARTISTS[al["artistId"]]
    songs = album_songs(al["id"])
    out = {"id": al["id"], "name": al["name"], "artist": ar["name"], "artistId": ar["id"],
           "coverArt": al["id"], "songCount": len(songs), "year": al["year"],
           "duration": sum(s["duration"] for s in songs), "created": f'{al["year"]}-01-01T00:00:00Z'}
    if al.get("genre"):
        out["genre"] = al["genre"]
    if al["id"] in STARRED["albums"]:
        out["starred"] = "2024-01-01T00:00:00Z"
    if with_songs:
        out["song"] = [song_json(s) for s in songs]
    return out


def artist_json(ar):
    return {"id": ar["id"], "name": ar["name"], "coverArt": ar["id"],
            "albumCount": sum(1 for a in ALBUMS.values() if a["artistId"] == ar["id"])}


def playlist_json(p, with_songs=False):
    songs = [SONGS[i] for i in p["songs"]]
    out = {"id": p["id"], "name": p["name"], "songCount": len(songs), "owner": p["owner"],
           "duration": sum(s["duration"] for s in songs), "readonly": p.get("readonly", False),
           "coverArt": songs[0]["albumId"] if songs else None}
    if with_songs:
        out["entry"] = [song_json(s) for s in songs]
    return out


def genre_of(al):
    return al.get("genre")


class Fail(Exception):
    def __init__(self, code, message):
        self.code, self.message = code, message


def handle(endpoint, q, qm, port):
    one = lambda k, d=None: q.get(k, [d])[0]
    if endpoint == "ping":
        return {"type": "navidrome", "serverVersion": "0.53.3 (stand-in)"}
    if endpoint == "scrobble":
        if one("id") not in SONGS:
            raise Fail(70, "Song not found")
        SCROBBLES.append((one("id"), one("submission", "true"), time.strftime("%Y-%m-%dT%H:%M:%SZ", time.gmtime())))
        return {}
    if endpoint == "getNowPlaying":
        latest = {}
        for i, sub, when in SCROBBLES:
            if sub == "false":
                latest[i] = when
        return {"nowPlaying": {"entry": [dict(song_json(SONGS[i]), username=LIB["user"]) for i in latest]}}
    if endpoint == "getLyricsBySongId":
        ly = LIB["lyrics"].get(one("id"))
        if not ly:
            return {"lyricsList": {"structuredLyrics": []}}
        lines = [({"start": t, "value": v} if t is not None else {"value": v}) for t, v in ly["lines"]]
        return {"lyricsList": {"structuredLyrics": [{"synced": ly["synced"], "line": lines}]}}
    if endpoint == "getLyrics":
        return {"lyrics": {}}
    if endpoint == "getArtistInfo2":
        ar = ARTISTS.get(one("id")) or (_ for _ in ()).throw(Fail(70, "Artist not found"))
        others = [artist_json(a) for a in ARTISTS.values() if a["id"] != ar["id"]]
        return {"artistInfo2": {"biography": ar["bio"], "similarArtist": others[: int(one("count", "20"))]}}
    if endpoint == "getTopSongs":
        songs = [s for s in SONGS.values() if ARTISTS[ALBUMS[s["albumId"]]["artistId"]]["name"] == one("artist")]
        return {"topSongs": {"song": [song_json(s) for s in songs[: int(one("count", "50"))]]}}
    if endpoint == "getAlbumList2":
        kind, size, offset = one("type"), int(one("size", "10")), int(one("offset", "0"))
        albums = list(ALBUMS.values())
        if kind == "byGenre":
            albums = [a for a in albums if genre_of(a) == one("genre")]
        elif kind == "alphabeticalByArtist":
            albums.sort(key=lambda a: (ARTISTS[a["artistId"]]["name"].lower(), a["name"].lower()))
        elif kind == "newest":
            albums.sort(key=lambda a: -a["year"])
        elif kind in ("frequent", "recent"):
            plays = [(n, SONGS[i]["albumId"]) for n, (i, sub, _) in enumerate(SCROBBLES) if sub == "true" and i in SONGS]
            count = Counter(al for _, al in plays)
            latest = {al: n for n, al in plays}
            rank = count if kind == "frequent" else latest
            albums = sorted((a for a in albums if a["id"] in rank), key=lambda a: -rank[a["id"]])
        elif kind == "random":
            random.shuffle(albums)
        elif kind == "starred":
            albums = [a for a in albums if a["id"] in STARRED["albums"]]
        else:
            albums.sort(key=lambda a: a["name"].lower())
        return {"albumList2": {"album": [album_json(a) for a in albums[offset: offset + size]]}}
    if endpoint == "getSimilarSongs2":
        seed = SONGS.get(one("id")) or (_ for _ in ()).throw(Fail(70, "Song not found"))
        others = [song_json(s) for s in SONGS.values() if s["id"] != seed["id"]]
        return {"similarSongs2": {"song": others[: int(one("count", "50"))]}}
    if endpoint == "getSongsByGenre":
        songs = [s for s in SONGS.values() if s.get("genre", ALBUMS[s["albumId"]].get("genre")) == one("genre")]
        return {"songsByGenre": {"song": [song_json(s) for s in songs[: int(one("count", "10"))]]}}
    if endpoint == "getSong":
        s = SONGS.get(one("id")) or (_ for _ in ()).throw(Fail(70, "Song not found"))
        return {"song": song_json(s)}
    if endpoint == "getInternetRadioStations":
        return {"internetRadioStations": {"internetRadioStation": [
            {"id": r["id"], "name": r["name"], "streamUrl": f"http://127.0.0.1:{port}/radio/{r['id']}"}
            for r in LIB["radio"]]}}
    if endpoint == "getArtists":
        index = {}
        for ar in sorted(ARTISTS.values(), key=lambda a: a["name"].lower()):
            index.setdefault(ar["name"][0].upper(), []).append(artist_json(ar))
        return {"artists": {"index": [{"name": k, "artist": v} for k, v in index.items()]}}
    if endpoint == "getArtist":
        ar = ARTISTS.get(one("id")) or (_ for _ in ()).throw(Fail(70, "Artist not found"))
        out = artist_json(ar)
        out["album"] = [album_json(a) for a in ALBUMS.values() if a["artistId"] == ar["id"]]
        return {"artist": out}
    if endpoint == "getGenres":
        genres = {}
        for s in SONGS.values():
            g = s.get("genre", ALBUMS[s["albumId"]].get("genre"))
            if g:
                e = genres.setdefault(g, {"value": g, "songCount": 0, "albums": set()})
                e["songCount"] += 1
                e["albums"].add(s["albumId"])
        return {"genres": {"genre": [{"value": g["value"], "songCount": g["songCount"],
                                      "albumCount": len(g["albums"])} for g in genres.values()]}}
    if endpoint == "getPlaylists":
        return {"playlists": {"playlist": [playlist_json(p) for p in PLAYLISTS.values()]}}
    if endpoint == "getPlaylist":
        p = PLAYLISTS.get(one("id")) or (_ for _ in ()).throw(Fail(70, "Playlist not found"))
        return {"playlist": playlist_json(p, True)}
    if endpoint == "getStarred2":
        return {"starred2": {"album": [album_json(ALBUMS[i]) for i in STARRED["albums"]],
                             "song": [song_json(SONGS[i]) for i in STARRED["songs"]]}}
    if endpoint in ("star", "unstar"):
        for key, table, known in (("id", "songs", SONGS), ("albumId", "albums", ALBUMS),
                                  ("artistId", "artists", ARTISTS)):
            for i in qm.get(key, []):
                if i not in known:
                    raise Fail(70, "Item not found")
                if endpoint == "star" and i not in STARRED[table]:
                    STARRED[table].append(i)
                if endpoint == "unstar" and i in STARRED[table]:
                    STARRED[table].remove(i)
        return {}
    if endpoint == "createPlaylist":
        if not one("name"):
            raise Fail(10, "Required parameter is missing: name")
        pid = f"pl{NEXT_PLAYLIST[0]}"
        NEXT_PLAYLIST[0] += 1
        PLAYLISTS[pid] = {"id": pid, "name": one("name"), "owner": LIB["user"], "songs": list(qm.get("songId", []))}
        return {"playlist": playlist_json(PLAYLISTS[pid], True)}
    if endpoint == "updatePlaylist":
        p = PLAYLISTS.get(one("playlistId")) or (_ for _ in ()).throw(Fail(70, "Playlist not found"))
        if p.get("readonly"):
            raise Fail(50, "You can't change this playlist")
        if one("name"):
            p["name"] = one("name")
        remove = sorted({int(i) for i in qm.get("songIndexToRemove", [])}, reverse=True)
        for i in remove:
            if 0 <= i < len(p["songs"]):
                del p["songs"][i]
        p["songs"] += [i for i in qm.get("songIdToAdd", []) if i in SONGS]
        return {}
    if endpoint == "deletePlaylist":
        if PLAYLISTS.pop(one("id"), None) is None:
            raise Fail(70, "Playlist not found")
        return {}
    if endpoint == "getAlbum":
        al = ALBUMS.get(one("id")) or (_ for _ in ()).throw(Fail(70, "Album not found"))
        return {"album": album_json(al, True)}
    if endpoint == "search3":
        needle = (one("query") or "").strip().strip('"').lower()
        hit = lambda text: needle in text.lower()
        ac, alc, sc = int(one("artistCount", "20")), int(one("albumCount", "20")), int(one("songCount", "20"))
        so = int(one("songOffset", "0"))
        artists = [artist_json(a) for a in ARTISTS.values() if hit(a["name"])][:ac]
        albums = [album_json(a) for a in ALBUMS.values() if hit(a["name"]) or hit(ARTISTS[a["artistId"]]["name"])][:alc]
        songs = [song_json(s) for s in SONGS.values() if hit(s["title"])][so: so + sc]
        return {"searchResult3": {"artist": artists, "album": albums, "song": songs}}
    raise Fail(0, f"Unknown endpoint {endpoint}")


def wav(seconds, freq, rate=8000):
    """Mono 8-bit PCM: a sine tone whose period is a whole number of samples, repeated."""
    period = rate // freq
    cycle = bytes(128 + int(100 * math.sin(2 * math.pi * i / period)) for i in range(period))
    frames = cycle * (int(seconds * rate) // period)
    return (b"RIFF" + struct.pack("<I", 36 + len(frames)) + b"WAVEfmt " +
            struct.pack("<IHHIIHH", 16, 1, 1, rate, rate, 1, 8) + b"data" + struct.pack("<I", len(frames)) + frames)


def png(rgb, size=64):
    row = b"\0" + bytes(rgb) * size
    chunk = lambda t, d: struct.pack(">I", len(d)) + t + d + struct.pack(">I", zlib.crc32(t + d) & 0xffffffff)
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", size, size, 8, 2, 0, 0, 0)) +
            chunk(b"IDAT", zlib.compress(row * size)) + chunk(b"IEND", b""))


class Replies(BaseHTTPRequestHandler):
    """A quiet handler with one way to answer, for this stand-in and the reading site's."""
    def log_message(self, *args):
        pass

    def send(self, code, ctype, body):
        self.send_response(code)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)


class Handler(Replies):
    def do_GET(self):
        url = urlparse(self.path)
        qm = parse_qs(url.query, keep_blank_values=True)
        q = {k: v for k, v in qm.items()}
        port = self.server.server_address[1]
        if url.path.startswith("/radio/"):
            return self.send(200, "audio/wav", wav(60, 320))
        if not url.path.startswith("/rest/"):
            return self.send(404, "text/plain", b"not found")
        endpoint = url.path[len("/rest/"):].removesuffix(".view")
        user, token, salt = q.get("u", [""])[0], q.get("t", [""])[0], q.get("s", [""])[0]
        good = hashlib.md5((LIB["password"] + salt).encode()).hexdigest()
        try:
            if user != LIB["user"] or token != good or not salt:
                raise Fail(40, "Wrong username or password")
            if endpoint == "stream":
                s = SONGS.get(q.get("id", [""])[0]) or (_ for _ in ()).throw(Fail(70, "Song not found"))
                return self.send(200, "audio/wav", wav(s["duration"], (200, 250, 160, 400)[s["track"] % 4]))
            if endpoint == "getCoverArt":
                seed = sum(map(ord, q.get("id", ["x"])[0]))
                return self.send(200, "image/png", png(((seed * 53) % 256, (seed * 97) % 256, (seed * 31) % 256)))
            with LOCK:
                payload = handle(endpoint, q, qm, port)
            body = {"status": "ok", "version": "1.16.1"}
            body.update(payload)
        except Fail as f:
            body = {"status": "failed", "version": "1.16.1", "error": {"code": f.code, "message": f.message}}
        self.send(200, "application/json", json.dumps({"subsonic-response": body}).encode())


if __name__ == "__main__":
    server = ThreadingHTTPServer(("127.0.0.1", int(sys.argv[1])), Handler)
    print(f"music server stand-in on 127.0.0.1:{server.server_address[1]}", flush=True)
    server.serve_forever()
