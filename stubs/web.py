#!/usr/bin/env python3
"""Stand-in for the web servers the app names, as one local HTTP server on 127.0.0.1:
the song-pack server (songpack.example), the update server with the background videos
(updates.example) and the two lyrics servers (lyrics-a.example, lyrics-b.example).
The app's JVM reaches it as its HTTP proxy (-Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=8765),
so each request carries the full URL. Packs, lyrics and notes are made from songs.py.

Usage: python3 stubs/web.py [port]   (default 8765; prints "web ready" when listening)
"""
import hashlib
import os
import re
import sqlite3
import struct
import sys
import zlib
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

sys.path.insert(0, os.path.dirname(os.path.abspath(__file__)))
from songs import NATIONS, SONGS

# Background videos on the update server: name, title, description, thumbnail colour.
BGVS = [("bgv1", "Ocean", "Blue waves", (30, 90, 200)),
        ("bgv2", "Forest", "Green trees", (40, 150, 60)),
        ("bgv3", "Sunset", "Orange sky", (230, 120, 30)),
        ("bgv4", "City Night", "Purple lights", (120, 50, 160))]
SEP = "^@$"


def make_pack(songs):
    """A song pack: SQLite file with the musicDB and nation tables."""
    db = sqlite3.connect(":memory:")
    db.execute("create table musicDB(number INTEGER, title TEXT, singer TEXT, composer TEXT,"
               " writer TEXT, nation INTEGER, checked INTEGER)")
    db.execute("create table nation(code INTEGER, name TEXT)")
    db.executemany("insert into musicDB values(?,?,?,?,?,?,1)",
                   [(n, t, s, "", "", c) for n, t, s, c in songs])
    db.executemany("insert into nation values(?,?)", NATIONS)
    db.commit()
    data = db.serialize()
    db.close()
    return data


PACKS = {"1": make_pack(SONGS[0::2]), "2": make_pack(SONGS[1::2])}


def png(rgb, w=64, h=36):
    """A solid colour PNG."""
    def chunk(kind, body):
        return struct.pack(">I", len(body)) + kind + body + struct.pack(">I", zlib.crc32(kind + body))
    rows = b"".join(b"\0" + bytes(rgb) * w for _ in range(h))
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", w, h, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(rows)) + chunk(b"IEND", b""))


def video(name, size=32 * 1024):
    """A few KB standing in for an .mp4 (the player's media is not decoded)."""
    head = struct.pack(">I", 24) + b"ftypmp42" + b"\0\0\0\0mp42isom"
    body = (name.encode() * size)[:size - len(head)]
    return head + body


def bgv_xml(host):
    items = "".join("<bgv><thumb>http://%s/bgv/thumb/%s.png</thumb><link>http://%s/bgv/video/%s.mp4</link>"
                    "<title>%s</title><desc>%s</desc></bgv>\n" % (host, n, host, n, t, d)
                    for n, t, d, _ in BGVS)
    return ('<?xml version="1.0" encoding="utf-8"?>\n<bgvs>\n' + items + "</bgvs>\n").encode()


def timed_lines(song):
    """Four lines (title, singer, then both again in capitals) from 3 s on, 5 s apart; each word is a piece."""
    number, title, singer, _ = song
    out = []
    for i, text in enumerate([title, singer, title.upper(), singer.upper()]):
        words = text.split()
        start = 3000 + i * 5000
        step = 4000 // len(words)
        pieces = [(start + k * step, (" " if k else "") + w) for k, w in enumerate(words)]
        out.append((start, start + 4500, text, "MF"[i % 2], pieces))
    return out


def lyric_file(song):
    lines = timed_lines(song)
    out = ["linecount" + SEP + str(len(lines))]
    for i, (start, end, text, gender, pieces) in enumerate(lines):
        out.append(SEP.join(["line", str(i), str(len(pieces)), str(start), str(end), text, gender]))
        out += [SEP.join(["piece", str(k), str(pos), word]) for k, (pos, word) in enumerate(pieces)]
    return ("\n".join(out) + "\n").encode("utf-8")


def note_file(song):
    notes = []
    for start, end, _, _, pieces in timed_lines(song):
        for k, (pos, word) in enumerate(pieces):
            stop = pieces[k + 1][0] if k + 1 < len(pieces) else end
            notes.append((pos, stop - 100, 48 + sum(map(ord, word.strip())) % 21))
    out = ["notecount" + SEP + str(len(notes))] + [SEP.join(["note"] + [str(v) for v in n]) for n in notes]
    return ("\n".join(out) + "\n").encode("utf-8")


def lyrics(path):
    """txt/<folder>/<code>.lyric.txt or .note.txt; code is the song number padded to 5 digits,
    folder all but its last 3 digits."""
    m = re.fullmatch(r"txt/(\d+)/(\d{5,})\.(lyric|note)\.txt", path)
    if not m or m.group(1) != m.group(2)[:-3]:
        return None
    for song in SONGS:
        if "%05d" % song[0] == m.group(2):
            return lyric_file(song) if m.group(3) == "lyric" else note_file(song)
    return None


def answer(host, path, query):
    """(content type, body) for a URL, or None."""
    q = {k: v[0] for k, v in parse_qs(query).items()}
    if host == "songpack.example" and path == "/songpack/index.php" and q.get("dbid") in PACKS:
        pack = PACKS[q["dbid"]]
        if q.get("action") == "md5":
            return "text/plain", hashlib.md5(pack).hexdigest().upper().encode()
        if q.get("action") == "download":
            return "application/octet-stream", pack
    if host == "updates.example":
        if path == "/bgv/bgv.xml":
            return "text/xml", bgv_xml(host)
        for name, _, _, rgb in BGVS:
            if path == "/bgv/thumb/%s.png" % name:
                return "image/png", png(rgb)
            if path == "/bgv/video/%s.mp4" % name:
                return "video/mp4", video(name)
    if host == "lyrics-a.example" and path.startswith("/ms807/txt/"):
        body = lyrics(path[len("/ms807/"):])
        return body and ("text/plain; charset=utf-8", body)
    if host == "lyrics-b.example" and path.startswith("/txt/"):
        body = lyrics(path[1:])
        return body and ("text/plain; charset=utf-8", body)
    return None


class Handler(BaseHTTPRequestHandler):
    def do_GET(self):
        url = urlsplit(self.path)
        found = answer(url.hostname, url.path, url.query)
        if found is None:
            self.send_error(404)
            return
        self.send_response(200)
        self.send_header("Content-Type", found[0])
        self.send_header("Content-Length", str(len(found[1])))
        self.end_headers()
        self.wfile.write(found[1])


if __name__ == "__main__":
    server = ThreadingHTTPServer(("127.0.0.1", int(sys.argv[1]) if len(sys.argv) > 1 else 8765), Handler)
    print("web ready", flush=True)
    server.serve_forever()
