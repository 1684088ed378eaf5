"""The server stand-in: a static HTTP file server (Python's http.server) over stubs/server/content.

usage: python3 serve.py [port]   (default 8765)
A request that accepts deflate (Accept-Encoding) gets the file compressed with raw DEFLATE
(Content-Encoding: deflate), as the program's inflater reads it.
"""
import functools, http.server, os, sys, zlib

class Handler(http.server.SimpleHTTPRequestHandler):
    # the content types the phone's media and text code expects
    extensions_map = dict(http.server.SimpleHTTPRequestHandler.extensions_map,
                          **{'.wav': 'audio/x-wav', '.mid': 'audio/midi', '.txt': 'text/plain; charset=utf-8',
                             '.png': 'image/png'})

    def do_GET(self):
        path = self.translate_path(self.path)
        if 'deflate' not in self.headers.get('Accept-Encoding', '') or not os.path.isfile(path):
            return super().do_GET()
        with open(path, 'rb') as f:
            z = zlib.compressobj(9, zlib.DEFLATED, -15)
            body = z.compress(f.read()) + z.flush()
        self.send_response(200)
        self.send_header('Content-Type', self.guess_type(path))
        self.send_header('Content-Encoding', 'deflate')
        self.send_header('Content-Length', str(len(body)))
        self.end_headers()
        self.wfile.write(body)

port = int(sys.argv[1]) if len(sys.argv) > 1 else 8765
root = os.path.join(os.path.dirname(os.path.abspath(__file__)), 'content')
http.server.ThreadingHTTPServer(('127.0.0.1', port), functools.partial(Handler, directory=root)).serve_forever()
