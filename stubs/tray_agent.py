#!/usr/bin/env python3
# Stand-in for the desktop tray agent, the program beside the device service that tells it the logged-in
# user, whether a log capture runs, opens files and starts the player. It is not that program: it listens
# on a loopback port, announces the port and the OS user with PUT /setAgentPort, answers each command that
# the service's ActionClient posts ({"command": .., "argument": ..}) from what it is asked, and prints each
# command and what it would open or play: for MEDIA_PLAY, each entry of the play list <data>/<player>.m3u that
# the service wrote.
#
#   python3 stubs/tray_agent.py [--service http://127.0.0.1:8080] [--data ~/.pcloud-device] [--log-capture]
#
# --data: the service's data folder (its setting pcloud.data).
# --log-capture: a log capture runs (IS_LOGCAPTURE answers OK, so PUT /logInfo may change the log level).
import argparse
import getpass
import json
import os
import urllib.parse
import urllib.request
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

RUNNABLE = (".exe", ".bat", ".cmd", ".com", ".msi", ".sh")


def answer(command, argument, log_capture, data):
    if command == "WIN_USER_INFO":
        return {"result": "OK", "userName": getpass.getuser()}
    if command == "IS_LOGCAPTURE":
        return {"result": "OK" if log_capture else "NO"}
    if command == "FILE_PLAY":
        if not os.path.exists(argument):
            return {"result": "ERROR"}
        print("would open", argument, flush=True)
        return {"result": "OK"}
    if command == "MEDIA_PLAY":
        try:
            with open(os.path.join(data, argument + ".m3u"), encoding="utf-8") as play_list:
                entries = [line.strip() for line in play_list if line.strip() and not line.startswith("#")]
        except OSError:
            return {"result": "ERROR"}
        print("would start the", argument, "on its play list", flush=True)
        for entry in entries:
            print("would play", entry, flush=True)
        return {"result": "OK"}
    if command == "IS_ENABLE_EXECUTE":
        runnable = argument.lower().endswith(RUNNABLE) or (os.path.isfile(argument) and os.access(argument, os.X_OK))
        return {"result": "OK" if runnable else "ERROR"}
    return {"result": "ERROR"}


class Agent(BaseHTTPRequestHandler):
    def do_POST(self):
        request = json.loads(self.rfile.read(int(self.headers.get("Content-Length", 0))) or b"{}")
        command, argument = request.get("command"), request.get("argument") or ""
        reply = answer(command, argument, self.server.log_capture, self.server.data)
        print(command, argument, "->", json.dumps(reply), flush=True)
        data = json.dumps(reply).encode()
        self.send_response(200)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def log_message(self, *args):
        pass


def main():
    parser = argparse.ArgumentParser(description="tray agent stand-in")
    parser.add_argument("--service", default="http://127.0.0.1:8080", help="root URL of the device service")
    parser.add_argument("--data", default=os.path.expanduser("~/.pcloud-device"), help="data folder of the service")
    parser.add_argument("--log-capture", action="store_true", help="a log capture runs")
    args = parser.parse_args()
    server = ThreadingHTTPServer(("127.0.0.1", 0), Agent)
    server.log_capture, server.data = args.log_capture, args.data
    port = server.server_address[1]
    query = urllib.parse.urlencode({"port": port, "currentUserName": getpass.getuser()})
    url = args.service.rstrip("/") + "/api/pCloud/device/setAgentPort?" + query
    try:
        urllib.request.urlopen(urllib.request.Request(url, method="PUT"), timeout=10).read()
    except OSError as e:
        raise SystemExit("cannot announce the agent to %s: %s" % (args.service, e))
    print("tray agent on port", port, "announced to", args.service, flush=True)
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass


if __name__ == "__main__":
    main()
