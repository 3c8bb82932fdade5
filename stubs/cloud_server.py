#!/usr/bin/env python3
"""Stand-in for the account's cloud servers, which are not rebuilt: the presence server (with the relay
setting of each peer), the user portal (tokens, push registration, remote wake-up), and the version and
codec servers (files of a folder). One HTTP server, its state in memory, answering only what the device
service asks. Give the service these URLs in POST /connection (P is --port):
  presenceServer http://127.0.0.1:P/presence    UserPortal http://127.0.0.1:P/portal
  VersionServer  http://127.0.0.1:P/files/<version file>   CodecServer http://127.0.0.1:P/files/<codec installer>

  POST   /presence/peers  {groupId, peerId, name, host, port, token, relay} registers a peer; 403 without a
                          token or with a revoked one
  GET    /presence/peers?groupId=G            -> {"peers": [{peerId, name, host, port, relay}]}
  DELETE /presence/peers?groupId=G&peerId=P   takes a peer off; 404 when it is not listed
  DELETE /portal/tokens/<token>               revokes the token; 404 when it is revoked already
  POST   /portal/push   {deviceId, token, groupId, authService} -> {"registrationId": ...}; 401 for a bad token
  PUT    /portal/wakeup {deviceId, token, mode} -> {"code": 1000 set, 2000 device not registered for push,
                          2001 missing or revoked token, 2002 mode not ON or OFF}
  GET    /files/<path>  a file of the --files folder (the version file {"version", "minimumVersion",
                          "installer"} and the installers)
The storage gateway (StorageGateway http://127.0.0.1:P/storage) holds the files of the --files folder too:
  GET    /storage/files/<path>?SPName=S&UserID=U   the file; 401 without a token header or with a revoked one
  GET    /storage/metadata/<path>?root=R  -> {name, size, MediaType: Image, Video, Music or Document}

usage: python3 stubs/cloud_server.py [--host 127.0.0.1] [--port 48090] [--files DIR]
"""
import argparse
import json
import mimetypes
import os
import re
import threading
import uuid
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, unquote, urlsplit

lock = threading.Lock()
peers = {}           # groupId -> {peerId -> peer}
revoked = set()      # tokens that the portal revoked
registrations = {}   # deviceId -> push registration id
wakeup = {}          # deviceId -> "ON" | "OFF"
files_dir = None


def valid(token):
    return bool(token) and token not in revoked


class Handler(BaseHTTPRequestHandler):
    def answer(self, status, body=None, data=None, kind="application/json"):
        data = json.dumps(body).encode() if data is None else data
        self.send_response(status)
        self.send_header("Content-Type", kind)
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def handle_call(self, method):
        url = urlsplit(self.path)
        path = re.sub("/+", "/", unquote(url.path)).rstrip("/")
        query = {k: v[0] for k, v in parse_qs(url.query).items()}
        length = int(self.headers.get("Content-Length") or 0)
        body = json.loads(self.rfile.read(length) or b"{}") if length else {}
        with lock:
            if path == "/presence/peers":
                if method == "POST":
                    if not valid(body.get("token")):
                        return self.answer(403, {"result": "REFUSED"})
                    peer = {k: body[k] for k in ("peerId", "name", "host", "port")}
                    peer["relay"] = body.get("relay", "ON")
                    peers.setdefault(body["groupId"], {})[body["peerId"]] = peer
                    return self.answer(200, {"result": "OK"})
                if method == "GET":
                    return self.answer(200, {"peers": list(peers.get(query.get("groupId"), {}).values())})
                if method == "DELETE":
                    found = peers.get(query.get("groupId"), {}).pop(query.get("peerId"), None)
                    return self.answer(200 if found else 404, {"result": "OK" if found else "NOT_LISTED"})
            if path.startswith("/portal/tokens/") and method == "DELETE":
                token = path[len("/portal/tokens/"):]
                if token in revoked:
                    return self.answer(404, {"result": "UNKNOWN_TOKEN"})
                revoked.add(token)
                return self.answer(200, {"result": "OK"})
            if path == "/portal/push" and method == "POST":
                if not valid(body.get("token")):
                    return self.answer(401, {"result": "BAD_TOKEN"})
                registration = registrations.setdefault(body["deviceId"], uuid.uuid4().hex)
                return self.answer(200, {"registrationId": registration})
            if path == "/portal/wakeup" and method == "PUT":
                if not valid(body.get("token")):
                    code = 2001
                elif body.get("deviceId") not in registrations:
                    code = 2000
                elif body.get("mode") not in ("ON", "OFF"):
                    code = 2002
                else:
                    wakeup[body["deviceId"]] = body["mode"]
                    code = 1000
                return self.answer(200, {"code": code})
        if path.startswith("/storage/") and method == "GET" and files_dir:
            name = os.path.realpath(os.path.join(files_dir, path.split("/", 3)[-1]))
            if not (name.startswith(files_dir + os.sep) and os.path.isfile(name)):
                return self.answer(404, {"result": "NOT_FOUND"})
            if path.startswith("/storage/files/"):
                if not valid(self.headers.get("token")):
                    return self.answer(401, {"result": "BAD_TOKEN"})
                with open(name, "rb") as f:
                    return self.answer(200, data=f.read(), kind="application/octet-stream")
            if path.startswith("/storage/metadata/"):
                kind = (mimetypes.guess_type(name)[0] or "").split("/")[0]
                media = {"image": "Image", "video": "Video", "audio": "Music"}.get(kind, "Document")
                return self.answer(200, {"name": os.path.basename(name), "size": os.path.getsize(name), "MediaType": media})
        if path.startswith("/files/") and method == "GET" and files_dir:
            name = os.path.realpath(os.path.join(files_dir, path[len("/files/"):]))
            if name.startswith(files_dir + os.sep) and os.path.isfile(name):
                with open(name, "rb") as f:
                    kind = "application/json" if name.endswith(".json") else "application/octet-stream"
                    return self.answer(200, data=f.read(), kind=kind)
        self.answer(404, {"result": "NOT_FOUND"})

    def call(self, method):
        try:
            self.handle_call(method)
        except (KeyError, ValueError) as e:
            self.answer(400, {"result": "BAD_REQUEST", "detail": str(e)})

    def do_GET(self):
        self.call("GET")

    def do_POST(self):
        self.call("POST")

    def do_PUT(self):
        self.call("PUT")

    def do_DELETE(self):
        self.call("DELETE")


def main():
    global files_dir
    parser = argparse.ArgumentParser(description="stand-in for the cloud servers of the device service")
    parser.add_argument("--host", default="127.0.0.1")
    parser.add_argument("--port", type=int, default=48090)
    parser.add_argument("--files", help="folder served under /files/ (version file and installers)")
    args = parser.parse_args()
    files_dir = os.path.realpath(args.files) if args.files else None
    server = ThreadingHTTPServer((args.host, args.port), Handler)
    print("cloud stand-in listens on http://%s:%d" % (args.host, server.server_address[1]), flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
