#!/usr/bin/env python3
"""A plain stand-in for the Wi-Fi karaoke player (a device), not the player itself.

It listens on 127.0.0.1 only:
  UDP 6665  answers the discovery probe "hello server!" with "HELLO SERVER OK MODEL=.. VENDOR=..".
  TCP 6659  the command link. Text both ways is UTF-8 lines ended by '\\n' ("AA" + 4-char type +
            payload). A file goes as the line "AA8B05-start<type>-<length>-<ext>", then chunks
            (1 byte: 1 on the last chunk else 0; 4-byte big-endian length; the bytes), then the
            line "AA8B05-end".
  UDP 6688  answers "TIME" with "TIME <ms>", the play position of the current song.
  TCP 6670  control port for what a person at the player does: one line per connection, one
            line back. Words: "bgv", "favgroup add NAME [CODE]", "favgroup del NAME", "end",
            "state", "reset" (starts clean: no queue, song, keys or recordings; one empty group).
It keeps its own queue, favourites and recordings, and writes imusic.db (tables KARAOKE and
NATIONCODE, made from songs.py), a background video and the recordings to --dir.
Usage: python3 stubs/player.py [--dir DIR]
"""
import argparse, json, os, socket, socketserver, sqlite3, struct, sys, tempfile, threading, time

sys.dont_write_bytecode = True
sys.path.insert(0, os.path.dirname(os.path.abspath(__file__)))
from songs import NATIONS, SONGS

HOST = "127.0.0.1"
MODEL, VENDOR = "ZQX-1", "NOVENDOR"
CHUNK = 16384
KEY_STOP, KEY_PAUSE, KEY_NEXT, KEY_RECORD = "EB", "EC", "ED", "82"

lock = threading.RLock()
links = []          # open command links
queue, keys, recordings = [], [], []
groups, favs = ["fav1"], [[]]   # favourite group names and their song codes
play = {"code": 0, "start": 0.0, "paused": None, "record": False}
CODES = {s[0] for s in SONGS}


def log(*words):
    """To stderr, which the start and the tests show (their stdout is the test runner's)."""
    print("player", *words, file=sys.stderr, flush=True)


def make_db(path):
    if os.path.exists(path):
        os.remove(path)
    db = sqlite3.connect(path)
    db.execute("create table NATIONCODE(code integer, name text)")
    db.execute("create table KARAOKE(_id integer primary key, Code integer, Name text, EName text,"
               " FileName text, Artist text, EArtist text, ArtistSpell text, Language text,"
               " Spell text, Thumbnail text, writer text, Type integer, Characters integer,"
               " OrderTime integer, Track integer, Available integer, Favorite integer,"
               " nation integer)")
    db.executemany("insert into NATIONCODE values(?,?)", NATIONS)
    names = dict(NATIONS)
    initials = lambda s: "".join(w[0] for w in s.split())
    db.executemany("insert into KARAOKE(Code,Name,EName,FileName,Artist,EArtist,ArtistSpell,"
                   "Language,Spell,Thumbnail,writer,Type,Characters,OrderTime,Track,Available,"
                   "Favorite,nation) values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)",
                   [(c, t, t, "%05d.mp4" % c, a, a, initials(a), names[n], initials(t), "", "",
                     n, len(t), 0, 1, 1, 0, n) for c, t, a, n in SONGS])
    db.commit()
    db.close()


def position():
    if not play["code"]:
        return 0
    if play["paused"] is not None:
        return play["paused"]
    return int((time.monotonic() - play["start"]) * 1000)


class Link(socketserver.StreamRequestHandler):
    def setup(self):
        super().setup()
        self.out = threading.Lock()
        with lock:
            links.append(self)

    def finish(self):
        with lock:
            links.remove(self)
        super().finish()

    def send(self, *lines):
        with self.out:
            for line in lines:
                self.wfile.write((line + "\n").encode("utf-8"))
            self.wfile.flush()

    def send_file(self, kind, path, ext):
        data = open(path, "rb").read()
        with self.out:
            self.wfile.write(("AA8B05-start%s-%d-%s\n" % (kind, len(data), ext)).encode())
            pieces = [data[i:i + CHUNK] for i in range(0, len(data), CHUNK)] or [b""]
            for i, piece in enumerate(pieces):
                last = i == len(pieces) - 1
                self.wfile.write(struct.pack(">bi", 1 if last else 0, len(piece)) + piece)
            self.wfile.write(b"AA8B05-end\n")
            self.wfile.flush()

    def handle(self):
        for raw in self.rfile:
            cmd = raw.decode("utf-8").rstrip("\n")
            if cmd != "AA1203":
                log("<", cmd)
            try:
                if cmd.startswith("AA") and len(cmd) >= 6:
                    with lock:
                        self.command(cmd[2:6], cmd[6:])
            except (ValueError, IndexError) as e:
                log("bad command", cmd, e)

    def command(self, t, p):
        if t == "0105":
            self.send("AA8C05-" + MODEL)
        elif t == "0305" and p == "db":
            self.send_file("db", DB, ".db")
            self.send("AA9C05-" + ("".join(g + ";" for g in groups) or "00000"), "AA9005ok")
        elif t == "0305" and p == "record" and recordings:
            self.send_file("record", recordings[-1], ".mp3")
        elif t == "0400":
            self.send(*["AA8505-%d" % c for c in queue] + ["AA8505-00000"])
        elif t in ("0505", "0605") and int(p) in CODES:
            if t == "0505":
                queue.insert(0, int(p))
            else:
                queue.append(int(p))
            self.send(("AA8305-" if t == "0505" else "AA8405-") + str(int(p)))
        elif t == "0804" and int(p[0:3]) < len(queue):
            queue.insert(int(p[3:6]), queue.pop(int(p[0:3])))
            self.send("AA8805-" + p[0:6])
        elif t == "0902" and int(p) < len(queue):
            del queue[int(p)]
            self.send("AA8702-%03d" % int(p))
        elif t == "0A02" and int(p) in CODES:
            finish()
            begin(int(p))
        elif t == "0F01":
            rows = ["AA8D06-%s%d" % ("%d-" % g if g else "", c)
                    for g in range(len(favs)) for c in favs[g]]
            self.send(*rows + ["AA8D06-00000"])
        elif t == "1006":
            _, g, c = p.split("-")
            if int(g) < len(favs) and int(c) in CODES:
                favs[int(g)].append(int(c))
                self.send("AA8E06-%d-%d" % (int(g), int(c)))
        elif t == "1103":
            _, g, i = p.split("-")
            g, i = int(g, 16), int(i)
            if g < len(favs) and i < len(favs[g]):
                del favs[g][i]
                self.send("AA8F06-%d-%d" % (g, i))
        elif t == "1203":
            self.send("AA9205-%d" % position())
        elif t == "1306":
            self.send("AA9305-%d" % play["code"])
        elif t == "0001":
            key(p)
        else:
            log("not answered", t, p)


def tell(*lines):
    for link in list(links):
        link.send(*lines)


def begin(code):
    """Starts a song; like a real player it takes a moment to load it."""
    time.sleep(0.5)
    if queue and queue[0] == code:
        queue.pop(0)
    play.update(code=code, start=time.monotonic(), paused=None, record=False)
    tell("AA8105-%d" % code)


def finish():
    """The current song ends: 8205, and the offer of its recording if it was recorded."""
    code = play["code"]
    if not code:
        return
    sung = position()
    tell("AA8205-%d" % code)
    if play["record"]:
        path = os.path.join(DIR, "rec-%d-%d.mp3" % (len(recordings) + 1, code))
        with open(path, "wb") as f:
            f.write(b"ID3" + bytes(7) + ("song %d\n" % code).encode() + bytes(32768 + sung * 2))
        recordings.append(path)
        tell("AA9805-.mp3-%d" % code)
    play.update(code=0, paused=None, record=False)


def next_song():
    """The current song ends and the head of the queue starts."""
    finish()
    if queue:
        begin(queue[0])


def key(k):
    """Stop and next both end the song, and as after any end the next queued one starts."""
    keys.append(k)
    if k in (KEY_STOP, KEY_NEXT):
        next_song()
    elif k == KEY_PAUSE and play["code"]:
        if play["paused"] is None:
            play["paused"] = position()
        else:
            play.update(start=time.monotonic() - play["paused"] / 1000.0, paused=None)
    elif k == KEY_RECORD and play["code"]:
        play["record"] = not play["record"]


class Control(socketserver.StreamRequestHandler):
    def handle(self):
        words = self.rfile.readline().decode("utf-8").split()
        with lock:
            reply = control(words)
        log("control:", " ".join(words), "->", reply)
        self.wfile.write((reply + "\n").encode("utf-8"))


def control(w):
    if w == ["bgv"]:
        for link in list(links):
            link.send_file("bgv", BGV, ".mp4")
        return "ok bgv sent to %d" % len(links)
    if len(w) >= 3 and w[:2] == ["favgroup", "add"] and len(groups) < 10:
        code = int(w[3]) if len(w) > 3 else (play["code"] or SONGS[0][0])
        groups.append(w[2])
        favs.append([code])
        tell("AA9A05-%s-%d" % (w[2], code))
        return "ok group %s" % w[2]
    if len(w) == 3 and w[:2] == ["favgroup", "del"] and w[2] in groups:
        pos = groups.index(w[2])
        del groups[pos], favs[pos]
        tell("AA9B05-%d" % pos)
        return "ok group %d deleted" % pos
    if w == ["end"]:
        next_song()
        return "ok"
    if w == ["reset"]:
        del queue[:], keys[:], recordings[:]
        groups[:], favs[:] = ["fav1"], [[]]
        play.update(code=0, paused=None, record=False)
        return "ok"
    if w == ["state"]:
        return json.dumps({"queue": queue, "groups": groups, "favs": favs,
                           "current": play["code"], "keys": keys,
                           "recordings": recordings, "links": len(links)})
    return "error: " + " ".join(w)


def udp(port, answer):
    s = socket.socket(socket.AF_INET, socket.SOCK_DGRAM)
    s.bind((HOST, port))

    def run():
        while True:
            data, addr = s.recvfrom(1024)
            reply = answer(data.decode("utf-8", "replace").strip())
            if reply:
                s.sendto(reply.encode(), addr)
    threading.Thread(target=run, daemon=True).start()


class Server(socketserver.ThreadingTCPServer):
    allow_reuse_address = True
    daemon_threads = True


if __name__ == "__main__":
    ap = argparse.ArgumentParser()
    ap.add_argument("--dir", default=None)
    DIR = ap.parse_args().dir or tempfile.mkdtemp(prefix="player-")
    os.makedirs(DIR, exist_ok=True)
    DB, BGV = os.path.join(DIR, "imusic.db"), os.path.join(DIR, "bgv.mp4")
    make_db(DB)
    with open(BGV, "wb") as f:
        f.write(bytes(range(256)) * 800)
    udp(6665, lambda m: "HELLO SERVER OK MODEL=%s VENDOR=%s" % (MODEL, VENDOR)
        if m == "hello server!" else None)
    udp(6688, lambda m: "TIME %d" % position() if m == "TIME" else None)
    for port, handler in ((6659, Link), (6670, Control)):
        server = Server((HOST, port), handler)
        threading.Thread(target=server.serve_forever, daemon=True).start()
    log("ready")
    threading.Event().wait()
