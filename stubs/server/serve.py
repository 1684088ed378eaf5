"""The server stand-in: a static HTTP file server (Python's http.server) over stubs/server/content.

usage: python3 serve.py [port] [folder]   (defaults: 8765, the content folder next to this file)
"""
import functools, http.server, os, sys

class Handler(http.server.SimpleHTTPRequestHandler):
    # the content types the phone's media and text code expects
    extensions_map = dict(http.server.SimpleHTTPRequestHandler.extensions_map,
                          **{'.wav': 'audio/x-wav', '.mid': 'audio/midi', '.txt': 'text/plain; charset=utf-8',
                             '.png': 'image/png'})

port = int(sys.argv[1]) if len(sys.argv) > 1 else 8765
root = sys.argv[2] if len(sys.argv) > 2 else os.path.join(os.path.dirname(os.path.abspath(__file__)), 'content')
http.server.ThreadingHTTPServer(('127.0.0.1', port), functools.partial(Handler, directory=root)).serve_forever()
