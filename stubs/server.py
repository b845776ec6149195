#!/usr/bin/env python3
"""Stand-in for the servers the app names and that can't be had here: the imagery server
(imagery.example) and the update feed's server (downloads.example). A small static HTTPS server on
127.0.0.1:443 that serves www/<host name>/ for each request's Host, so the app keeps its own
addresses.

It makes, once, in target/stub/: a certificate for those host names (openssl), a PKCS12 trust store
with it (keytool) and a hosts file that names them as 127.0.0.1, which the JVM that runs the app is
given (-Djdk.net.hosts.file, -Djavax.net.ssl.trustStore, see pom.xml). Then it serves in the
background and returns; `python3 stubs/server.py stop` ends it.

Usage: python3 stubs/server.py [stop] [--www FOLDER]"""
import argparse, http.server, os, signal, socketserver, ssl, subprocess, sys

HERE = os.path.dirname(os.path.abspath(__file__))
STATE = os.path.join(HERE, '..', 'target', 'stub')
PASSWORD = 'heliogram'

args = argparse.ArgumentParser()
args.add_argument('command', nargs='?', default='start', choices=['start', 'stop'])
args.add_argument('--www', default=os.path.join(HERE, 'www'))
args = args.parse_args()
pid_file = os.path.join(STATE, 'pid')

if args.command == 'stop':
    if os.path.exists(pid_file):
        try:
            os.kill(int(open(pid_file).read()), signal.SIGTERM)
        except ProcessLookupError:
            pass
        os.remove(pid_file)
    sys.exit(0)

www = os.path.abspath(args.www)
hosts = sorted(h for h in os.listdir(www) if os.path.isdir(os.path.join(www, h)))
os.makedirs(STATE, exist_ok=True)
cert, key, trust = (os.path.join(STATE, n) for n in ('cert.pem', 'key.pem', 'trust.p12'))
if not os.path.exists(trust):
    subprocess.run(['openssl', 'req', '-x509', '-newkey', 'rsa:2048', '-nodes', '-days', '365',
                    '-keyout', key, '-out', cert, '-subj', '/CN=heliogram stub',
                    '-addext', 'subjectAltName=' + ','.join('DNS:' + h for h in hosts)],
                   check=True, capture_output=True)
    subprocess.run(['keytool', '-importcert', '-noprompt', '-alias', 'stub', '-file', cert,
                    '-keystore', trust, '-storetype', 'PKCS12', '-storepass', PASSWORD],
                   check=True, capture_output=True)
with open(os.path.join(STATE, 'hosts'), 'w') as f:
    f.write('127.0.0.1 localhost ' + ' '.join(hosts) + '\n')


class Handler(http.server.SimpleHTTPRequestHandler):
    def translate_path(self, path):
        # One folder per host name; an unknown host gets an empty name, so nothing is found.
        host = (self.headers.get('Host') or '').split(':')[0]
        self.directory = os.path.join(www, host if host in hosts else '.none')
        return super().translate_path(path)


class Server(socketserver.ThreadingMixIn, http.server.HTTPServer):
    daemon_threads = True


try:
    server = Server(('127.0.0.1', 443), Handler)
except OSError as e:
    print(f'stub server: 127.0.0.1:443 is taken ({e}); is it already serving?')
    sys.exit(0)
context = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
context.load_cert_chain(cert, key)
server.socket = context.wrap_socket(server.socket, server_side=True)
if os.fork():
    print(f'stub server: serving {", ".join(hosts)} from {www} on https://127.0.0.1:443')
    sys.exit(0)
os.setsid()
open(pid_file, 'w').write(str(os.getpid()))
sys.stdout = sys.stderr = open(os.path.join(STATE, 'log'), 'a', buffering=1)
server.serve_forever()
