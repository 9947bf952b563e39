#!/usr/bin/env python3
"""Stand-in for the Cord analytics server, for trying the SDK on this machine.

Serves only what the SDK calls, on 127.0.0.1:
  GET  /trackgrowth/attributes   the attributes of attributes.json (beside this file) whose
                                 type is attribute_type and whose channel is one of channel_type
  POST /trackgrowth/batch-events a JSON array of events, each printed as one JSON line
Run: python3 stubs/cord_server.py [--port 8001]
"""
import argparse
import json
import os
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlparse

CATALOGUE = os.path.join(os.path.dirname(os.path.abspath(__file__)), "attributes.json")


class Handler(BaseHTTPRequestHandler):
    def reply(self, status, body):
        data = json.dumps(body).encode("utf-8")
        self.send_response(status)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def do_GET(self):
        url = urlparse(self.path)
        if url.path != "/trackgrowth/attributes":
            return self.reply(404, {"error": "not found"})
        query = parse_qs(url.query)
        if not query.get("tracking_id", [""])[0]:
            return self.reply(400, {"error": "tracking_id is required"})
        attribute_type = query.get("attribute_type", [""])[0]
        channels = query.get("channel_type", [""])[0].split(",")
        with open(CATALOGUE, encoding="utf-8") as f:
            catalogue = json.load(f)
        data = [a for a in catalogue
                if a["attribute_type"] == attribute_type and a["channel_type"] in channels]
        self.reply(200, {"data": data})

    def do_POST(self):
        if urlparse(self.path).path != "/trackgrowth/batch-events":
            return self.reply(404, {"error": "not found"})
        length = int(self.headers.get("Content-Length") or 0)
        try:
            events = json.loads(self.rfile.read(length) or b"null")
        except ValueError:
            events = None
        if not isinstance(events, list) or not all(isinstance(e, dict) for e in events):
            return self.reply(400, {"error": "body must be a JSON array of objects"})
        for event in events:
            print(json.dumps(event), flush=True)
        self.reply(200, {"received": len(events)})


def main():
    parser = argparse.ArgumentParser(description="Stand-in for the Cord analytics server")
    parser.add_argument("--port", type=int, default=8001)
    args = parser.parse_args()
    ThreadingHTTPServer(("127.0.0.1", args.port), Handler).serve_forever()


if __name__ == "__main__":
    main()
