#!/usr/bin/env python3
"""Stand-in for the "on this day" history server that TodayHistoryActivity reads.

Answers GET /history?day=D&month=M&type=T (type 1 events, 2 births, 3 deaths, 4 holidays) with
the JSON array of the rows of history.json (beside this file, or the file given with --data) for
that day, month and type, in orderNum order. Usage: server.py [--port 8642] [--data FILE]
"""
import argparse
import json
import os
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlparse


def make_handler(rows):
    class Handler(BaseHTTPRequestHandler):
        def do_GET(self):
            url = urlparse(self.path)
            if url.path.rstrip('/') != '/history':
                self.send_error(404)
                return
            query = parse_qs(url.query)
            try:
                day, month, kind = (int(query[k][0]) for k in ('day', 'month', 'type'))
            except (KeyError, ValueError):
                self.send_error(400, 'day, month and type are required numbers')
                return
            found = sorted((r for r in rows if r['dayIdfk'] == day and r['monthIdfk'] == month
                            and r['typeIdfk'] == kind), key=lambda r: r['orderNum'])
            body = json.dumps(found, ensure_ascii=False).encode('utf-8')
            self.send_response(200)
            self.send_header('Content-Type', 'application/json; charset=utf-8')
            self.send_header('Content-Length', str(len(body)))
            self.end_headers()
            self.wfile.write(body)

        def log_message(self, fmt, *args):
            pass
    return Handler


def main():
    parser = argparse.ArgumentParser()
    parser.add_argument('--port', type=int, default=8642)
    parser.add_argument('--data', default=os.path.join(os.path.dirname(os.path.abspath(__file__)), 'history.json'))
    args = parser.parse_args()
    with open(args.data, encoding='utf-8') as f:
        rows = json.load(f)
    server = ThreadingHTTPServer(('127.0.0.1', args.port), make_handler(rows))
    print('today-history server on port %d' % server.server_address[1], flush=True)
    server.serve_forever()


if __name__ == '__main__':
    main()
