#!/usr/bin/env python3
"""Stand-in for the app's backend (R.string.url, R.string.api), which can't be had here.

A small working replacement, written from the app's callers: OAuth2 password and refresh_token
grants issuing tokens that expire, the device settings per vendor and model, the ad and its
images, the web pages the app shows (app/staff/ is refused to every user, with 403), device
registration and the uploads of status, time and burst records, kept in memory so they can be
read back (GET api/devices/<id>/, the quake page).
Users, clients and device settings come from data.json. It serves http on --port and https on
--https-port with wildcard_bevingmeter_nl.key, whose certificate the app pins as
res/raw/wildcard_bevingmeter_nl.crt.
"""
import argparse
import html
import json
import os
import secrets
import ssl
import threading
import time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

HERE = os.path.dirname(os.path.abspath(__file__))
CERTIFICATE = os.path.join(HERE, '..', '..', 'src', 'main', 'res', 'raw', 'wildcard_bevingmeter_nl.crt')
KEY = os.path.join(HERE, 'wildcard_bevingmeter_nl.key')
AD_DENSITIES = ['0_75x', '1x', '1_5x', '2x', '3x', '4x']

with open(os.path.join(HERE, 'data.json')) as f:
    DATA = json.load(f)
lock = threading.Lock()
access_tokens = {}   # access token -> (user name, expiry time)
refresh_tokens = {}  # refresh token -> user name
devices = {}         # registration id -> device, with the records it uploaded
damage_reports = []
password_resets = []


def page(title, body, script=''):
    return ('<!DOCTYPE html><html><head><meta name="viewport" content="width=device-width">'
            '<title>%s</title><script>%s</script></head><body><h1>%s</h1>%s</body></html>'
            % (html.escape(title), script, html.escape(title), body))


def issue_tokens(user):
    access, refresh = secrets.token_hex(16), secrets.token_hex(16)
    lifetime = DATA['token_lifetime_seconds']
    access_tokens[access] = (user, time.time() + lifetime)
    refresh_tokens[refresh] = user
    return {'access_token': access, 'refresh_token': refresh, 'token_type': 'Bearer',
            'expires_in': lifetime, 'scope': 'read write'}


class Handler(BaseHTTPRequestHandler):

    def send(self, status, body, content_type='text/html; charset=utf-8', headers=()):
        data = body if isinstance(body, bytes) else body.encode('utf-8')
        self.send_response(status)
        self.send_header('Content-Type', content_type)
        self.send_header('Content-Length', str(len(data)))
        for name, value in headers:
            self.send_header(name, value)
        self.end_headers()
        self.wfile.write(data)

    def send_json(self, status, value):
        self.send(status, json.dumps(value), 'application/json')

    def read_body(self):
        return self.rfile.read(int(self.headers.get('Content-Length') or 0)).decode('utf-8')

    def user(self, query):
        """The signed-in user of a Bearer header or an access_token parameter, else None."""
        header = self.headers.get('Authorization', '')
        token = header[7:] if header.startswith('Bearer ') else query.get('access_token', [''])[0]
        with lock:
            user, expiry = access_tokens.get(token, (None, 0))
        return user if expiry > time.time() else None

    def unauthorized(self):
        self.send(401, page('Not signed in', '<p>A valid access token is needed.</p>'),
                  headers=[('WWW-Authenticate', 'Bearer')])

    def not_found(self):
        self.send(404, page('Page not found', '<p>%s does not exist.</p>' % html.escape(self.path)))

    def do_GET(self):
        url = urlsplit(self.path)
        query = parse_qs(url.query)
        path = url.path
        if path == '/accounts/register/':
            return self.send(200, page('Register', (
                '<form method="post"><input type="hidden" name="clientid" value="%s">'
                '<input name="username" placeholder="User name"><input name="name" placeholder="Name">'
                '<input name="password" type="password" placeholder="Password">'
                '<button>Register</button></form>') % html.escape(query.get('clientid', [''])[0])))
        if path == '/accounts/password/reset/':
            return self.send(200, page('Reset password', '<form method="post">'
                                       '<input name="email" placeholder="E-mail"><button>Reset</button></form>'))
        if path.startswith('/media/ads/'):
            name = os.path.basename(path)
            file = os.path.join(HERE, 'ads', name)
            if not os.path.isfile(file):
                return self.not_found()
            with open(file, 'rb') as f:
                return self.send(200, f.read(), 'image/png')
        if path.startswith('/api/devices/'):
            with lock:
                device = devices.get(path.split('/')[3])
                return self.send_json(200, device) if device else self.not_found()

        user = self.user(query)
        if path.startswith('/app/') or path in ('/api/ads/', '/api/device-settings/'):
            if user is None:
                return self.unauthorized()
        if path == '/app/quake/':
            return self.send(302, '', headers=[('Location', '/app/quake/map/' + ('?' + url.query if url.query else ''))])
        if path == '/app/quake/map/':
            with lock:
                bursts = sorted((b for d in devices.values() for b in d['bursts']), key=lambda b: -b['timestamp'])
            rows = ''.join('<tr><td>%s</td><td>%.4f</td><td>%.4f</td></tr>' % (
                time.strftime('%Y-%m-%d %H:%M:%S', time.gmtime(b['timestamp'] / 1000)), b['lat'], b['lon'])
                for b in bursts)
            return self.send(200, page('Quakes', '<p>%d vibrations recorded.</p><table>'
                                       '<tr><th>Time (UTC)</th><th>Lat</th><th>Lon</th></tr>%s</table>'
                                       % (len(bursts), rows)))
        if path == '/app/staff/':
            return self.send(403, page('Staff only', '<p>%s may not see this page.</p>' % html.escape(user)))
        if path == '/app/forms/':
            return self.send(200, page('Report damage', (
                '<form method="post"><input name="address" placeholder="Address">'
                '<textarea name="description" placeholder="What is damaged?"></textarea>'
                '<button>Send</button></form>')))
        if path == '/app/profile/':
            return self.send(200, page('Profile', '<p>Signed in as %s (%s).</p><a href="beving://logout">Log out</a>'
                                       % (html.escape(DATA['users'][user]['name']), html.escape(user))))
        if path == '/app/about/':
            return self.send(200, page('About', (
                '<p>Bevingmeter measures the shaking of the ground.</p><div id="android" hidden>'
                '<p>Version <span id="version"></span>, build <span id="build"></span></p>'
                '<p>Device: <span id="device"></span></p></div>'
                '<a href="https://www.knmi.nl/">KNMI</a>'),
                'function setInformation(key, value) { document.getElementById(key).textContent = value; }'
                'function showForAndroid() { document.getElementById("android").hidden = false; }'))
        if path == '/api/ads/':
            return self.send_json(200, {'image' + d: '/media/ads/ad_%s.png' % d for d in AD_DENSITIES})
        if path == '/api/device-settings/':
            vendor, model = query.get('vendor', [''])[0], query.get('model', [''])[0]
            settings = DATA['device_settings']
            found = settings.get(vendor + '/' + model, settings['default'])
            return self.send_json(200, dict(found, vendor=vendor, model=model))
        self.not_found()

    def do_POST(self):
        path = urlsplit(self.path).path
        body = self.read_body()
        if path == '/api/oauth2/access_token/':
            return self.token(parse_qs(body))
        if path == '/accounts/register/':
            form = {k: v[0] for k, v in parse_qs(body).items()}
            with lock:
                if not form.get('username') or form['username'] in DATA['users']:
                    return self.send(400, page('Register', '<p>That user name is taken.</p>'))
                DATA['users'][form['username']] = {'password': form.get('password', ''),
                                                   'name': form.get('name', form['username'])}
            return self.send(201, page('Registered', '<p>You can log in in the app now.</p>'))
        if path == '/accounts/password/reset/':
            with lock:
                password_resets.append(parse_qs(body).get('email', [''])[0])
            return self.send(200, page('Reset password', '<p>Your request has been received.</p>'))
        if path == '/app/forms/':
            if self.user(parse_qs(urlsplit(self.path).query)) is None:
                return self.unauthorized()
            with lock:
                damage_reports.append({k: v[0] for k, v in parse_qs(body).items()})
            return self.send(201, page('Report damage', '<p>Thank you, your report has been received.</p>'))
        try:
            message = json.loads(body)
        except ValueError:
            return self.send_json(400, {'error': 'invalid JSON'})
        if path == '/api/devices/':
            registration_id = message.get('cloud_message_reg_id')
            if not registration_id:
                return self.send_json(400, {'error': 'cloud_message_reg_id missing'})
            with lock:
                device = devices.setdefault(registration_id, {'statuses': [], 'times': [], 'bursts': []})
                device.update({k: v for k, v in message.items() if not isinstance(v, (dict, list))})
            return self.send_json(201, {'cloud_message_reg_id': registration_id})
        parts = path.split('/')
        if len(parts) == 6 and parts[1:3] == ['api', 'devices'] and parts[4] == 'messages':
            return self.upload(parts[3], message)
        self.not_found()

    def token(self, form):
        form = {k: v[0] for k, v in form.items()}
        if DATA['clients'].get(form.get('client_id')) != form.get('client_secret'):
            return self.send_json(401, {'error': 'invalid_client'})
        with lock:
            if form.get('grant_type') == 'password':
                user = DATA['users'].get(form.get('username'))
                if user is None or user['password'] != form.get('password'):
                    return self.send_json(400, {'error': 'invalid_grant',
                                                'error_description': 'Invalid credentials given.'})
                return self.send_json(200, issue_tokens(form['username']))
            if form.get('grant_type') == 'refresh_token':
                # A refresh token stays usable: the app may refresh with one token twice at once.
                user = refresh_tokens.get(form.get('refresh_token'))
                if user is None:
                    return self.send_json(400, {'error': 'invalid_grant'})
                return self.send_json(200, issue_tokens(user))
        self.send_json(400, {'error': 'unsupported_grant_type'})

    def upload(self, registration_id, message):
        """Message types 1: statuses under events_samples, 2: time records at the top level,
        3: bursts under events; each keyed "0", "1", ..."""
        kind = message.get('message_type')
        records = {1: message.get('events_samples'), 3: message.get('events'),
                   2: {k: v for k, v in message.items() if k.isdigit()}}.get(kind)
        if not isinstance(records, dict) or message.get('cloud_message_reg_id') != registration_id:
            return self.send_json(400, {'error': 'invalid message'})
        with lock:
            device = devices.get(registration_id)
            if device is None:
                return self.send_json(404, {'error': 'unknown device'})
            device[{1: 'statuses', 2: 'times', 3: 'bursts'}[kind]].extend(
                records[k] for k in sorted(records, key=int))
        self.send_json(201, {'received': len(records)})


def main():
    parser = argparse.ArgumentParser(description=__doc__.splitlines()[0])
    parser.add_argument('--host', default='localhost')
    parser.add_argument('--port', type=int, default=18080)
    parser.add_argument('--https-port', type=int, default=18443)
    args = parser.parse_args()
    secure = ThreadingHTTPServer((args.host, args.https_port), Handler)
    context = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    context.load_cert_chain(CERTIFICATE, KEY)
    secure.socket = context.wrap_socket(secure.socket, server_side=True)
    threading.Thread(target=secure.serve_forever, daemon=True).start()
    ThreadingHTTPServer((args.host, args.port), Handler).serve_forever()


if __name__ == '__main__':
    main()
