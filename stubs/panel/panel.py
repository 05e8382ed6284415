#!/usr/bin/env python3
"""Stand-in for the reseller panel that ShieldNet VPN talks to (stubs/panel, see README).

A small HTTP JSON server on 127.0.0.1 serving the panel contract under /api/v1: logins, VPN
profiles, sessions and heartbeats, computed from panel.json, which is read on each request.
Start: python3 stubs/panel/panel.py PORT
"""
import base64
import json
import os
import re
import secrets
import sys
import threading
import time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import urlparse

HERE = os.path.dirname(os.path.abspath(__file__))
LOCK = threading.Lock()
TOKENS = {}    # token -> username
DEVICES = {}   # username -> device uids that logged in
SESSIONS = {}  # session id -> session


class PanelError(Exception):
    def __init__(self, status, message, **extra):
        super().__init__(message)
        self.status, self.body = status, {"message": message, **extra}


def data():
    with open(os.path.join(HERE, "panel.json"), encoding="utf-8") as f:
        return json.load(f)


def customer(panel, **match):
    return next((c for c in panel["customers"] if all(c.get(k) == v for k, v in match.items())), None)


def open_login(panel, found, body):
    if found is None:
        return None
    if not found["active"]:
        raise PanelError(403, "ACCOUNT_NOT_ACTIVE")
    devices = DEVICES.setdefault(found["username"], set())
    if body.get("device_uid") not in devices and len(devices) >= found["device_limit"]:
        raise PanelError(403, "DEVICE_LIMIT_REACHED")
    devices.add(body.get("device_uid"))
    token = secrets.token_hex(16)
    TOKENS[token] = found["username"]
    return token


def login(panel, body, _user):
    found = customer(panel, reseller_code=body.get("reseller_code"), username=body.get("username"),
                     password=body.get("password"))
    token = open_login(panel, found, body)
    if token is None:
        raise PanelError(401, "INVALID_CREDENTIALS")
    return {"token": token}


def login_code(panel, body, _user):
    code = body.get("code", "")
    if not re.fullmatch(r"SN-\d{4}#", code):
        raise PanelError(422, "INVALID_CODE_FORMAT")
    found = customer(panel, access_code=code)
    token = open_login(panel, found, body)
    if token is None:
        raise PanelError(401, "LOGIN_CODE_INVALID")
    return {"token": token, "customer": {"username": found["username"]}}


def profile(panel, user, protocol, session_id):
    server = panel["servers"].get(protocol)
    if server is None:
        raise PanelError(503, "VPN_TEMPORARILY_UNAVAILABLE")
    if protocol == "wireguard":
        key = base64.b64encode(secrets.token_bytes(32)).decode()
        return {"type": "wireguard", "has_profile": True, "profile": (
            f"[Interface]\nPrivateKey = {key}\nAddress = 10.8.{session_id // 250}.{session_id % 250 + 2}/32\n"
            f"DNS = {server['dns']}\n\n[Peer]\nPublicKey = {server['public_key']}\n"
            f"AllowedIPs = {server['allowed_ips']}\nEndpoint = {server['endpoint']}\n")}
    return {"type": "openvpn", "has_profile": True, "username": user["vpn_username"], "password": user["vpn_password"],
            "profile": (f"client\ndev tun\nproto {server['proto']}\nremote {server['remote']} {server['port']}\n"
                        "nobind\npersist-key\npersist-tun\nauth-user-pass\nverb 3\n")}


def connect(panel, body, user):
    protocol = body.get("protocol", "wireguard")
    session_id = len(SESSIONS) + 1
    config = profile(panel, user, protocol, session_id)
    SESSIONS[session_id] = {"username": user["username"], "device_uid": body.get("device_uid"),
                            "config_version": user["config_version"], "last_beat": time.time(), "ended": False}
    return {"session_id": session_id, "vpn": {"provider": "shieldnet", "protocol": protocol, "config": config}}


def session_of(body, user):
    session = SESSIONS.get(int(body.get("session_id", 0)))
    if session is None or session["username"] != user["username"]:
        raise PanelError(404, "SESSION_NOT_FOUND")
    return session


def heartbeat(panel, body, user):
    session = session_of(body, user)
    if not user["active"]:
        raise PanelError(403, "ACCOUNT_NOT_ACTIVE", reason="account_not_active", source="panel")
    late = time.time() - session["last_beat"] > panel["heartbeat_timeout_seconds"]
    if session["ended"] or late:
        session["ended"] = True
        raise PanelError(410, "SESSION_ENDED", reason="heartbeat_timeout", source="panel",
                         detail="Sessao terminada no painel", reconnect=False)
    if session["config_version"] != user["config_version"]:
        raise PanelError(409, "RECONNECT_REQUIRED", reason="panel_config_changed", source="panel", reconnect=True)
    session["last_beat"] = time.time()
    return {"ok": True}


def disconnect(panel, body, user):
    session_of(body, user)["ended"] = True
    return {"ok": True}


ROUTES = {"/api/v1/app/login": (login, False), "/api/v1/login-code": (login_code, False),
          "/api/v1/app/connect": (connect, True), "/api/v1/app/heartbeat": (heartbeat, True),
          "/api/v1/app/disconnect": (disconnect, True)}


class Handler(BaseHTTPRequestHandler):
    def reply(self, status, body, kind="application/json"):
        raw = body if isinstance(body, bytes) else json.dumps(body, separators=(",", ":")).encode()
        self.send_response(status)
        self.send_header("Content-Type", kind)
        self.send_header("Content-Length", str(len(raw)))
        self.end_headers()
        self.wfile.write(raw)

    def do_GET(self):
        panel, path = data(), urlparse(self.path).path
        version = panel["version"]
        if path == "/api/v1/app/version":
            host = self.headers.get("Host")
            self.reply(200, {"latest_version": version["latest_version"],
                             "latest_version_code": version["latest_version_code"],
                             "apk_url": f"http://{host}/files/{version['apk_file']}",
                             "force_update": version["force_update"], "notes": version["notes"]})
        elif path == f"/files/{version['apk_file']}" and os.path.isfile(os.path.join(HERE, version["apk_file"])):
            with open(os.path.join(HERE, version["apk_file"]), "rb") as f:
                self.reply(200, f.read(), "application/vnd.android.package-archive")
        else:
            self.reply(404, {"message": "NOT_FOUND"})

    def do_POST(self):
        route = ROUTES.get(urlparse(self.path).path)
        body = json.loads(self.rfile.read(int(self.headers.get("Content-Length", 0))) or b"{}")
        try:
            if route is None:
                raise PanelError(404, "NOT_FOUND")
            handler, needs_token = route
            with LOCK:
                panel, user = data(), None
                if needs_token:
                    token = self.headers.get("Authorization", "").removeprefix("Bearer ")
                    user = customer(panel, username=TOKENS.get(token))
                    if token not in TOKENS or user is None:
                        raise PanelError(401, "UNAUTHORIZED")
                self.reply(200, handler(panel, body, user))
        except PanelError as error:
            self.reply(error.status, error.body)


if __name__ == "__main__":
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 8080
    print(f"panel on http://127.0.0.1:{port}/api/v1", flush=True)
    ThreadingHTTPServer(("127.0.0.1", port), Handler).serve_forever()
