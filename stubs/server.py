#!/usr/bin/env python3
"""Stand-in for the app's remote-config server and for an Xtream-style IPTV portal (player_api.php),
for runs and tests on this machine only. Every answer is computed from data.json beside this file.
Usage: server.py PORT   (0 picks a free port; the port in use is printed on the first line)"""
import json, os, sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlparse

DATA = json.load(open(os.path.join(os.path.dirname(os.path.abspath(__file__)), "data.json"), encoding="utf-8"))
# action -> section of DATA
CATEGORIES = {"get_live_categories": "live", "get_vod_categories": "vod", "get_series_categories": "series"}
LISTS = {"get_live_streams": "live", "get_vod_streams": "vod", "get_series": "series"}


class Handler(BaseHTTPRequestHandler):
    def reply(self, code, body):
        raw = json.dumps(body, ensure_ascii=False).encode()
        self.send_response(code)
        self.send_header("Content-Type", "application/json; charset=utf-8")
        self.send_header("Content-Length", str(len(raw)))
        self.end_headers()
        self.wfile.write(raw)

    def find(self, section, key, value):
        return next((i for i in DATA[section]["items"] if str(i[key]) == value), None)

    def do_GET(self):
        url = urlparse(self.path)
        q = {k: v[0] for k, v in parse_qs(url.query).items()}
        if url.path == "/app-config/app-config.json":
            cfg = {"website_1": DATA["website"], "whatsapp_1": DATA["whatsapp"]}
            for i, name in enumerate(DATA["portals"], 1):
                cfg[f"portal_{i}_url"], cfg[f"portal_{i}_name"] = "http://" + self.headers["Host"], name
            return self.reply(200, cfg)
        if url.path != "/player_api.php":
            return self.reply(404, {"error": "not found"})
        user = next((u for u in DATA["users"] if [u["username"], u["password"]] == [q.get("username"), q.get("password")]), None)
        action = q.get("action")
        if not action:
            info = {k: user[k] for k in ("username", "status", "exp_date", "active_cons", "max_connections")} if user else {}
            return self.reply(200, {"user_info": dict(info, auth=1 if user else 0)})
        if not user or user["status"] != "Active":
            return self.reply(403, {"user_info": {"auth": 0}})
        if action in CATEGORIES:
            return self.reply(200, DATA[CATEGORIES[action]]["categories"])
        if action in LISTS:
            items = [i for i in DATA[LISTS[action]]["items"] if q.get("category_id") in (None, i["category_id"])]
            return self.reply(200, [{k: v for k, v in i.items() if k not in ("info", "episodes")} for i in items])
        if action == "get_vod_info" and (movie := self.find("vod", "stream_id", q.get("vod_id"))):
            info = dict(movie["info"], movie_image=movie["stream_icon"])
            return self.reply(200, {"info": info, "movie_data": {k: movie[k] for k in ("stream_id", "name", "container_extension")}})
        if action == "get_series_info" and (series := self.find("series", "series_id", q.get("series_id"))):
            return self.reply(200, {"info": {"name": series["name"], "cover": series["cover"]}, "episodes": series["episodes"]})
        return self.reply(404, {"error": "unknown " + action})

    def log_message(self, *args):
        pass


if __name__ == "__main__":
    server = ThreadingHTTPServer(("127.0.0.1", int(sys.argv[1])), Handler)
    print(server.server_address[1], flush=True)
    server.serve_forever()
