#!/usr/bin/env python3
"""Stand-in for the analytics server that the SDK posts its events to, which can't be had here.

python3 stubs/collector.py [port] listens on 127.0.0.1 (port 8765 by default). A POST whose body
is a JSON array gets 200 and each event is printed on a line of its own; any other POST gets 400.
A GET answers every event received so far as a JSON array."""
import json
import sys
from http.server import BaseHTTPRequestHandler, HTTPServer

received = []


class Collector(BaseHTTPRequestHandler):
    def do_POST(self):
        body = self.rfile.read(int(self.headers.get("Content-Length", 0)))
        try:
            events = json.loads(body)
        except ValueError:
            events = None
        if not isinstance(events, list):
            self.answer(400, {"error": "the body must be a JSON array"})
            return
        for event in events:
            print(json.dumps(event, ensure_ascii=False), flush=True)
        received.extend(events)
        self.answer(200, {"received": len(events)})

    def do_GET(self):
        self.answer(200, received)

    def answer(self, code, payload):
        data = json.dumps(payload).encode()
        self.send_response(code)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def log_message(self, format, *args):
        pass


if __name__ == "__main__":
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 8765
    print(f"collector listening on http://127.0.0.1:{port}/", flush=True)
    HTTPServer(("127.0.0.1", port), Collector).serve_forever()
