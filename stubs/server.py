#!/usr/bin/env python3
"""Stand-in for the app's backend (DOMAIN in HttpUtil), Python 3 standard library only, all data in memory.

Run: python3 stubs/server.py [port]   (default 8001; the app reaches it through -Dyundong.server=http://127.0.0.1:PORT/)
Replies are {"code": 1, "msg": ..., "data": ...}, or code 0 with a message where a request is refused.
It prints on its console what an SMS gateway would send and what the fire-and-forget calls report.
"""
import json
import random
import secrets
import struct
import sys
import threading
import zlib
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlparse

CATEGORIES = {8: "篮球", 9: "电竞", 10: "搞笑", 11: "美女"}
PAGE_SIZE = 10
VIDEOS = [{"id": len(CATEGORIES) * n + i + 1, "type": t, "title": f"{name}视频{n + 1}"}
          for n in range(25) for i, (t, name) in enumerate(CATEGORIES.items())]
VIDEO_BY_ID = {v["id"]: v for v in VIDEOS}
SETTING = {"videoCoin": 10, "showAdv": True}
ADVS = {1: {"id": 1, "type": 1, "image": "media/cover/1.png", "url": "adv/1"},
        2: {"id": 2, "type": 2, "image": "media/cover/2.png", "url": "adv/2"}}

lock = threading.Lock()
users = {}          # id -> {"id", "nickname", "token", "coin"}
sms_codes = {}      # mobile -> code
by_mobile, by_wx_code = {}, {}
cursors = {}        # (device_id, type) -> offset of the next page
likes, follows = set(), set()
downloads = {}      # video id -> count
reports = []        # what the fire-and-forget calls sent


class Refused(Exception):
    pass


def png(rgb):
    """A small solid PNG, the cover of a video."""
    def chunk(tag, data):
        return struct.pack(">I", len(data)) + tag + data + struct.pack(">I", zlib.crc32(tag + data))
    raw = b"".join(b"\0" + bytes(rgb) * 32 for _ in range(18))
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", 32, 18, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(raw)) + chunk(b"IEND", b""))


def number(q, key):
    try:
        return int(q.get(key, ""))
    except ValueError:
        raise Refused(f"参数{key}错误")


def new_user():
    uid = len(users) + 1
    users[uid] = {"id": uid, "nickname": f"用户{uid}", "token": secrets.token_hex(16), "coin": 0}
    return users[uid]


def public(user):
    return {k: user[k] for k in ("id", "nickname", "token")}


def user_of_token(token, refusal):
    for user in users.values():
        if user["token"] == token:
            return user
    raise Refused(refusal)


def logged_in(q):
    return user_of_token(q.get("login_token"), "请先登录")


def video_of(q):
    video = VIDEO_BY_ID.get(number(q, "video"))
    if video is None:
        raise Refused("视频不存在")
    return video


def video_list(category):
    def handle(q, host):
        items = [v for v in VIDEOS if category is None or v["type"] == category]
        if "page" in q:
            start = (number(q, "page") - 1) * PAGE_SIZE
            page = items[max(start, 0):start + PAGE_SIZE]
        else:  # the next page for this device, round and round
            key = (q.get("device_id", ""), category)
            start = cursors.get(key, 0)
            cursors[key] = start + PAGE_SIZE
            page = [items[(start + i) % len(items)] for i in range(PAGE_SIZE)]
        return [{"id": v["id"], "title": v["title"], "cover": f"{host}media/cover/{v['id']}.png",
                 "url": f"{host}media/video/{v['id']}.mp4"} for v in page]
    return handle


def verify(q, host):
    mobile = q.get("mobile", "")
    if not (mobile.isdigit() and len(mobile) == 11):
        raise Refused("手机号格式错误")
    sms_codes[mobile] = f"{random.randint(0, 999999):06d}"
    print(f"SMS to {mobile}: code {sms_codes[mobile]} (session {q.get('sessionid')})", flush=True)
    return None, "验证码已发送"


def login_by_mobile(q, host):
    mobile = q.get("mobile", "")
    if sms_codes.get(mobile) is None or sms_codes[mobile] != q.get("code"):
        raise Refused("验证码错误")
    del sms_codes[mobile]
    if mobile not in by_mobile:  # bind the mobile to the WeChat user who asks for it, or make a user
        by_mobile[mobile] = users.get(number(q, "wxid")) or new_user()
    return public(by_mobile[mobile]), "登录成功"


def login_by_wx(q, host):
    code = q.get("code", "")
    if not code:
        raise Refused("微信授权失败")
    if code not in by_wx_code:
        by_wx_code[code] = new_user()
    return public(by_wx_code[code]), "登录成功"


def login_by_token(q, host):
    return public(user_of_token(q.get("token"), "登录已失效，请重新登录")), "登录成功"


def get_user(q, host):
    uid = number(q, "uid")
    if uid == 0:
        return public(logged_in(q))
    if uid not in users:
        raise Refused("用户不存在")
    return {"id": uid, "nickname": users[uid]["nickname"], "token": ""}


def like_state(user, video):
    return {"video": video["id"], "liked": (user["id"], video["id"]) in likes,
            "count": sum(1 for _, v in likes if v == video["id"])}


def like(q, host):
    user, video = logged_in(q), video_of(q)
    likes.symmetric_difference_update({(user["id"], video["id"])})
    return like_state(user, video)


def follow_target(q):
    to = number(q, "to")
    if to not in users:
        raise Refused("用户不存在")
    return to


def follow(q, host):
    user, to = logged_in(q), follow_target(q)
    follows.symmetric_difference_update({(user["id"], to)})
    return {"to": to, "followed": (user["id"], to) in follows}


def check_follow(q, host):
    user, to = logged_in(q), follow_target(q)
    return {"to": to, "followed": (user["id"], to) in follows}


def download(q, host):
    video = video_of(q)
    downloads[video["id"]] = downloads.get(video["id"], 0) + 1
    print(f"download: video {video['id']} by device {q.get('device_id')}, {downloads[video['id']]} in all", flush=True)
    return {"video": video["id"], "downloads": downloads[video["id"]]}


def video_coin(q, host):
    user, video = logged_in(q), video_of(q)
    user["coin"] += SETTING["videoCoin"]
    return {"video": video["id"], "coin": user["coin"]}


def adv(q, host):
    if number(q, "type") not in ADVS:
        raise Refused("没有该类型的广告")
    record = ADVS[number(q, "type")]
    return dict(record, image=host + record["image"], url=host + record["url"])


def auth_string(q, host):
    user = logged_in(q)
    return f"apiname=com.alipay.account.auth&app_name=yundong&biz_type=openservice&target_id={user['id']}" \
           f"{secrets.token_hex(4)}&scope=kuaijie&auth_type=AUTHACCOUNT"


def report(name, *keys):
    def handle(q, host):
        reports.append((name, {k: q.get(k) for k in keys}))
        print(f"{name}: " + " ".join(f"{k}={q.get(k)}" for k in keys), flush=True)
    return handle


ROUTES = {
    "/api/video/getvideoforindex": video_list(None),
    **{f"/api/video/getvideofor{n}": video_list(t) for t, n in
       ((8, "lanqiu"), (9, "dianjing"), (10, "gaoxiao"), (11, "meinv"))},
    "/api/user/verify": verify,
    "/api/user/loginbymobile": login_by_mobile,
    "/api/user/loginbywx": login_by_wx,
    "/api/user/loginbytoken": login_by_token,
    "/api/user/getuser": get_user,
    "/api/video/like": like,
    "/api/video/checklike": lambda q, host: like_state(logged_in(q), video_of(q)),
    "/api/user/fllow": follow,
    "/api/user/checkfllow": check_follow,
    "/api/video/download": download,
    "/api/video/videocoin": video_coin,
    "/api/version/getnew": lambda q, host: {"versionCode": 2, "versionName": "1.1", "url": host + "media/app.apk"},
    "/api/system/setting": lambda q, host: SETTING,
    "/api/system/getdomain": lambda q, host: host,
    "/api/adv/index": adv,
    "/api/alipay/getauthstring": auth_string,
    "/api/adv/isshow": report("adv shown", "type", "adv_id", "device_id"),
    "/api/alipay/uploaduserid": report("alipay user", "user_id", "login_token"),
    "/api/system/jpushid": report("push id", "regid", "device_id"),
    "/api/user/saveoperate": report("operate", "operate", "uid", "video", "device_id"),
}


class Handler(BaseHTTPRequestHandler):
    def do_GET(self):
        url = urlparse(self.path)
        q = {k: v[0] for k, v in parse_qs(url.query).items()}
        host = f"http://{self.headers['Host']}/"
        if url.path.startswith("/media/"):
            name = url.path.rsplit("/", 1)[-1]
            seed = sum(name.encode())
            body = png((seed * 37 % 256, seed * 91 % 256, seed * 53 % 256)) if name.endswith(".png") \
                else (name.encode() * 64)[:4096]
            return self.send(200, body, "image/png" if name.endswith(".png") else "video/mp4")
        route = ROUTES.get(url.path)
        if route is None:
            return self.send(404, b"not found", "text/plain")
        try:
            with lock:
                data = route(q, host)
            data, msg = data if isinstance(data, tuple) else (data, "ok")
            reply = {"code": 1, "msg": msg, "data": data}
        except Refused as e:
            reply = {"code": 0, "msg": str(e), "data": None}
        self.send(200, json.dumps(reply, ensure_ascii=False).encode(), "application/json; charset=utf-8")

    def send(self, status, body, kind):
        self.send_response(status)
        self.send_header("Content-Type", kind)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def log_message(self, *args):
        pass


if __name__ == "__main__":
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 8001
    server = ThreadingHTTPServer(("127.0.0.1", port), Handler)
    print(f"serving on http://127.0.0.1:{port}/", flush=True)
    server.serve_forever()
