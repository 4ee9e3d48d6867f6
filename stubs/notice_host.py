"""Stand-in for the notice host that Constants.Notice_URL names, which can't be reached here: a small
HTTP server on 127.0.0.1 that serves the files under stubs/notice-host/ by the request's URL path.
The app reaches it as its proxy, so the request line may be absolute: GET http://<host>/xz/lll.xml.
Usage: python3 stubs/notice_host.py PORT"""
import functools, http.server, os, sys, urllib.parse


class Handler(http.server.SimpleHTTPRequestHandler):
    def translate_path(self, path):
        return super().translate_path(urllib.parse.urlsplit(path).path)


root = os.path.join(os.path.dirname(os.path.abspath(__file__)), "notice-host")
server = http.server.ThreadingHTTPServer(("127.0.0.1", int(sys.argv[1])), functools.partial(Handler, directory=root))
server.serve_forever()
