#!/usr/bin/env python3
"""Stand-in for the wholesaler's product-details web API, which these machines can't reach.

It takes the POST that ApiFetchStage sends, {"request":{"ProductCode":...}}, on any path, looks the
code up in catalogue.json beside this file and answers 200 with {"d":{"Product":{...}}}; an unknown
code gets 404. Usage: python3 stubs/wholesale_api.py [PORT] (0 picks a free port); the first line it
prints names the address it listens on.
"""
import json
import sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from pathlib import Path

CATALOGUE = json.loads((Path(__file__).parent / "catalogue.json").read_text())


class ProductDetailsHandler(BaseHTTPRequestHandler):
    # HTTP/1.1 keeps connections open, as the stage's HttpClient expects when it reuses them.
    protocol_version = "HTTP/1.1"

    def do_POST(self):
        request = json.loads(self.rfile.read(int(self.headers.get("Content-Length", 0))))
        product = CATALOGUE.get(request["request"]["ProductCode"])
        body = json.dumps({"d": {"Product": product}}).encode() if product else b""
        self.send_response(200 if product else 404)
        self.send_header("Content-Type", "application/json; charset=utf-8")
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def log_message(self, format, *args):
        pass


class ProductDetailsServer(ThreadingHTTPServer):
    # The stage opens up to 40 connections at once.
    request_queue_size = 128


if __name__ == "__main__":
    server = ProductDetailsServer(("127.0.0.1", int(sys.argv[1]) if len(sys.argv) > 1 else 8089), ProductDetailsHandler)
    print(f"Listening on http://127.0.0.1:{server.server_port}/", flush=True)
    server.serve_forever()
