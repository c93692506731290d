#!/usr/bin/env python3
"""Stand-in for the Xtream-style panel and the maker's https://*.example services, for GPlay.

A small working server on 127.0.0.1, written from what the app sends and reads. The panel's
catalogue is in data/*.json, the config CSVs in cfg/, the media in media/. What the app sends
(favourites, playback history, heartbeats, events, reports, and config files PUT under /cfg/)
is kept in the store folder and answered from there. No user is paid: the paid bouquet goes only
to the users that a test lists in the store's paid.json. A file whose path a test lists in the
store's cut.json is broken off halfway.

    python3 stubs/panel/server.py [--port 8765] [--store DIR]
"""
import argparse
import email
import json
import os
import threading
import time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlparse

HERE = os.path.dirname(os.path.abspath(__file__))
LOCK = threading.Lock()
TYPES = {'.m3u8': 'application/vnd.apple.mpegurl', '.ts': 'video/mp2t', '.mp4': 'video/mp4',
         '.mkv': 'video/x-matroska', '.png': 'image/png', '.csv': 'text/csv', '.bin': 'application/octet-stream'}


def load(name):
    with open(os.path.join(HERE, 'data', name), encoding='utf-8') as f:
        return json.load(f)


class Store:
    """JSON lists kept in files of the store folder, one file a kind."""

    def __init__(self, folder):
        self.folder = folder
        os.makedirs(os.path.join(folder, 'reports'), exist_ok=True)
        os.makedirs(os.path.join(folder, 'cfg'), exist_ok=True)

    def read(self, kind):
        path = os.path.join(self.folder, kind + '.json')
        if not os.path.exists(path):
            return []
        with open(path, encoding='utf-8') as f:
            return json.load(f)

    def write(self, kind, rows):
        with open(os.path.join(self.folder, kind + '.json'), 'w', encoding='utf-8') as f:
            json.dump(rows, f, indent=1)


class Handler(BaseHTTPRequestHandler):
    protocol_version = 'HTTP/1.1'

    def log_message(self, fmt, *args):
        print('[stub] ' + fmt % args, flush=True)

    # --- plumbing ---
    def send(self, code, body, ctype='application/json'):
        if isinstance(body, (dict, list)):
            body = json.dumps(body).replace('{host}', self.host())
        if isinstance(body, str):
            body = body.encode('utf-8')
        self.send_response(code)
        self.send_header('Content-Type', ctype)
        self.send_header('Content-Length', str(len(body)))
        self.end_headers()
        if self.command != 'HEAD':
            self.wfile.write(body)

    def host(self):
        return 'http://' + self.headers.get('Host', '127.0.0.1:%d' % self.server.server_port)

    def form(self):
        length = int(self.headers.get('Content-Length') or 0)
        raw = self.rfile.read(length) if length else b''
        ctype = self.headers.get('Content-Type', '')
        if ctype.startswith('multipart/form-data'):
            boundary = ctype.split('boundary=', 1)[1].strip().strip('"').encode()
            fields = {}
            for part in raw.split(b'--' + boundary)[1:]:
                if part.startswith(b'--'):
                    break
                head, _, body = part.partition(b'\r\n\r\n')
                disposition = email.message_from_bytes(head.strip() + b'\r\n\r\n')
                name = disposition.get_param('name', header='content-disposition')
                filename = disposition.get_param('filename', header='content-disposition')
                body = body[:-2] if body.endswith(b'\r\n') else body
                fields[name] = (filename, body) if filename else body.decode('utf-8')
            return fields
        return {k: v[0] for k, v in parse_qs(raw.decode('utf-8'), keep_blank_values=True).items()}

    def query(self):
        return {k: v[0] for k, v in parse_qs(urlparse(self.path).query, keep_blank_values=True).items()}

    def send_file(self, path):
        if not os.path.isfile(path):
            return self.send(404, {'error': 'not found'})
        with open(path, 'rb') as f:
            data = f.read()
        size = len(data)
        rng = self.headers.get('Range')
        ctype = TYPES.get(os.path.splitext(path)[1], 'application/octet-stream')
        if rng and rng.startswith('bytes='):
            start, _, end = rng[6:].partition('-')
            start = int(start or 0)
            end = min(int(end) if end else size - 1, size - 1)
            if start >= size:
                self.send_response(416)
                self.send_header('Content-Range', 'bytes */%d' % size)
                self.send_header('Content-Length', '0')
                return self.end_headers()
            self.send_response(206)
            self.send_header('Content-Range', 'bytes %d-%d/%d' % (start, end, size))
            data = data[start:end + 1]
        else:
            self.send_response(200)
        self.send_header('Accept-Ranges', 'bytes')
        self.send_header('Content-Type', ctype)
        if urlparse(self.path).path in self.server.store.read('cut'):
            # A test's broken answer: the whole body declared as one chunk, half of it sent, and
            # the connection dropped.
            self.send_header('Transfer-Encoding', 'chunked')
            self.end_headers()
            self.close_connection = True
            return self.wfile.write(b'%x\r\n' % len(data) + data[:len(data) // 2])
        self.send_header('Content-Length', str(len(data)))
        self.end_headers()
        if self.command != 'HEAD':
            self.wfile.write(data)

    # --- routes ---
    def do_HEAD(self):
        self.do_GET()

    def do_GET(self):
        path = urlparse(self.path).path
        if path.endswith('/player_api.php'):
            return self.player_api(self.query())
        if path.startswith('/appData/'):
            return self.service(path[len('/appData/'):], self.query())
        if path.startswith('/cfg/'):
            name = os.path.basename(path)
            kept = os.path.join(self.server.store.folder, 'cfg', name)
            return self.send_file(kept if os.path.exists(kept) else os.path.join(HERE, 'cfg', name))
        if path == '/download/100KB.bin':
            return self.send(200, bytes(100 * 1024), TYPES['.bin'])
        parts = path.strip('/').split('/')
        if len(parts) == 4 and parts[0] in ('live', 'movie', 'series'):
            return self.media(*parts)
        if parts[0] in ('images', 'media'):
            return self.send_file(os.path.join(HERE, 'media', os.path.basename(path)))
        self.send(404, {'error': 'not found'})

    def do_POST(self):
        path = urlparse(self.path).path
        if path.startswith('/appData/'):
            fields = self.query()
            fields.update(self.form())
            return self.service(path[len('/appData/'):], fields)
        self.send(404, {'error': 'not found'})

    def do_PUT(self):
        """Keeps a config file sent to /cfg/NAME; GET answers it from then on."""
        path = urlparse(self.path).path
        if not path.startswith('/cfg/'):
            return self.send(404, {'error': 'not found'})
        body = self.rfile.read(int(self.headers.get('Content-Length') or 0))
        with open(os.path.join(self.server.store.folder, 'cfg', os.path.basename(path)), 'wb') as f:
            f.write(body)
        self.send(200, {'success': True})

    def user(self, q):
        for u in load('users.json'):
            if u['username'] == q.get('username') and u['password'] == q.get('password'):
                return u
        return None

    def player_api(self, q):
        user = self.user(q)
        if user is None:
            return self.send(200, {'user_info': {'auth': 0}})
        action = q.get('action')
        if not action:
            info = {k: v for k, v in user.items() if k != 'password'}
            info.update(auth=1, password=user['password'])
            return self.send(200, {'user_info': info, 'server_info': {'url': self.host(), 'timestamp_now': int(time.time())}})
        if user['status'] != 'Active':
            return self.send(200, {'user_info': {'auth': 0, 'status': user['status']}})
        files = {'get_live_categories': 'live_categories.json', 'get_live_streams': 'live_streams.json',
                 'get_vod_categories': 'vod_categories.json', 'get_vod_streams': 'vod_streams.json',
                 'get_series_categories': 'series_categories.json', 'get_series': 'series.json'}
        if action in files:
            paid = user['username'] in self.server.store.read('paid')
            rows = [r for r in load(files[action]) if r.get('bouquet') != 'paid' or paid]
            if q.get('category_id'):
                rows = [r for r in rows if r.get('category_id') == q['category_id']]
            return self.send(200, rows)
        if action == 'get_series_info':
            info = load('series_info.json').get(q.get('series_id', ''))
            return self.send(200, info if info else {'info': {}, 'episodes': {}})
        self.send(200, [])

    def media(self, kind, username, password, name):
        """/live|movie|series/USER/PASS/ID.EXT: the stream's file, or an HLS segment beside it."""
        if self.user({'username': username, 'password': password}) is None:
            return self.send(403, {'error': 'forbidden'})
        stream_id, ext = os.path.splitext(name)
        if kind == 'live' and ext == '.ts':
            return self.send_file(os.path.join(HERE, 'media', name))
        rows = {'live': 'live_streams.json', 'movie': 'vod_streams.json', 'series': 'series_info.json'}[kind]
        if kind == 'series':
            episodes = [ep for s in load(rows).values() for eps in s['episodes'].values() for ep in eps]
            found = [ep for ep in episodes if str(ep['id']) == stream_id]
        else:
            found = [r for r in load(rows) if str(r['stream_id']) == stream_id]
        if not found:
            return self.send(404, {'error': 'no such stream'})
        self.send_file(os.path.join(HERE, 'media', found[0]['file']))

    def service(self, name, f):
        store = self.server.store
        with LOCK:
            if name == 'favorites.php':
                rows = store.read('favorites')
                mine = lambda r: r['username'] == f.get('username') and r['stream_type'] == f.get('stream_type')
                if f.get('action') == 'get':
                    return self.send(200, {'success': True, 'data': [r for r in rows if mine(r)]})
                if f.get('action') in ('save', 'delete'):
                    rows = [r for r in rows if not (mine(r) and r['stream_url'] == f.get('stream_url'))]
                    if f['action'] == 'save':
                        rows.append({k: f.get(k, '') for k in ('username', 'stream_type', 'stream_url', 'stream_title')})
                    store.write('favorites', rows)
                    return self.send(200, {'success': True})
                return self.send(400, {'success': False, 'error': 'unknown action'})
            if name == 'playback_history.php':
                rows = store.read('history')
                if f.get('action') == 'get':
                    return self.send(200, {'success': True, 'data': [r for r in rows if r['username'] == f.get('username')]})
                if f.get('action') == 'save':
                    rows = [r for r in rows if not (r['username'] == f.get('username') and r['stream_url'] == f.get('stream_url'))]
                    row = dict(f, last_position_ms=int(f.get('last_position_ms') or 0), saved_at=time.time())
                    row.pop('action')
                    rows.append(row)
                    store.write('history', rows)
                    return self.send(200, {'success': True})
                return self.send(400, {'success': False, 'error': 'unknown action'})
            if name == 'episode_lastseen.php':
                seen = [r for r in store.read('history') if r['username'] == f.get('username')
                        and r.get('stream_type') == 'series' and r.get('episode_series_id') == f.get('series_id')]
                if not seen:
                    return self.send(200, {'success': False, 'error': 'nothing seen'})
                last = max(seen, key=lambda r: r['saved_at'])
                return self.send(200, {'success': True, 'data': {
                    'season': last.get('season', ''), 'episode_num': last.get('episode', ''),
                    'episode_title': last.get('episode_title', ''), 'stream_url': last['stream_url'],
                    'last_position_ms': last['last_position_ms']}})
            if name in ('user-heartbeat.php', 'track_user_event.php'):
                rows = store.read('events')
                rows.append(dict(f, path=name, at=time.time()))
                store.write('events', rows)
                return self.send(200, {'success': True})
            if name == 'upload_report.php':
                filename, content = f.get('file', (None, None))
                if not filename:
                    return self.send(400, {'success': False, 'error': 'no file'})
                with open(os.path.join(store.folder, 'reports', os.path.basename(filename)), 'wb') as out:
                    out.write(content)
                rows = store.read('reports')
                rows.append({'username': f.get('username', ''), 'file': os.path.basename(filename), 'at': time.time()})
                store.write('reports', rows)
                return self.send(200, {'success': True})
        self.send(404, {'error': 'not found'})


def main():
    parser = argparse.ArgumentParser()
    parser.add_argument('--port', type=int, default=8765)
    parser.add_argument('--store', default=os.path.join(HERE, 'store'))
    args = parser.parse_args()
    server = ThreadingHTTPServer(('127.0.0.1', args.port), Handler)
    server.store = Store(args.store)
    print('[stub] serving on 127.0.0.1:%d, store %s' % (args.port, args.store), flush=True)
    server.serve_forever()


if __name__ == '__main__':
    main()
