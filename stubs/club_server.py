#!/usr/bin/env python3
"""Stand-in for the club's website, the server the Android club app talks to.

It serves the JSON API described in shared/server-spec.md (E1..E70 plus the admin
member/family lists, photo uploads and the door test/import calls) from an
in-memory store that is seeded at start (accounts, families, events, blackouts,
requests, lost & found, notices, door data). Nothing is saved to disk.

The outside systems the real website commands are imitated here, and nothing
leaves the machine:
  * the door controller (ProdataKey/PDK): door people, cards and phone keys live
    in the store; "opening" checks the distance to the clubhouse point;
  * WhatsApp and email sending: every message is written to a message log, which
    the admin "Messages" screen lists;
  * the concierge: rule-based answers built from the club's own events and
    blackouts, event titles in **bold**.

Start: python3 stubs/club_server.py --port N   (port 0 picks a free port)
It prints one line, "listening on <port>", and serves on 127.0.0.1 only.
Python 3 standard library only.
"""
import argparse
import datetime as dt
import hashlib
import json
import math
import re
import secrets
import sys
import threading
import time
import traceback
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, unquote, urlsplit

LOCK = threading.Lock()

def now():
    return int(time.time())

# ---------------------------------------------------------------- errors

class ApiError(Exception):
    def __init__(self, status, code, message=None):
        super().__init__(code)
        self.status, self.code, self.message = status, code, message or code.replace("_", " ").capitalize() + "."

def fail(status, code, message=None):
    raise ApiError(status, code, message)

def not_found(what="That"):
    fail(404, "not_found", f"{what} was not found.")

def forbidden(msg="You don't have access to that."):
    fail(403, "forbidden", msg)

# ---------------------------------------------------------------- request fields

def snake(k):
    return re.sub(r"([a-z0-9])([A-Z])", r"\1_\2", k).lower()

def camel(k):
    return re.sub(r"_([a-z])", lambda m: m.group(1).upper(), k)

def has(body, *names):
    return any(k in body for n in names for k in (n, snake(n), camel(n)))

def arg(body, *names, default=None):
    for n in names:
        for k in (n, snake(n), camel(n)):
            if k in body:
                return body[k]
    return default

def text(body, *names):
    v = arg(body, *names)
    return "" if v is None else str(v).strip()

def to_int(v):
    if v is None or v == "":
        return None
    if isinstance(v, bool):
        return int(v)
    if isinstance(v, (int, float)):
        return int(v)
    try:
        return int(float(str(v).strip()))
    except ValueError:
        return None

def to_bool(v):
    if isinstance(v, str):
        return v.strip().lower() in ("true", "1", "yes", "on")
    return bool(v)

def to_secs(v):
    n = to_int(v)
    return n // 1000 if n is not None and abs(n) > 100_000_000_000 else n

# ---------------------------------------------------------------- small helpers

EMAIL_RE = re.compile(r"^[^@\s]+@[^@\s]+\.[^@\s]+$")
E164_RE = re.compile(r"^\+[1-9]\d{7,14}$")

def real_email(e):
    return bool(e) and "@" in e and not e.lower().endswith(".invalid")

def hash_pw(pw, salt=None):
    salt = salt or secrets.token_hex(8)
    return salt + "$" + hashlib.pbkdf2_hmac("sha256", pw.encode(), salt.encode(), 20000).hex()

def check_pw(pw, stored):
    salt = stored.split("$", 1)[0]
    return secrets.compare_digest(hash_pw(pw, salt), stored)

def local_date(ts):
    return dt.date.fromtimestamp(ts)

def day_start(d):
    return int(dt.datetime.combine(d, dt.time()).timestamp())

def at(days, hour=0, minute=0):
    """Epoch seconds of local time `hour:minute`, `days` from today."""
    d = dt.date.today() + dt.timedelta(days=days)
    return int(dt.datetime.combine(d, dt.time(hour, minute)).timestamp())

def fmt_day(d):
    return f"{d:%a} {d.day} {d:%b %Y}"

def fmt_when(ts):
    t = dt.datetime.fromtimestamp(ts)
    return f"{fmt_day(t.date())}, {t:%H:%M}"

def haversine_m(lat1, lon1, lat2, lon2):
    r = 6371000.0
    p1, p2 = math.radians(lat1), math.radians(lat2)
    dp, dl = p2 - p1, math.radians(lon2 - lon1)
    a = math.sin(dp / 2) ** 2 + math.cos(p1) * math.cos(p2) * math.sin(dl / 2) ** 2
    return 2 * r * math.asin(math.sqrt(a))

def first_last(name):
    parts = (name or "").split()
    return (parts[0] if parts else ""), (" ".join(parts[1:]) if len(parts) > 1 else "")

# ---------------------------------------------------------------- tiny JPEG encoder

def solid_jpeg(rgb, size=32):
    """A baseline JFIF JPEG of one solid colour (DC coefficients only)."""
    r, g, b = rgb
    ycc = (0.299 * r + 0.587 * g + 0.114 * b,
           128 - 0.168736 * r - 0.331264 * g + 0.5 * b,
           128 + 0.5 * r - 0.418688 * g - 0.081312 * b)
    dcs = [max(-128, min(127, round(v - 128))) for v in ycc]  # quantised by 8
    dc_bits = [0, 1, 5, 1, 1, 1, 1, 1, 1, 0, 0, 0, 0, 0, 0, 0]
    dc_vals = list(range(12))
    ac_bits, ac_vals = [1] + [0] * 15, [0]                       # only EOB

    def codes(bits, vals):
        out, code, k = {}, 0, 0
        for length in range(1, 17):
            for _ in range(bits[length - 1]):
                out[vals[k]] = (code, length)
                code, k = code + 1, k + 1
            code <<= 1
        return out
    dc_codes, eob = codes(dc_bits, dc_vals), codes(ac_bits, ac_vals)[0]
    bits = []

    def put(value, n):
        bits.extend((value >> (n - 1 - i)) & 1 for i in range(n))
    prev = [0, 0, 0]
    blocks = (size // 8) ** 2
    for _ in range(blocks):
        for c in range(3):
            diff, prev[c] = dcs[c] - prev[c], dcs[c]
            cat = abs(diff).bit_length()
            put(*dc_codes[cat])
            if cat:
                put(diff if diff > 0 else diff + (1 << cat) - 1, cat)
            put(*eob)
    bits.extend([1] * (-len(bits) % 8))
    data = bytearray()
    for i in range(0, len(bits), 8):
        byte = int("".join(map(str, bits[i:i + 8])), 2)
        data.append(byte)
        if byte == 0xFF:
            data.append(0)
    seg = lambda marker, payload: bytes([0xFF, marker]) + (len(payload) + 2).to_bytes(2, "big") + payload
    out = b"\xff\xd8"
    out += seg(0xE0, b"JFIF\x00\x01\x01\x00\x00\x01\x00\x01\x00\x00")
    out += seg(0xDB, b"\x00" + bytes([8] * 64))
    out += seg(0xC0, b"\x08" + size.to_bytes(2, "big") * 2 + b"\x03\x01\x11\x00\x02\x11\x00\x03\x11\x00")
    out += seg(0xC4, b"\x00" + bytes(dc_bits) + bytes(dc_vals) + b"\x10" + bytes(ac_bits) + bytes(ac_vals))
    out += seg(0xDA, b"\x03\x01\x00\x02\x00\x03\x00\x00\x3f\x00")
    return out + bytes(data) + b"\xff\xd9"

# ---------------------------------------------------------------- the store

DB = {}
SEQ = {}

def next_id(kind):
    SEQ[kind] = SEQ.get(kind, 0) + 1
    return SEQ[kind]

def member(mid, required=True):
    m = DB["members"].get(to_int(mid)) if mid is not None else None
    if m is None and required:
        not_found("That member")
    return m

def name_of(mid):
    m = DB["members"].get(mid) if mid is not None else None
    return m["displayName"] if m else None

def family_of(m):
    return DB["families"].get(m["familyId"]) if m and m.get("familyId") else None

def family_adults(f):
    return [DB["members"][i] for i in (f["primaryMemberId"], f["spouseMemberId"]) if i in DB["members"]]

def active_members():
    return [m for m in DB["members"].values() if m["active"]]

def new_member(name, email, password, role="member", phone=None, e164=None, **extra):
    mid = next_id("member")
    m = dict(id=mid, displayName=name, email=email, phone=phone, phoneE164=e164, address=None,
             passwordHash=hash_pw(password), role=role, active=True, hideContact=False,
             notifyDigest=False, notifyEblast=True, notifyNoticesText=False, newsletterEmail=True,
             whatsappOptOut=False, memberSince=dt.date.today().year, membershipNote=None,
             lastLogin=None, photoKey=None, familyId=None, balance=0, createdAt=now())
    m.update(extra)
    DB["members"][mid] = m
    return m

def new_family(primary, family_name, since=None, **extra):
    fid = next_id("family")
    f = dict(id=fid, familyName=family_name, displayName=None, memberSinceYear=since or dt.date.today().year,
             active=True, hidden=False, children=[], notes="", familyPhotoKey=None,
             primaryMemberId=primary["id"], spouseMemberId=None)
    f.update(extra)
    DB["families"][fid] = f
    primary["familyId"] = fid
    return f

# ---------------------------------------------------------------- outbound messages

def log_message(channel, kind, body, m=None, to_e164=None, to_email=None, status="sent",
                code=None, error=None, created=None, subject=None):
    msg = dict(id=next_id("message"), memberId=m["id"] if m else None, channel=channel, toE164=to_e164,
               toEmail=to_email, kind=kind, subject=subject, body=body, status=status, errorCode=code,
               errorMessage=error, createdAt=created or now())
    DB["messages"].append(msg)
    return msg

def wa_send(m, kind, body, to=None):
    to = to or (m["phoneE164"] if m else None)
    if to and E164_RE.match(to):
        return log_message("whatsapp", kind, body, m, to_e164=to)
    return log_message("whatsapp", kind, body, m, to_e164=to, status="failed", code="invalid_number",
                       error="Not a WhatsApp number in international form.")

def email_send(m, kind, subject, body, to=None):
    to = to or (m["email"] if m else None)
    if real_email(to):
        return log_message("email", kind, body, m, to_email=to, subject=subject)
    return log_message("email", kind, body, m, to_email=to, status="failed", code="invalid_address",
                       error="No real email address.", subject=subject)

def board_email(kind, subject, body):
    for a in active_members():
        if a["role"] == "admin" and real_email(a["email"]):
            email_send(a, kind, subject, body)

def forward(to_m, sender, kind, subject, message):
    """Forward a member's message to another member (email first, else WhatsApp), with a daily cap."""
    if not to_m or not (real_email(to_m["email"]) or to_m["phoneE164"]):
        fail(422, "host_unreachable", "The club has no way to reach that member.")
    since = day_start(dt.date.today())
    if sum(1 for x in DB["contacts"] if x[0] == sender["id"] and x[1] >= since) >= DB["config"]["messagesPerDay"]:
        fail(429, "too_many_messages", "You've sent several messages today. Try again tomorrow.")
    DB["contacts"].append((sender["id"], now(), kind))
    body = f"{message}\n\n— {sender['displayName']}, sent through the club" + (
        f" (reply to {sender['email']})" if real_email(sender["email"]) else "")
    return email_send(to_m, kind, subject, body) if real_email(to_m["email"]) else wa_send(to_m, kind, body)

# ---------------------------------------------------------------- validation of member fields

def check_email(email, exclude=None):
    if not EMAIL_RE.match(email):
        fail(400, "invalid_email", "That email address doesn't look right.")
    for m in DB["members"].values():
        if m["id"] != exclude and (m["email"] or "").lower() == email.lower():
            fail(409, "email_taken", "Another member already uses that email.")
    return email

def check_phone(phone, exclude=None):
    digits = re.sub(r"\D", "", phone)
    if len(digits) == 11 and digits.startswith("1"):
        digits = digits[1:]
    if len(digits) != 10:
        fail(400, "invalid_phone", "Enter a full phone number, e.g. (305) 555-1234.")
    for m in DB["members"].values():
        other = re.sub(r"\D", "", m["phone"] or "")[-10:]
        if m["id"] != exclude and other == digits:
            fail(409, "phone_taken", "Another member already uses that phone number.")
    return f"({digits[:3]}) {digits[3:6]}-{digits[6:]}"

def check_e164(v, exclude=None):
    v = re.sub(r"[\s()-]", "", v)
    if not E164_RE.match(v):
        fail(400, "invalid_phone_e164", "Use the full international form, e.g. +13055551234.")
    for m in DB["members"].values():
        if m["id"] != exclude and m["phoneE164"] == v:
            fail(409, "phone_taken", "Another member already uses that phone number.")
    return v

def check_cap():
    if len(active_members()) >= DB["config"]["memberCap"]:
        fail(409, "member_cap_reached", "The club is at its member limit.")

def create_member_from(body, role_default="member"):
    name, email, pw = text(body, "displayName", "name"), text(body, "email"), str(arg(body, "password") or "")
    if not name or not email or not pw:
        fail(400, "missing_fields", "Name, email and password are required.")
    if len(pw) < 10:
        fail(400, "password_too_short", "Passwords need at least 10 characters.")
    check_email(email)
    phone = check_phone(text(body, "phone")) if text(body, "phone") else None
    e164 = check_e164(text(body, "phoneE164")) if text(body, "phoneE164") else None
    check_cap()
    role = text(body, "role") if text(body, "role") in ("admin", "member") else role_default
    return new_member(name, email, pw, role, phone, e164, hideContact=to_bool(arg(body, "hideContact")),
                      notifyDigest=to_bool(arg(body, "notifyDigest")))

# ---------------------------------------------------------------- JSON shapes

def member_brief(m):
    return dict(id=m["id"], role=m["role"], displayName=m["displayName"], firstName=first_last(m["displayName"])[0],
                email=m["email"], isAdmin=m["role"] == "admin", familyId=m["familyId"], photoKey=m["photoKey"])

def profile_json(m):
    f = family_of(m)
    note = f"Part of the {f['familyName']} family." if f else "Not linked to a family yet."
    return dict(id=m["id"], firstName=first_last(m["displayName"])[0], displayName=m["displayName"],
                email=m["email"], phone=m["phone"], phoneE164=m["phoneE164"], address=m["address"],
                balance=m["balance"], status="active" if m["active"] else "inactive",
                memberSince=m["memberSince"], membershipNote=m["membershipNote"] or note,
                isAdmin=m["role"] == "admin", role=m["role"], canManagePayment=False, canManageBilling=False,
                hasMembership=m["active"], canTextNotices=bool(m["phoneE164"]), notifyEblast=m["notifyEblast"],
                notifyNoticesText=m["notifyNoticesText"], newsletterEmail=m["newsletterEmail"],
                hideContact=m["hideContact"], notifyDigest=m["notifyDigest"], photoKey=m["photoKey"],
                avatarKey=m["photoKey"], familyId=m["familyId"])

def admin_member_json(m):
    f = family_of(m)
    return dict(id=m["id"], displayName=m["displayName"], firstName=first_last(m["displayName"])[0],
                email=m["email"], phone=m["phone"], phoneE164=m["phoneE164"], role=m["role"],
                active=m["active"], hideContact=m["hideContact"], notifyDigest=m["notifyDigest"],
                lastLogin=m["lastLogin"], familyId=m["familyId"], familyName=f["familyName"] if f else None,
                photoKey=m["photoKey"], avatarKey=m["photoKey"], memberSince=m["memberSince"])

def adult_json(m, f, caller):
    show = not m["hideContact"] or caller["id"] == m["id"] or caller["role"] == "admin"
    return dict(id=m["id"], displayName=m["displayName"], firstName=first_last(m["displayName"])[0],
                email=m["email"] if show else None, phone=m["phone"] if show else None,
                phoneE164=m["phoneE164"] if show else None, photoKey=m["photoKey"], avatarKey=m["photoKey"],
                hideContact=m["hideContact"], role=m["role"], active=m["active"],
                isPrimary=m["id"] == f["primaryMemberId"])

def family_json(f, caller, admin=False):
    adults = [a for a in family_adults(f) if admin or a["active"]]
    out = dict(id=f["id"], displayName=f["displayName"] or None, familyName=f["familyName"],
               familyPhotoKey=f["familyPhotoKey"], memberSinceYear=f["memberSinceYear"],
               children=list(f["children"]), adults=[adult_json(a, f, caller) for a in adults],
               active=f["active"], hidden=f["hidden"], primaryMemberId=f["primaryMemberId"],
               spouseMemberId=f["spouseMemberId"])
    if admin:
        out["notes"] = f["notes"]
        sp = DB["members"].get(f["spouseMemberId"])
        out["spouse"] = adult_json(sp, f, caller) if sp else None
    return out

def event_invitees(e):
    return [m for m in DB["members"].values() if m["id"] in e["inviteeMemberIds"]]

def going_count(e, guests_only=False):
    return sum(1 for (eid, mid), s in DB["rsvps"].items()
               if eid == e["id"] and s == "going" and not (guests_only and mid == e["createdBy"]))

def event_json(e, me):
    return dict(id=e["id"], title=e["title"], description=e["description"], startsAt=e["startsAt"],
                endsAt=e["endsAt"], allDay=e["allDay"], createdBy=e["createdBy"], creatorName=name_of(e["createdBy"]),
                hostedByClub=e["hostedByClub"], myRsvp=DB["rsvps"].get((e["id"], me["id"])),
                goingCount=going_count(e), inviteeCount=len(e["inviteeMemberIds"]), maxGuests=e["maxGuests"],
                addToCalendar=e["addToCalendar"], joining=e["joining"],
                maidService=e["maidService"], estimatedAdults=e["estimatedAdults"],
                estimatedChildren=e["estimatedChildren"], cancelled=e["cancelled"])

def request_json(r, admin=False):
    m = DB["members"].get(r["memberId"])
    out = dict(id=r["id"], title=r["title"], subject=r["title"], body=r["body"], details=r["body"],
               description=r["body"], category=r["category"], priority=r["priority"], status=r["status"],
               createdAt=r["createdAt"], memberId=r["memberId"], memberName=m["displayName"] if m else None,
               memberPhone=(m["phone"] or m["phoneE164"]) if m else None, resolvedByName=name_of(r["resolvedBy"]),
               resolvedAt=r["resolvedAt"])
    if admin:
        out["adminNotes"] = r["adminNotes"]
    return out

def lf_json(i, me):
    return dict(id=i["id"], kind=i["kind"], title=i["title"], location=i["location"], whenText=i["whenText"],
                details=i["details"], description=i["details"], status=i["status"],
                postedByName=name_of(i["memberId"]), createdAt=i["createdAt"], photoKey=i["photoKey"],
                mine=i["memberId"] == me["id"], canManage=i["memberId"] == me["id"] or me["role"] == "admin")

def key_json(k, me=None):
    out = dict(id=k["id"], status=k["status"], holderName=k["holderName"], holderEmail=k["holderEmail"],
               memberId=k["memberId"], familyId=k["familyId"], number=k["number"], **{"from": k["from"]},
               lastSentAt=k["lastSentAt"], createdAt=k["createdAt"])
    if me is not None:
        out["isSelf"] = k["memberId"] == me["id"]
        out["canRevoke"] = k["status"] != "revoked"
    return out

def advance_notices():
    """Notices go out one recipient a minute; send whatever is due by now."""
    for n in DB["notices"].values():
        if n["status"] != "sending":
            continue
        due = min(n["total"], (now() - n["createdAt"]) // 60)
        while n["sentCount"] + n["failedCount"] < due:
            m = DB["members"].get(n["recipients"][n["sentCount"] + n["failedCount"]])
            msg = email_send(m, "notice", n["title"], n["body"]) if m else None
            n["sentCount" if msg and msg["status"] == "sent" else "failedCount"] += 1
        if n["sentCount"] + n["failedCount"] >= n["total"]:
            n["status"] = "sent"

def notice_json(n):
    return dict(id=n["id"], title=n["title"], subject=n["title"], message=n["body"], body=n["body"],
                status=n["status"], totalRecipients=n["total"], sentCount=n["sentCount"],
                failedCount=n["failedCount"], createdAt=n["createdAt"], createdByName=name_of(n["createdBy"]))

def message_json(x):
    return dict(id=x["id"], memberId=x["memberId"], memberName=name_of(x["memberId"]), channel=x["channel"],
                toE164=x["toE164"], toEmail=x["toEmail"], kind=x["kind"], subject=x["subject"], body=x["body"],
                status=x["status"], errorCode=x["errorCode"], errorMessage=x["errorMessage"], createdAt=x["createdAt"])

def card_json(c):
    return dict(id=c["id"], personId=c["personId"], credentialNumber=str(c["credentialNumber"]),
                facilityCode=c["facilityCode"], description=c["description"])

def person_json(p):
    linked = DB["members"].get(p["linkedMemberId"])
    linked_ids = {q["linkedMemberId"] for q in DB["door_people"].values()}
    suggest = None
    if not linked:
        for m in active_members():
            if m["id"] in linked_ids:
                continue
            if (p["email"] and (m["email"] or "").lower() == p["email"].lower()) or \
                    m["displayName"].lower() == (p["name"] or "").lower():
                suggest = dict(id=m["id"], name=m["displayName"])
                break
    cards = [card_json(c) for c in DB["door_cards"].values() if c["personId"] == p["id"]]
    emails = {e.lower() for e in (p["email"], linked["email"] if linked else None) if e}
    keys = [k for k in DB["door_keys"].values() if k["status"] != "revoked" and (
        (k["holderEmail"] or "").lower() in emails or (linked and k["memberId"] == linked["id"]))]
    return dict(id=p["id"], pdkPersonId=p["id"], name=p["name"], email=p["email"], enabled=p["enabled"],
                cards=len(cards), phoneKeys=len(keys), cardList=cards,
                linkedMember=dict(id=linked["id"], name=linked["displayName"]) if linked else None, suggest=suggest)

def member_picker():
    return [dict(id=m["id"], name=m["displayName"], hasEmail=real_email(m["email"]))
            for m in sorted(active_members(), key=lambda m: m["displayName"].lower())]

# ---------------------------------------------------------------- blackouts and concierge

def blackout_on(d):
    for b in sorted(DB["blackouts"].values(), key=lambda b: b["date"]):
        bd = dt.date.fromisoformat(b["date"])
        if bd == d or (b["repeatsYearly"] and (bd.month, bd.day) == (d.month, d.day)):
            return b
    return None

def blackout_between(start, end):
    d, last = local_date(start), local_date(max(start, end))
    for _ in range(400):
        b = blackout_on(d)
        if b:
            return d, b
        if d >= last:
            break
        d += dt.timedelta(days=1)
    return None

def events_on(d):
    return sorted((e for e in DB["events"].values() if not e["cancelled"]
                   and local_date(e["startsAt"]) <= d <= local_date(max(e["startsAt"], e["endsAt"]))),
                  key=lambda e: e["startsAt"])

MONTHS = ["jan", "feb", "mar", "apr", "may", "jun", "jul", "aug", "sep", "oct", "nov", "dec"]
WEEKDAYS = ["monday", "tuesday", "wednesday", "thursday", "friday", "saturday", "sunday"]

def date_in(t, today):
    t = t.lower()
    try:
        m = re.search(r"\b(\d{4})-(\d{1,2})-(\d{1,2})\b", t)
        if m:
            return dt.date(*map(int, m.groups()))
        mon = r"(jan|feb|mar|apr|may|jun|jul|aug|sep|oct|nov|dec)[a-z]*\.?"
        m = re.search(r"\b" + mon + r"\s+(\d{1,2})(?:st|nd|rd|th)?\b", t)
        md = (MONTHS.index(m.group(1)) + 1, int(m.group(2))) if m else None
        if not md:
            m = re.search(r"\b(\d{1,2})(?:st|nd|rd|th)?\s+(?:of\s+)?" + mon, t)
            md = (MONTHS.index(m.group(2)) + 1, int(m.group(1))) if m else None
        if md:
            d = dt.date(today.year, *md)
            return d if d >= today else dt.date(today.year + 1, *md)
    except ValueError:
        return None
    if re.search(r"\b(today|tonight)\b", t):
        return today
    if "tomorrow" in t:
        return today + dt.timedelta(days=1)
    for i, w in enumerate(WEEKDAYS):
        if re.search(r"\b" + w[:3] + r"(" + w[3:] + r")?\b", t):
            return today + dt.timedelta(days=(i - today.weekday()) % 7)
    return None

def host_label(e):
    return "the club" if e["hostedByClub"] else (name_of(e["createdBy"]) or "a member")

def concierge_answer(q):
    today = dt.date.today()
    d = date_in(q, today)
    booking = re.search(r"\b(book|booking|reserve|reservation)", q.lower())
    lines = []
    if booking:
        lines.append("To book the club, add a new event in the Calendar tab: pick the date and times, "
                     "invite members or families, and the board sees it straight away.")
    if d:
        b = blackout_on(d)
        evs = events_on(d)
        lines.append(f"On {fmt_day(d)}: " + ("; ".join(
            f"**{e['title']}** ({'all day' if e['allDay'] else dt.datetime.fromtimestamp(e['startsAt']).strftime('%H:%M')}, "
            f"hosted by {host_label(e)})" for e in evs) + "." if evs else "no events are on the calendar."))
        lines.append(f"Closed: {b['title']}. The club can't be booked that day." if b
                     else "The club is open that day" + (", so you can book it." if booking else "."))
    elif booking:
        lines.append("Tell me the date (for example 'tomorrow' or 'Dec 24') and I'll check it against the closures.")
    else:
        upcoming = sorted((e for e in DB["events"].values() if not e["cancelled"] and e["startsAt"] >= now()),
                          key=lambda e: e["startsAt"])[:3]
        if upcoming:
            lines.append("Coming up: " + "; ".join(
                f"**{e['title']}** on {fmt_when(e['startsAt'])}, hosted by {host_label(e)}" for e in upcoming) + ".")
        else:
            lines.append("There are no upcoming events on the calendar yet.")
    return " ".join(lines)

# ---------------------------------------------------------------- E1-E8 session and profile

def login(c):
    email, pw = text(c.body, "email"), str(arg(c.body, "password") or "")
    if not email or not pw:
        fail(400, "missing_credentials", "Enter your email and password.")
    m = next((x for x in DB["members"].values() if (x["email"] or "").lower() == email.lower()), None)
    if not m or not check_pw(pw, m["passwordHash"]):
        fail(400, "invalid_credentials", "That email and password don't match.")
    if not m["active"]:
        forbidden("This membership is not active.")
    token = secrets.token_hex(24)
    DB["sessions"][token] = dict(memberId=m["id"], createdAt=now())
    m["lastLogin"] = now()
    return dict(ok=True, token=token, member=member_brief(m))

def me(c):
    return dict(authenticated=True, member=member_brief(c.me))

def logout(c):
    DB["sessions"].pop(c.token, None)
    return dict(ok=True)

def get_profile(c):
    return profile_json(c.me)

def contact_changes(m, b, blank_email_ok):
    """Validated changes to name, email and phones; nothing is stored until all fields pass."""
    ch = {}
    if has(b, "displayName"):
        ch["displayName"] = text(b, "displayName")
        if not ch["displayName"]:
            fail(400, "missing_fields", "Enter a name.")
    e = text(b, "email")
    if has(b, "email") and not e and not blank_email_ok:
        fail(400, "missing_fields", "Enter an email.")
    if e and e.lower() != (m["email"] or "").lower():
        ch["email"] = check_email(e, m["id"])
    if has(b, "phone"):
        ch["phone"] = check_phone(text(b, "phone"), m["id"]) if text(b, "phone") else None
    if has(b, "phoneE164"):
        ch["phoneE164"] = check_e164(text(b, "phoneE164"), m["id"]) if text(b, "phoneE164") else None
    return ch

def update_profile(c):
    m, b = c.me, c.body
    ch = contact_changes(m, b, True)  # a blank or null email means "unchanged"
    if has(b, "address"):
        ch["address"] = text(b, "address") or None
    for k in ("hideContact", "notifyDigest", "notifyEblast", "notifyNoticesText", "newsletterEmail"):
        if has(b, k):
            ch[k] = to_bool(arg(b, k))
    m.update(ch)
    return profile_json(m)

def delete_request(c):
    DB["deletion_requests"].append(dict(memberId=c.me["id"], at=now()))
    board_email("deletion_request", "Account deletion request",
                f"{c.me['displayName']} (member #{c.me['id']}) asked the board to delete their account.")
    return dict(ok=True, message="Request sent to the board.")

def send_wa_to(m, kind, body):
    if not m["phoneE164"]:
        fail(422, "no_phone", "No WhatsApp number on file.")
    if not E164_RE.match(m["phoneE164"]):
        fail(422, "invalid_phone_e164", "The WhatsApp number is not in international form.")
    msg = wa_send(m, kind, body)
    if msg["status"] == "failed":
        fail(422, "send_failed", "That didn't go through.")
    return dict(ok=True, status=msg["status"], to=msg["toE164"], messageId=msg["id"])

def whatsapp_hello(c):
    return send_wa_to(c.me, "hello", f"Hello {first_last(c.me['displayName'])[0]}! You'll get club messages here.")

# ---------------------------------------------------------------- E9-E14 door keys and door opening

def household_keys(m):
    if m["familyId"]:
        return [k for k in DB["door_keys"].values() if k["familyId"] == m["familyId"]]
    return [k for k in DB["door_keys"].values()
            if k["familyId"] is None and m["id"] in (k["memberId"], k["issuedBy"])]

def live_key_for(email=None, member_id=None):
    return next((k for k in DB["door_keys"].values() if k["status"] != "revoked" and (
        (email and (k["holderEmail"] or "").lower() == email.lower()) or
        (member_id and k["memberId"] == member_id))), None)

def send_key_invite(k):
    k["lastSentAt"] = now()
    holder = DB["members"].get(k["memberId"])
    msg = email_send(holder, "door_key", "Your clubhouse phone key",
                     f"Hi {first_last(k['holderName'])[0]}, ProdataKey has a phone key for you. Install the "
                     f"ProdataKey app and accept this invitation to open the clubhouse door.", to=k["holderEmail"])
    k["status"] = "invited" if msg["status"] == "sent" else "failed"
    return k["status"] == "invited"

def issue_key(owner, issuer, holder_member, name, email, number=None, frm=None):
    """Create a phone key in owner's household and send the invitation. Raises after storing on failure."""
    if not EMAIL_RE.match(email or ""):
        fail(400, "invalid_email", "That email address doesn't look right.")
    if live_key_for(email=email, member_id=holder_member["id"] if holder_member else None):
        fail(409, "already_invited", "That person already has a key or an invitation.")
    if sum(1 for k in household_keys(owner) if k["status"] != "revoked") >= DB["config"]["maxKeysPerHousehold"]:
        fail(409, "too_many_keys", "The household already has the maximum number of phone keys.")
    if not holder_member:
        holder_member = next((m for m in DB["members"].values() if (m["email"] or "").lower() == email.lower()), None)
    k = dict(id=next_id("key"), familyId=owner["familyId"], issuedBy=issuer["id"],
             memberId=holder_member["id"] if holder_member else None, holderName=name, holderEmail=email,
             status="pending", number=number or None, **{"from": frm or None}, lastSentAt=None, createdAt=now())
    DB["door_keys"][k["id"]] = k
    if not send_key_invite(k):
        fail(422, "issue_failed", "The door system couldn't send that key.")
    return k

def door_keys(c):
    m, cfg = c.me, DB["config"]
    keys = [k for k in household_keys(m) if k["status"] != "revoked"]
    f = family_of(m)
    partner = None
    if f:
        other = next((a for a in family_adults(f) if a["id"] != m["id"] and a["active"]), None)
        if other:
            first, last = first_last(other["displayName"])
            partner = dict(firstName=first, lastName=last, id=other["id"])
    return dict(enabled=cfg["phoneKeysEnabled"], keys=[key_json(k, m) for k in keys],
                hasSelfKey=any(k["memberId"] == m["id"] for k in keys) or bool(live_key_for(member_id=m["id"])),
                myEmail=m["email"] if real_email(m["email"]) else None,
                canAdd=len(keys) < cfg["maxKeysPerHousehold"], suggestPartner=partner)

def create_door_key(c):
    m, b = c.me, c.body
    if not DB["config"]["phoneKeysEnabled"]:
        fail(409, "not_enabled", "Phone keys aren't switched on yet.")
    first, last, email = text(b, "firstName"), text(b, "lastName"), text(b, "email")
    if not (first or last or email):
        if not real_email(m["email"]):
            fail(400, "need_email", "Add your email under Contact details first.")
        if live_key_for(email=m["email"], member_id=m["id"]):
            fail(409, "already_have_key", "You already have a phone key.")
        k = issue_key(m, m, m, m["displayName"], m["email"])
    else:
        if not first or not email:
            fail(400, "need_name_and_email", "Enter at least a first name and their email.")
        if email.lower() == (m["email"] or "").lower():
            fail(400, "same_as_mine", "That's your own email.")
        k = issue_key(m, m, None, f"{first} {last}".strip(), email)
    return dict(ok=True, key=key_json(k, m))

def household_key(c):
    k = DB["door_keys"].get(to_int(c.args[0]))
    if not k:
        not_found("That key")
    if k not in household_keys(c.me):
        forbidden("That key belongs to another household.")
    return k

def door_key_action(c):
    k, action = household_key(c), text(c.body, "action")
    if action == "resend":
        if k["status"] != "invited":
            fail(409, "not_invited", "Only a pending invitation can be re-sent.")
        wait = DB["config"]["resendCooldownMin"] * 60
        if k["lastSentAt"] and now() - k["lastSentAt"] < wait:
            fail(429, "too_soon", "The invitation was just sent. Give it a few minutes.")
    elif action == "retry":
        if k["status"] != "failed":
            fail(409, "not_failed", "Only a key that couldn't be sent can be retried.")
        holder = DB["members"].get(k["memberId"])
        if holder and real_email(holder["email"]):
            k["holderEmail"] = holder["email"]
    else:
        fail(400, "missing_fields", "Unknown action.")
    if not send_key_invite(k):
        fail(422, "issue_failed", "The door system couldn't send that key.")
    return dict(ok=True, key=key_json(k, c.me))

def delete_door_key(c):
    k = household_key(c)
    if k["status"] == "revoked":
        forbidden("That key is already turned off.")
    k["status"] = "revoked"
    return dict(ok=True, key=key_json(k, c.me))

def door_open_status(c):
    cfg = DB["config"]
    return dict(allowed=c.me["active"], configured=cfg["lat"] is not None and cfg["lon"] is not None,
                radiusM=cfg["radiusM"], door=cfg["doorName"])

def door_event(kind, name, mid=None, **extra):
    DB["door_events"].append(dict(type=kind, at=now(), name=name, memberId=mid, **extra))

def door_open(c):
    cfg, b = DB["config"], c.body
    lat, lon = arg(b, "lat", "latitude"), arg(b, "lon", "lng", "longitude")
    if lat is None or lon is None or lat == "" or lon == "":
        fail(400, "missing_fields", "Your location is needed to open the door.")
    if cfg["lat"] is None:
        fail(409, "not_configured", "The door system isn't connected for this club yet.")
    if not c.me["active"]:
        forbidden()
    try:
        dist = haversine_m(float(lat), float(lon), cfg["lat"], cfg["lon"])
    except (TypeError, ValueError):
        fail(400, "missing_fields", "Your location is needed to open the door.")
    if dist > cfg["radiusM"]:
        door_event("door.request.denied", c.me["displayName"], c.me["id"], distanceM=round(dist))
        fail(403, "too_far", f"You're about {round(dist)} m from the clubhouse; the door opens within {cfg['radiusM']} m.")
    if now() - DB["last_open"] < cfg["openCooldownSec"]:
        fail(429, "door_just_opened", "The door was just opened. Try again in a few seconds.")
    DB["last_open"] = now()
    door_event("door.request.allowed", c.me["displayName"], c.me["id"], distanceM=round(dist))
    return dict(ok=True, door=cfg["doorName"], distanceM=round(dist))

# ---------------------------------------------------------------- E15-E23 events, members, groups

def the_event(c):
    e = DB["events"].get(to_int(c.args[0]))
    if not e:
        not_found("That event")
    return e

def list_events(c):
    lo = to_secs(c.q.get("from")) or now() - 86400
    hi = to_secs(c.q.get("to")) or now() + 365 * 86400
    evs = sorted((e for e in DB["events"].values() if not e["cancelled"] and lo <= e["startsAt"] <= hi),
                 key=lambda e: e["startsAt"])
    return dict(events=[event_json(e, c.me) for e in evs])

def get_event(c):
    e = the_event(c)
    ej = event_json(e, c.me)
    inv = [dict(memberId=m["id"], name=m["displayName"], rsvp=DB["rsvps"].get((e["id"], m["id"])))
           for m in sorted(event_invitees(e), key=lambda m: m["displayName"].lower())]
    return dict(event=ej, myRsvp=ej["myRsvp"], invitees=inv)

def create_event(c):
    b, m = c.body, c.me
    title = text(b, "title")
    if not title:
        fail(400, "missing_title", "Say what it is.")
    starts, ends, all_day = to_secs(arg(b, "startsAt")), to_secs(arg(b, "endsAt")), to_bool(arg(b, "allDay"))
    if starts is None:
        fail(400, "bad_date", "Pick a valid date.")
    if ends is None:
        ends = starts + (86399 if all_day else 3600)
    if ends < starts:
        fail(400, "bad_date", "The event ends before it starts.")
    club = to_bool(arg(b, "hostedByClub"))
    if club and m["role"] != "admin":
        forbidden("Only the board can host events as the club.")
    hit = blackout_between(starts, ends)
    if hit:
        fail(409, "blackout", f"The club is closed on {fmt_day(hit[0])} ({hit[1]['title']}).")
    as_list = lambda v: v if isinstance(v, list) else []
    ids = {to_int(x) for x in as_list(arg(b, "invitees", "inviteeIds"))}
    for fid in as_list(arg(b, "inviteeFamilyIds")):
        f = DB["families"].get(to_int(fid))
        if f and f["active"]:
            ids.update(a["id"] for a in family_adults(f) if a["active"])
    if club and not ids:
        ids = {x["id"] for x in active_members()}
    ids = sorted(i for i in ids if i in DB["members"] and i != m["id"])
    e = dict(id=next_id("event"), title=title, description=text(b, "description"), startsAt=starts, endsAt=ends,
             allDay=all_day, createdBy=m["id"], hostedByClub=club, addToCalendar=to_bool(arg(b, "addToCalendar")),
             joining=text(b, "joining"), maxGuests=to_int(arg(b, "maxGuests")),
             maidService=to_bool(arg(b, "maidService")), estimatedAdults=to_int(arg(b, "estimatedAdults")),
             estimatedChildren=to_int(arg(b, "estimatedChildren")), cancelled=False, inviteeMemberIds=ids)
    DB["events"][e["id"]] = e
    for inv in event_invitees(e):
        if real_email(inv["email"]):
            email_send(inv, "invitation", f"Invitation: {title}",
                       f"{host_label(e).capitalize() if club else m['displayName']} invites you to {title} "
                       f"on {fmt_when(starts)}. RSVP in the club app.")
    if e["maidService"]:
        morning = day_start(local_date(ends) + dt.timedelta(days=1)) + 9 * 3600
        new_request(m, f"Cleaning after {title}", f"Clean-up requested with the event, for the morning of "
                    f"{fmt_when(morning)}.", "cleaning", "normal")
    return dict(ok=True, id=e["id"], event=event_json(e, m))

def rsvp(c):
    e = the_event(c)
    if e["cancelled"]:
        not_found("That event")
    if c.me["id"] not in e["inviteeMemberIds"]:
        forbidden("You're not invited to this event.")
    status = text(c.body, "status", "rsvp")
    if status not in ("going", "not_going"):
        fail(400, "missing_fields", "Choose going or not going.")
    key = (e["id"], c.me["id"])
    if status == "going" and DB["rsvps"].get(key) != "going" and e["maxGuests"] and going_count(e, True) >= e["maxGuests"]:
        fail(409, "event_full", "The event is full.")
    DB["rsvps"][key] = status
    ej = event_json(e, c.me)
    return dict(ok=True, myRsvp=status, goingCount=ej["goingCount"], event=ej)

def cancel_event(c):
    e = the_event(c)
    if e["createdBy"] != c.me["id"] and c.me["role"] != "admin":
        forbidden("Only the host or the board can cancel this event.")
    if not e["cancelled"]:
        e["cancelled"] = True
        for inv in event_invitees(e):
            if real_email(inv["email"]):
                email_send(inv, "event_cancelled", f"Cancelled: {e['title']}",
                           f"{e['title']} on {fmt_when(e['startsAt'])} has been cancelled.")
    return dict(ok=True)

def check_message(b):
    msg = text(b, "message", "text", "body")
    if not msg:
        fail(400, "empty_message", "Write a message first.")
    if len(msg) > 1000:
        fail(400, "message_too_long", "Keep it under 1,000 characters.")
    return msg

def contact_host(c):
    e = the_event(c)
    msg = check_message(c.body)
    if e["hostedByClub"] or e["createdBy"] == c.me["id"]:
        forbidden("There's no host to contact for this event.")
    forward(DB["members"].get(e["createdBy"]), c.me, "contact", f"About {e['title']}", msg)
    return dict(ok=True, message="Sent to the host.")

def list_members(c):
    me_ = c.me
    picker = [dict(id=m["id"], name=m["displayName"]) for m in
              sorted(active_members(), key=lambda m: m["displayName"].lower()) if m["id"] != me_["id"]]
    fams = [family_json(f, me_) for f in DB["families"].values() if f["active"] and not f["hidden"]]
    fams = [f for f in fams if f["adults"]]
    fams.sort(key=lambda f: (f["displayName"] or f["familyName"] or "").lower())
    return dict(members=picker, families=fams)

def list_groups(c):
    return dict(groups=[dict(id=g["id"], name=g["name"], memberIds=list(g["memberIds"]), familyIds=list(g["familyIds"]))
                        for g in DB["groups"].values()])

# ---------------------------------------------------------------- E24-E26 concierge and photos

def concierge_history(c):
    return dict(messages=[dict(role=x["role"], text=x["text"], at=x["at"]) for x in DB["concierge"].get(c.me["id"], [])])

def concierge_ask(c):
    q = check_message(c.body)
    hist = DB["concierge"].setdefault(c.me["id"], [])
    hist.append(dict(role="user", text=q, at=now()))
    answer = concierge_answer(q)
    hist.append(dict(role="assistant", text=answer, at=now()))
    return dict(ok=True, text=answer, reply=answer, role="assistant")

def avatar(c):
    data = DB["photos"].get(c.args[0])
    if data is None:
        not_found("That photo")
    return ("image/jpeg", data)

def store_upload(c, prefix):
    f = c.files.get("photo") or c.files.get("file") or (next(iter(c.files.values()), None) if c.files else None)
    if not f:
        fail(400, "missing_fields", "Attach a photo.")
    key = f"{prefix}-{secrets.token_hex(4)}.jpg"
    DB["photos"][key] = f
    return key

def upload(c):
    key = store_upload(c, "up")
    return dict(ok=True, photoKey=key)

# ---------------------------------------------------------------- E27-E35 service requests, lost & found

def new_request(m, title, body, category, priority, status="open", created=None, notes=""):
    r = dict(id=next_id("request"), memberId=m["id"], title=title, body=body, category=category or "other",
             priority=priority or "normal", status=status, adminNotes=notes, createdAt=created or now(),
             resolvedBy=None, resolvedAt=None)
    DB["requests"][r["id"]] = r
    return r

def my_requests(c):
    rs = sorted((r for r in DB["requests"].values() if r["memberId"] == c.me["id"]),
                key=lambda r: (r["createdAt"], r["id"]), reverse=True)
    return dict(requests=[request_json(r) for r in rs])

def create_request(c):
    b = c.body
    title = text(b, "title", "subject")
    if not title:
        fail(400, "missing_title", "Say what it is.")
    r = new_request(c.me, title, text(b, "details", "body", "description"), text(b, "category").lower() or "other",
                    text(b, "priority").lower() or "normal")
    board_email("service_request", f"New request: {title}", f"{c.me['displayName']} asks: {title}\n\n{r['body']}")
    return dict(ok=True, id=r["id"], request=request_json(r))

def the_item(c):
    i = DB["lostfound"].get(to_int(c.args[0]))
    if not i:
        not_found("That post")
    return i

def list_lost_found(c):
    items = sorted(DB["lostfound"].values(), key=lambda i: (i["status"] != "open", -i["createdAt"], -i["id"]))
    return dict(items=[lf_json(i, c.me) for i in items])

def create_lost_found(c):
    b, m = c.body, c.me
    title = text(b, "title")
    if not title:
        fail(400, "missing_title", "Say what it is.")
    kind = text(b, "kind").lower() or "lost"
    if kind not in ("lost", "found"):
        fail(400, "missing_fields", "Choose lost or found.")
    since = day_start(dt.date.today())
    if sum(1 for i in DB["lostfound"].values() if i["memberId"] == m["id"] and i["createdAt"] >= since) >= \
            DB["config"]["postsPerDay"]:
        fail(429, "too_many_posts", "You've posted three items today. Try again tomorrow.")
    pk = text(b, "photoKey")
    i = dict(id=next_id("lostfound"), memberId=m["id"], kind=kind, title=title, location=text(b, "location"),
             whenText=text(b, "whenText"), details=text(b, "details", "description"), status="open",
             photoKey=pk if pk in DB["photos"] else None, createdAt=now())
    DB["lostfound"][i["id"]] = i
    for x in active_members():
        if x["id"] != m["id"] and real_email(x["email"]):
            email_send(x, "lost_found", f"{kind.capitalize()}: {title}",
                       f"{m['displayName']} posted a {kind} item: {title}"
                       + (f" ({i['location']})" if i["location"] else "") + ". See Lost & found in the club app.")
    return dict(ok=True, id=i["id"], item=lf_json(i, m))

def lost_found_photo(c):
    i = the_item(c)
    if i["memberId"] != c.me["id"] and c.me["role"] != "admin":
        forbidden("Only the poster can add a photo.")
    i["photoKey"] = store_upload(c, f"lf-{i['id']}")
    return dict(ok=True, photoKey=i["photoKey"], item=lf_json(i, c.me))

def claim_item(c):
    i = the_item(c)
    if i["memberId"] == c.me["id"] or i["status"] != "open":
        forbidden("You can't claim this post.")
    note = text(c.body, "message")
    if len(note) > 1000:
        fail(400, "message_too_long", "Keep it under 1,000 characters.")
    what = "found your" if i["kind"] == "lost" else "thinks this is theirs:"
    forward(DB["members"].get(i["memberId"]), c.me, "contact", f"About your post: {i['title']}",
            f"{c.me['displayName']} {what} {i['title']}." + (f"\n\n{note}" if note else ""))
    return dict(ok=True, message="The poster has been told.")

def contact_poster(c):
    i = the_item(c)
    msg = check_message(c.body)
    poster = DB["members"].get(i["memberId"])
    if not poster or not real_email(poster["email"]):
        fail(422, "host_unreachable", "The club has no way to reach this member.")
    forward(poster, c.me, "contact", f"About your post: {i['title']}", msg)
    return dict(ok=True)

def manage_item(c):
    i = the_item(c)
    if i["memberId"] != c.me["id"] and c.me["role"] != "admin":
        forbidden("Only the poster or the board can change this post.")
    return i

def resolve_item(c):
    i = manage_item(c)
    i["status"] = "resolved" if i["status"] == "open" else "open"
    return dict(ok=True, status=i["status"], item=lf_json(i, c.me))

def delete_item(c):
    i = manage_item(c)
    del DB["lostfound"][i["id"]]
    return dict(ok=True)

# ---------------------------------------------------------------- E36-E42 admin service requests and blackouts

def admin_requests(c):
    st = (c.q.get("status") or "").strip().lower()
    rs = [r for r in DB["requests"].values()
          if st in ("", "all") or (st == "active" and r["status"] in ("open", "in_progress")) or r["status"] == st]
    rs.sort(key=lambda r: (r["createdAt"], r["id"]), reverse=True)
    return dict(requests=[request_json(r, True) for r in rs])

def the_request(c):
    r = DB["requests"].get(to_int(c.args[0]))
    if not r:
        not_found("That request")
    return r

def update_request(c):
    r, b = the_request(c), c.body
    status, prio = text(b, "status").lower(), text(b, "priority").lower()
    if status and status not in ("open", "in_progress", "closed", "cancelled", "resolved"):
        fail(400, "missing_fields", "Unknown status.")
    if prio and prio not in ("low", "normal", "high", "urgent"):
        fail(400, "missing_fields", "Unknown priority.")
    if status and status != r["status"]:
        r["status"] = status
        done = status in ("closed", "resolved")
        r["resolvedBy"], r["resolvedAt"] = (c.me["id"], now()) if done else (None, None)
    if prio:
        r["priority"] = prio
    if has(b, "adminNotes"):
        r["adminNotes"] = text(b, "adminNotes")
    return request_json(r, True)

def delete_request_admin(c):
    del DB["requests"][the_request(c)["id"]]
    return dict(ok=True)

def blackout_json(b):
    return dict(id=b["id"], title=b["title"], date=b["date"], repeatsYearly=b["repeatsYearly"])

def list_blackouts(c):
    return dict(blackouts=[blackout_json(b) for b in sorted(DB["blackouts"].values(), key=lambda b: b["date"])])

def save_blackout(c):
    b = c.body
    bo = DB["blackouts"].get(to_int(c.args[0])) if c.args else None
    if c.args and not bo:
        not_found("That blackout")
    title = text(b, "title") if has(b, "title") or not bo else bo["title"]
    date = text(b, "date") if has(b, "date") or not bo else bo["date"]
    if not title:
        fail(400, "missing_title", "Say what it is.")
    try:
        if not re.fullmatch(r"\d{4}-\d{2}-\d{2}", date):
            raise ValueError
        dt.date.fromisoformat(date)
    except ValueError:
        fail(400, "bad_date", "Pick a valid date.")
    if any(x["date"] == date and x is not bo for x in DB["blackouts"].values()):
        fail(409, "duplicate", "There's already a blackout on that date.")
    if not bo:
        bo = dict(id=next_id("blackout"), repeatsYearly=False)
        DB["blackouts"][bo["id"]] = bo
    bo.update(title=title, date=date)
    if has(b, "repeatsYearly"):
        bo["repeatsYearly"] = to_bool(arg(b, "repeatsYearly"))
    return dict(ok=True, id=bo["id"], blackout=blackout_json(bo))

def delete_blackout(c):
    if DB["blackouts"].pop(to_int(c.args[0]), None) is None:
        not_found("That blackout")
    return dict(ok=True)

# ---------------------------------------------------------------- E43-E51 admin door system

def door_guard():
    if DB["config"]["lat"] is None or not DB["config"]["doorConfigured"]:
        fail(409, "not_configured", "The door system isn't connected for this club yet.")

def admin_door(c):
    door_guard()
    keys = [k for k in DB["door_keys"].values() if k["status"] != "revoked"]
    counts = {s: sum(1 for k in keys if k["status"] == s) for s in ("active", "invited", "failed", "pending")}
    events = sorted(DB["door_events"], key=lambda e: e["at"], reverse=True)[:50]
    return dict(configured=True, counts=counts,
                linkedMembers=sum(1 for p in DB["door_people"].values() if p["linkedMemberId"]),
                keys=[key_json(k) for k in sorted(keys, key=lambda k: k["id"])],
                events=[dict(type=e["type"], at=e["at"], name=e["name"], memberId=e["memberId"]) for e in events],
                members=member_picker())

def admin_issue(b, issuer):
    mid = to_int(arg(b, "memberId"))
    if mid is None:
        fail(400, "missing_fields", "Choose a member.")
    m = member(mid)
    first, last, email = text(b, "firstName"), text(b, "lastName"), text(b, "email")
    if not (first or last or email):
        if not real_email(m["email"]):
            fail(422, "member_has_no_email", "That member has no email on file.")
        return issue_key(m, issuer, m, text(b, "holder") or m["displayName"], m["email"],
                         text(b, "number"), text(b, "from"))
    if not first or not email:
        fail(400, "need_name_and_email", "Enter at least a first name and their email.")
    return issue_key(m, issuer, None, f"{first} {last}".strip(), email)

def admin_door_action(c):
    door_guard()
    action = text(c.body, "action")
    if action == "issue":
        k = admin_issue(c.body, c.me)
        return dict(ok=True, key=key_json(k), message=f"Phone key sent to {k['holderEmail']}.")
    if action == "remove-card":
        pid, cid = text(c.body, "pdkPersonId"), to_int(arg(c.body, "credentialId", "cardId"))
        card = DB["door_cards"].get(cid)
        if not card or (pid and card["personId"] != pid):
            not_found("That card")
        del DB["door_cards"][cid]
        return dict(ok=True)
    fail(400, "missing_fields", "Unknown action.")

def admin_revoke_key(c):
    door_guard()
    k = DB["door_keys"].get(to_int(c.args[0]))
    if not k:
        not_found("That key")
    k["status"] = "revoked"
    return dict(ok=True, key=key_json(k))

def admin_issue_key(c):
    door_guard()
    b = dict(c.body)
    for k in ("firstName", "lastName", "email", "first_name", "last_name"):
        b.pop(k, None)
    k = admin_issue(b, c.me)
    return dict(ok=True, key=f"Phone key sent to {k['holderEmail']}.", keyId=k["id"], keyInfo=key_json(k))

def admin_people(c):
    door_guard()
    people = sorted(DB["door_people"].values(), key=lambda p: p["name"].lower())
    return dict(people=[person_json(p) for p in people], members=member_picker())

def link_person(pid, mid):
    p = DB["door_people"].get(pid)
    if not p:
        not_found("That door person")
    if mid is not None:
        member(mid)
        for q in DB["door_people"].values():
            if q["linkedMemberId"] == mid:
                q["linkedMemberId"] = None
    p["linkedMemberId"] = mid
    return dict(ok=True, person=person_json(p))

def admin_link(c):
    door_guard()
    return link_person(text(c.body, "userId", "pdkPersonId", "personId"), to_int(arg(c.body, "memberId")))

def admin_save_link(c):
    door_guard()
    mid, pid = to_int(arg(c.body, "memberId")), text(c.body, "pdkPersonId")
    if pid:
        return link_person(pid, mid)
    if mid is None:
        fail(400, "missing_fields", "Choose a member.")
    linked = [p for p in DB["door_people"].values() if p["linkedMemberId"] == mid]
    if not linked:
        not_found("That link")
    for p in linked:
        p["linkedMemberId"] = None
    return dict(ok=True)

def admin_delete_card(c):
    door_guard()
    if DB["door_cards"].pop(to_int(c.args[0]), None) is None:
        not_found("That card")
    return dict(ok=True)

def admin_add_card(c):
    door_guard()
    b = c.body
    number = text(b, "credentialNumber", "number")
    if not number or not number.isdigit():
        fail(400, "bad_card_number", "Enter the card number.")
    fac = arg(b, "facilityCode")
    if fac not in (None, ""):
        fac = to_int(fac)
        if fac is None or not 0 <= fac <= 255:
            fail(400, "bad_facility_code", "Facility codes are 0 to 255.")
    else:
        fac = None
    if any(str(x["credentialNumber"]) == number for x in DB["door_cards"].values()):
        fail(409, "card_in_use", "That card is already on the door system.")
    mid, holder = to_int(arg(b, "memberId")), text(b, "holder")
    m = member(mid) if mid is not None else None
    p = next((q for q in DB["door_people"].values() if m and q["linkedMemberId"] == m["id"]), None)
    if not p:
        if not (holder or m):
            fail(400, "missing_fields", "Choose a member or enter the holder's name.")
        pid = f"p-{next_id('person') + 200}"
        p = dict(id=pid, name=holder or m["displayName"], email=m["email"] if m and real_email(m["email"]) else None,
                 enabled=True, linkedMemberId=m["id"] if m else None)
        DB["door_people"][pid] = p
    card = dict(id=next_id("card"), personId=p["id"], credentialNumber=number, facilityCode=fac,
                description=text(b, "from", "description") or None)
    DB["door_cards"][card["id"]] = card
    return dict(ok=True, credentialNumber=number, card=card_json(card), person=person_json(p))

def admin_door_test(c):
    door_guard()
    people, cards = len(DB["door_people"]), len(DB["door_cards"])
    return dict(ok=True, configured=True, people=people, cards=cards,
                message=f"Connected to the door system: {people} people, {cards} cards.")

def admin_door_import(c):
    door_guard()
    emails = {p["email"].lower() for p in DB["door_people"].values() if p["email"]}
    n = 0
    for k in DB["door_keys"].values():
        if k["status"] == "invited" and (k["holderEmail"] or "").lower() in emails:
            k["status"] = "active"
            n += 1
    return dict(ok=True, imported=n, message=f"Imported {n} key{'s' if n != 1 else ''} from the door system.")

# ---------------------------------------------------------------- E52-E60 notices, messages, outreach, reports

def admin_notices(c):
    advance_notices()
    ns = sorted(DB["notices"].values(), key=lambda n: (n["createdAt"], n["id"]), reverse=True)
    return dict(notices=[notice_json(n) for n in ns])

def create_notice(c):
    title, body = text(c.body, "title", "subject"), text(c.body, "message", "body")
    if not title:
        fail(400, "invalid_subject", "Enter a subject.")
    if len(body) < 10:
        fail(400, "body_too_short", "The message is too short.")
    rec = [m["id"] for m in sorted(active_members(), key=lambda m: m["id"]) if real_email(m["email"])]
    n = dict(id=next_id("notice"), title=title, body=body, status="sending" if rec else "sent", total=len(rec),
             recipients=rec, sentCount=0, failedCount=0, createdAt=now(), createdBy=c.me["id"])
    DB["notices"][n["id"]] = n
    return dict(ok=True, id=n["id"], total=n["total"], estimatedMinutes=n["total"], notice=notice_json(n))

def cancel_notice(c):
    advance_notices()
    n = DB["notices"].get(to_int(c.args[0]))
    if not n:
        not_found("That notice")
    if n["status"] in ("pending", "sending"):
        n["status"] = "cancelled"
    return dict(ok=True, notice=notice_json(n))

def admin_messages(c):
    advance_notices()
    st, limit = (c.q.get("status") or "").strip(), max(1, min(500, to_int(c.q.get("limit")) or 100))
    rows = [x for x in reversed(DB["messages"]) if not st or x["status"] == st][:limit]
    counts = {}
    for x in DB["messages"]:
        if x["createdAt"] >= now() - 30 * 86400:
            counts[x["status"]] = counts.get(x["status"], 0) + 1
    return dict(messages=[message_json(x) for x in rows],
                statusCounts=[dict(status=s, n=n) for s, n in sorted(counts.items())])

def wa_audience(override=False):
    return [m for m in active_members() if m["phoneE164"] and (override or not m["whatsappOptOut"])]

def announce(c):
    msg = check_message(c.body)
    override = to_bool(arg(c.body, "overrideOptOut"))
    dry = to_bool(arg(c.body, "dryRun", default=True))
    aud = wa_audience(override)
    preview = f"{DB['config']['name']}: {msg}\n\nReply STOP to stop club messages."
    out = dict(ok=True, audienceSize=len(aud), preview=preview, dryRun=dry)
    if not dry:
        res = [wa_send(m, "announcement", preview) for m in aud]
        out.update(sent=sum(r["status"] == "sent" for r in res), failed=sum(r["status"] == "failed" for r in res))
    return out

def admin_whatsapp(c):
    msg = check_message(c.body)
    aud = wa_audience()
    res = [wa_send(m, "announcement", f"{DB['config']['name']}: {msg}") for m in aud]
    emailed = 0
    if to_bool(arg(c.body, "includeEmails")):
        for m in active_members():
            if not m["phoneE164"] and real_email(m["email"]):
                email_send(m, "announcement", f"Message from {DB['config']['name']}", msg)
                emailed += 1
    return {"ok": True, "recipients": len(aud), "sent": sum(r["status"] == "sent" for r in res),
            "failed": sum(r["status"] == "failed" for r in res), "emailed": emailed}

def admin_operations(c):
    cutoff = now() - 30 * 86400
    stale = [t for t, s in DB["sessions"].items() if s["createdAt"] < cutoff or
             not (DB["members"].get(s["memberId"]) or {}).get("active")]
    for t in stale:
        del DB["sessions"][t]
    before = sum(1 for n in DB["notices"].values() if n["status"] == "sent")
    advance_notices()
    finished = sum(1 for n in DB["notices"].values() if n["status"] == "sent") - before
    retried = 0
    for k in DB["door_keys"].values():
        holder = DB["members"].get(k["memberId"])
        if k["status"] == "failed" and holder and real_email(holder["email"]):
            k["holderEmail"] = holder["email"]
            retried += send_key_invite(k)
    return {"ok": True, "expired_sessions_removed": len(stale), "notices_finished": finished,
            "door_keys_checked": sum(1 for k in DB["door_keys"].values() if k["status"] != "revoked"),
            "door_keys_resent": retried}

def digest(c):
    week = [e for e in DB["events"].values() if not e["cancelled"] and now() <= e["startsAt"] <= now() + 7 * 86400]
    week.sort(key=lambda e: e["startsAt"])
    body = "This week at the club:\n" + ("\n".join(f"• {e['title']}, {fmt_when(e['startsAt'])}" for e in week)
                                         if week else "No events this week.")
    aud = [m for m in active_members() if m["notifyDigest"] and m["phoneE164"] and not m["whatsappOptOut"]]
    res = [wa_send(m, "digest", body) for m in aud]
    return {"ok": True, "recipients": len(aud), "events_listed": len(week),
            "sent": sum(r["status"] == "sent" for r in res), "failed": sum(r["status"] == "failed" for r in res)}

def visibility(c):
    ms, act = list(DB["members"].values()), active_members()
    fams = list(DB["families"].values())
    reqs = list(DB["requests"].values())
    evs = [e for e in DB["events"].values() if not e["cancelled"]]
    t = now()
    return {
        "members": {"active": len(act), "admins": sum(m["role"] == "admin" for m in act),
                    "inactive": len(ms) - len(act), "total": len(ms)},
        "engagement": {"signed_in_last_30_days": sum(bool(m["lastLogin"] and m["lastLogin"] >= t - 30 * 86400) for m in act),
                       "never_signed_in": sum(m["lastLogin"] is None for m in act)},
        "comms": {"with_email": sum(real_email(m["email"]) for m in act),
                  "with_whatsapp": sum(bool(m["phoneE164"]) for m in act),
                  "digest_subscribers": sum(bool(m["notifyDigest"]) for m in act),
                  "whatsapp_opt_outs": sum(bool(m["whatsappOptOut"]) for m in act)},
        "data_quality": {"placeholder_emails": sum(not real_email(m["email"]) for m in act),
                         "missing_phone": sum(not (m["phone"] or m["phoneE164"]) for m in act)},
        "families": {"active": sum(f["active"] for f in fams), "inactive": sum(not f["active"] for f in fams),
                     "hidden": sum(f["hidden"] for f in fams),
                     "members_without_family": sum(m["familyId"] is None for m in act)},
        "events": {"upcoming": sum(e["startsAt"] >= t for e in evs),
                   "past_30_days": sum(t - 30 * 86400 <= e["startsAt"] < t for e in evs)},
        "service_requests": {s: sum(r["status"] == s for r in reqs) for s in ("open", "in_progress", "closed")},
    }

# ---------------------------------------------------------------- E61-E70 admin members and families

def admin_members(c):
    ms = sorted(DB["members"].values(), key=lambda m: m["displayName"].lower())
    return dict(members=[admin_member_json(m) for m in ms])

def admin_create_member(c):
    m = create_member_from(c.body)
    f = new_family(m, first_last(m["displayName"])[1].split()[-1] if first_last(m["displayName"])[1]
                   else m["displayName"])
    return dict(ok=True, id=m["id"], member=admin_member_json(m), familyId=f["id"])

def admin_update_member(c):
    m, b = member(c.args[0]), c.body
    if m["id"] == c.me["id"] and ((has(b, "active") and not to_bool(arg(b, "active"))) or
                                  (has(b, "role") and text(b, "role") != "admin")):
        fail(400, "cannot_delete_self", "You can't deactivate or demote your own account.")
    ch = contact_changes(m, b, False)
    if has(b, "role"):
        if text(b, "role") not in ("admin", "member"):
            fail(400, "missing_fields", "Role is admin or member.")
        ch["role"] = text(b, "role")
    if has(b, "active"):
        ch["active"] = to_bool(arg(b, "active"))
        if ch["active"] and not m["active"]:
            check_cap()
    for k in ("hideContact", "notifyDigest"):
        if has(b, k):
            ch[k] = to_bool(arg(b, k))
    m.update(ch)
    if not m["active"]:
        for t in [t for t, s in DB["sessions"].items() if s["memberId"] == m["id"]]:
            del DB["sessions"][t]
    return dict(ok=True, member=admin_member_json(m))

def admin_welcome(c):
    m = member(c.args[0])
    return send_wa_to(m, "welcome", f"Welcome to {DB['config']['name']}, {first_last(m['displayName'])[0]}! "
                                     "Club news and reminders will arrive here.")

def admin_email_welcome(c):
    m = member(c.args[0])
    if not real_email(m["email"]):
        fail(422, "no_email", "That member has no email address.")
    msg = email_send(m, "welcome", f"Welcome to {DB['config']['name']}",
                     f"Hi {first_last(m['displayName'])[0]}, welcome! Sign in to the club app with {m['email']}.")
    if msg["status"] != "sent":
        fail(422, "send_failed", "That didn't go through.")
    return dict(ok=True, sentTo=m["email"])

def admin_families(c):
    fams = sorted(DB["families"].values(), key=lambda f: (f["displayName"] or f["familyName"] or "").lower())
    orphans = [dict(id=m["id"], displayName=m["displayName"], email=m["email"])
               for m in sorted(active_members(), key=lambda m: m["displayName"].lower()) if not m["familyId"]]
    return dict(families=[family_json(f, c.me, True) for f in fams], orphans=orphans)

def the_family(c):
    f = DB["families"].get(to_int(c.args[0]))
    if not f:
        not_found("That family")
    return f

def admin_create_family(c):
    b = c.body
    mid, name = to_int(arg(b, "primaryMemberId", "memberId")), text(b, "familyName")
    if mid is None or not name:
        fail(400, "missing_fields", "Choose a member and enter a family name.")
    m = member(mid)
    if m["familyId"]:
        fail(409, "family_full", "That member already belongs to a family.")
    f = new_family(m, name, to_int(arg(b, "memberSinceYear")) or m["memberSince"])
    return dict(ok=True, id=f["id"], family=family_json(f, c.me, True))

def admin_update_family(c):
    f, b = the_family(c), c.body
    if has(b, "familyName"):
        if not text(b, "familyName"):
            fail(400, "missing_fields", "Enter a family name.")
        f["familyName"] = text(b, "familyName")
    if has(b, "displayName"):
        f["displayName"] = text(b, "displayName") or None
    for k in ("active", "hidden"):
        if has(b, k):
            f[k] = to_bool(arg(b, k))
    if has(b, "children"):
        f["children"] = [str(x).strip() for x in (arg(b, "children") or []) if x is not None and str(x).strip()]
    if has(b, "notes"):
        f["notes"] = text(b, "notes")
    if has(b, "memberSinceYear"):
        f["memberSinceYear"] = to_int(arg(b, "memberSinceYear")) or f["memberSinceYear"]
    return dict(ok=True, family=family_json(f, c.me, True))

def admin_delete_family(c):
    f = the_family(c)
    for a in family_adults(f):
        a["familyId"] = None
    del DB["families"][f["id"]]
    return dict(ok=True)

def admin_add_spouse(c):
    f = the_family(c)
    if f["spouseMemberId"] in DB["members"]:
        fail(409, "family_full", "That family already has two adults.")
    m = create_member_from(c.body)
    m["familyId"], f["spouseMemberId"] = f["id"], m["id"]
    return dict(ok=True, id=m["id"], member=admin_member_json(m), family=family_json(f, c.me, True))

def admin_remove_spouse(c):
    f = the_family(c)
    m = member(c.args[1])
    if m["familyId"] != f["id"]:
        not_found("That adult")
    if m["id"] == c.me["id"]:
        fail(400, "cannot_delete_self", "You can't delete your own account.")
    if m["id"] == f["primaryMemberId"]:
        forbidden("The primary adult can't be removed; swap roles first.")
    f["spouseMemberId"], m["familyId"], m["active"] = None, None, False
    for t in [t for t, s in DB["sessions"].items() if s["memberId"] == m["id"]]:
        del DB["sessions"][t]
    return dict(ok=True, family=family_json(f, c.me, True))

def admin_swap_roles(c):
    f = the_family(c)
    if f["spouseMemberId"] not in DB["members"]:
        fail(409, "needs_two_adults", "The family needs two adults to swap.")
    f["primaryMemberId"], f["spouseMemberId"] = f["spouseMemberId"], f["primaryMemberId"]
    return dict(ok=True, family=family_json(f, c.me, True))

# ---------------------------------------------------------------- routes

ID = r"(\d+)"
ROUTES = [
    ("POST", r"api/login", login, "open"),
    ("GET", r"api/me", me, "member"),
    ("POST", r"api/logout", logout, "open"),
    ("GET", r"api/profile", get_profile, "member"),
    ("POST", r"api/profile", update_profile, "member"),
    ("PATCH", r"api/profile", update_profile, "member"),
    ("POST", r"api/profile/delete-request", delete_request, "member"),
    ("POST", r"api/profile/whatsapp-hello", whatsapp_hello, "member"),
    ("GET", r"api/door-keys", door_keys, "member"),
    ("POST", r"api/door-keys", create_door_key, "member"),
    ("POST", r"api/door-keys/" + ID, door_key_action, "member"),
    ("DELETE", r"api/door-keys/" + ID, delete_door_key, "member"),
    ("GET", r"api/door/open", door_open_status, "member"),
    ("POST", r"api/door/open", door_open, "member"),
    ("GET", r"api/events", list_events, "member"),
    ("POST", r"api/events", create_event, "member"),
    ("GET", r"api/events/" + ID, get_event, "member"),
    ("DELETE", r"api/events/" + ID, cancel_event, "member"),
    ("POST", r"api/events/" + ID + r"/rsvp", rsvp, "member"),
    ("POST", r"api/events/" + ID + r"/contact", contact_host, "member"),
    ("POST", r"api/events/" + ID + r"/contact-host", contact_host, "member"),
    ("GET", r"api/members", list_members, "member"),
    ("GET", r"api/groups", list_groups, "member"),
    ("GET", r"api/concierge", concierge_history, "member"),
    ("POST", r"api/concierge", concierge_ask, "member"),
    ("GET", r"api/avatars/([^/]+)", avatar, "member"),
    ("POST", r"api/uploads", upload, "member"),
    ("GET", r"api/service-requests", my_requests, "member"),
    ("POST", r"api/service-requests", create_request, "member"),
    ("GET", r"api/lost-found", list_lost_found, "member"),
    ("POST", r"api/lost-found", create_lost_found, "member"),
    ("DELETE", r"api/lost-found/" + ID, delete_item, "member"),
    ("POST", r"api/lost-found/" + ID + r"/photo", lost_found_photo, "member"),
    ("POST", r"api/lost-found/" + ID + r"/claim", claim_item, "member"),
    ("POST", r"api/lost-found/" + ID + r"/contact", contact_poster, "member"),
    ("POST", r"api/lost-found/" + ID + r"/resolve", resolve_item, "member"),
    ("GET", r"api/admin/service-requests", admin_requests, "admin"),
    ("PATCH", r"api/admin/service-requests/" + ID, update_request, "admin"),
    ("DELETE", r"api/admin/service-requests/" + ID, delete_request_admin, "admin"),
    ("GET", r"api/admin/blackouts", list_blackouts, "admin"),
    ("POST", r"api/admin/blackouts", save_blackout, "admin"),
    ("PATCH", r"api/admin/blackouts/" + ID, save_blackout, "admin"),
    ("DELETE", r"api/admin/blackouts/" + ID, delete_blackout, "admin"),
    ("GET", r"api/admin/door", admin_door, "admin"),
    ("POST", r"api/admin/door", admin_door_action, "admin"),
    ("POST", r"api/admin/door/test", admin_door_test, "admin"),
    ("POST", r"api/admin/door/import", admin_door_import, "admin"),
    ("POST", r"api/admin/door/keys", admin_issue_key, "admin"),
    ("DELETE", r"api/admin/door/keys/([^/]+)", admin_revoke_key, "admin"),
    ("GET", r"api/admin/door/people", admin_people, "admin"),
    ("POST", r"api/admin/door/people", admin_save_link, "admin"),
    ("POST", r"api/admin/door/people/link", admin_link, "admin"),
    ("POST", r"api/admin/door/cards", admin_add_card, "admin"),
    ("DELETE", r"api/admin/door/cards/([^/]+)", admin_delete_card, "admin"),
    ("GET", r"api/admin/notices", admin_notices, "admin"),
    ("POST", r"api/admin/notices", create_notice, "admin"),
    ("DELETE", r"api/admin/notices/" + ID, cancel_notice, "admin"),
    ("GET", r"api/admin/messages", admin_messages, "admin"),
    ("POST", r"api/admin/announce", announce, "admin"),
    ("POST", r"api/admin/whatsapp", admin_whatsapp, "admin"),
    ("POST", r"api/admin/operations", admin_operations, "admin"),
    ("POST", r"api/jobs/digest", digest, "admin"),
    ("GET", r"api/admin/visibility", visibility, "admin"),
    ("GET", r"api/admin/members", admin_members, "admin"),
    ("POST", r"api/admin/members", admin_create_member, "admin"),
    ("PATCH", r"api/admin/members/" + ID, admin_update_member, "admin"),
    ("POST", r"api/admin/members/" + ID + r"/welcome", admin_welcome, "admin"),
    ("POST", r"api/admin/members/" + ID + r"/email-welcome", admin_email_welcome, "admin"),
    ("GET", r"api/admin/families", admin_families, "admin"),
    ("POST", r"api/admin/families", admin_create_family, "admin"),
    ("PATCH", r"api/admin/families/" + ID, admin_update_family, "admin"),
    ("DELETE", r"api/admin/families/" + ID, admin_delete_family, "admin"),
    ("POST", r"api/admin/families/" + ID + r"/spouse", admin_add_spouse, "admin"),
    ("DELETE", r"api/admin/families/" + ID + r"/spouse/" + ID, admin_remove_spouse, "admin"),
    ("POST", r"api/admin/families/" + ID + r"/swap-roles", admin_swap_roles, "admin"),
]
ROUTES = [(m, re.compile(p + r"/?$"), h, a) for m, p, h, a in ROUTES]

class Ctx:
    pass

def parse_multipart(raw, ctype):
    m = re.search(r'boundary="?([^";]+)"?', ctype)
    files = {}
    if not m:
        return files
    for part in raw.split(b"--" + m.group(1).encode())[1:]:
        if part.startswith(b"--"):
            break
        head, _, data = part.partition(b"\r\n\r\n")
        name = re.search(rb'[;\s]name="([^"]*)"', head)
        if name:
            files[name.group(1).decode()] = data[:-2] if data.endswith(b"\r\n") else data
    return files

class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"

    def log_message(self, *a):
        pass

    def reply(self, status, obj=None, ctype="application/json", raw=None):
        data = raw if raw is not None else json.dumps(obj).encode()
        self.send_response(status)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def handle_any(self, method):
        try:
            status, obj = 200, self.dispatch(method)
            if isinstance(obj, tuple):
                return self.reply(200, ctype=obj[0], raw=obj[1])
        except ApiError as e:
            status, obj = e.status, {"error": e.code, "message": e.message}
        except Exception as e:  # a bug here: 500 without a code, the app shows its own text
            traceback.print_exc(file=sys.stderr)
            status, obj = 500, {"message": f"Server error: {e}"}
        self.reply(status, obj)

    def read_body(self):
        if "chunked" in (self.headers.get("Transfer-Encoding") or "").lower():
            raw = b""
            while True:
                size = int(self.rfile.readline().split(b";")[0].strip() or b"0", 16)
                if not size:
                    self.rfile.readline()
                    return raw
                raw += self.rfile.read(size)
                self.rfile.readline()
        n = int(self.headers.get("Content-Length") or 0)
        return self.rfile.read(n) if n else b""

    def dispatch(self, method):
        url = urlsplit(self.path)
        path = re.sub(r"/+", "/", url.path).strip("/")
        c = Ctx()
        c.q = {k: v[0] for k, v in parse_qs(url.query, keep_blank_values=True).items()}
        raw = self.read_body()
        ctype = self.headers.get("Content-Type") or ""
        c.body, c.files = {}, {}
        if "multipart/form-data" in ctype:
            c.files = parse_multipart(raw, ctype)
        elif raw.strip():
            try:
                c.body = json.loads(raw)
            except ValueError:
                fail(400, "bad_json", "The request body is not JSON.")
            if not isinstance(c.body, dict):
                c.body = {}
        allowed = False
        for m, rx, handler, level in ROUTES:
            match = rx.match(path)
            if not match:
                continue
            allowed = True
            if m != method:
                continue
            c.args = [unquote(g) for g in match.groups()]
            auth = self.headers.get("Authorization") or ""
            c.token = auth[7:].strip() if auth.lower().startswith("bearer ") else None
            with LOCK:
                s = DB["sessions"].get(c.token) if c.token else None
                c.me = DB["members"].get(s["memberId"]) if s else None
                if c.me and not c.me["active"]:
                    c.me = None
                if level != "open" and not c.me:
                    fail(401, "unauthorized", "Sign in first.")
                if level == "admin" and c.me["role"] != "admin":
                    forbidden()
                return handler(c)
        if allowed:
            fail(405, "method_not_allowed", f"{method} is not supported here.")
        not_found("That page")


for _verb in ("GET", "POST", "PUT", "PATCH", "DELETE"):
    setattr(Handler, "do_" + _verb, lambda self, v=_verb: self.handle_any(v))

# ---------------------------------------------------------------- seed data

def seed():
    t = now()
    today = dt.date.today()
    DB.clear()
    SEQ.clear()
    DB.update(members={}, families={}, groups={}, events={}, rsvps={}, blackouts={}, requests={}, lostfound={},
              photos={}, notices={}, messages=[], door_people={}, door_cards={}, door_keys={}, door_events=[],
              deletion_requests=[], concierge={}, sessions={}, contacts=[], last_open=0)
    DB["config"] = dict(name="Seabreeze Boating Society", shortName="Seabreeze", lat=25.7617, lon=-80.1918,
                        radiusM=150, doorName="Main", doorConfigured=True, phoneKeysEnabled=True,
                        maxKeysPerHousehold=4, memberCap=300, resendCooldownMin=5, openCooldownSec=5,
                        postsPerDay=3, messagesPerDay=5)
    DB["photos"]["m-1.jpg"] = solid_jpeg((196, 98, 45))
    DB["photos"]["lf-2.jpg"] = solid_jpeg((40, 90, 200))
    mp = "member-pass-123"
    ana = new_member("Ana Ruiz", "ana@club.example", "admin-pass-123", "admin", "(305) 555-0101", "+13055550101",
                     memberSince=2015, photoKey="m-1.jpg", lastLogin=t - 86400,
                     address="12 Harbour Way\nMiami, FL 33131")
    ben = new_member("Ben Ruiz", "ben@club.example", mp, phone="(305) 555-0102", e164="+13055550102", memberSince=2015)
    sam = new_member("Sam Lee", "sam@club.example", mp, phone="(305) 555-0103", e164="+13055550103",
                     memberSince=2019, notifyDigest=True, lastLogin=t - 3 * 86400)
    dana = new_member("Dana Park", "dana@club.example", mp, phone="(305) 555-0104", e164="+13055550104",
                      memberSince=2021, hideContact=True)
    new_member("Chris Ode", "chris@placeholder.invalid", mp, memberSince=2023)
    pat = new_member("Pat Gray", "pat@club.example", mp, phone="(305) 555-0106", memberSince=2012, active=False)
    ruiz = new_family(ana, "Ruiz", 2015, children=["Lucia", "Mateo"], spouseMemberId=ben["id"],
                      notes="Dues paid through December.")
    ben["familyId"] = ruiz["id"]
    lee = new_family(sam, "Lee", 2019, children=["Mia", "Leo"])
    park = new_family(dana, "Park", 2021, displayName="The Parks")
    new_family(pat, "Gray", 2012, active=False)
    for name, mids, fids in (("Board", [ana["id"], dana["id"]], [ruiz["id"], park["id"]]),
                             ("Junior sailing", [sam["id"], ben["id"]], [lee["id"], ruiz["id"]])):
        gid = next_id("group")
        DB["groups"][gid] = dict(id=gid, name=name, memberIds=mids, familyIds=fids)
    everyone = [m["id"] for m in active_members()]

    def ev(title, by, starts, ends, invitees, club=False, all_day=False, desc="", cancelled=False):
        e = dict(id=next_id("event"), title=title, description=desc, startsAt=starts, endsAt=ends, allDay=all_day,
                 createdBy=by["id"], hostedByClub=club, addToCalendar=False, joining="", maxGuests=None,
                 maidService=False, estimatedAdults=None, estimatedChildren=None, cancelled=cancelled,
                 inviteeMemberIds=[i for i in invitees if i != by["id"]])
        DB["events"][e["id"]] = e
        return e
    ev("Opening regatta", ana, at(3, 10), at(3, 14), everyone, club=True,
       desc="Season opener: skippers' briefing at 9:30 on the dock, lunch after the race.")
    board = ev("Board meeting", ana, at(7, 19), at(7, 21), [dana["id"], sam["id"]], desc="Budget and dock repairs.")
    pot = ev("Sunset potluck", sam, at(10, 18), at(10, 21), [ana["id"], ben["id"], dana["id"]],
             desc="Bring a dish to share. Grill is on from 6.")
    ev("Boat cleanup day", ben, at(20), at(20) + 86399, [sam["id"], dana["id"], ana["id"]], all_day=True,
       desc="Scrub, polish and tidy the club boats.")
    start_y = (t - 23 * 3600) // 3600 * 3600
    ev("Coffee on the deck", dana, start_y, start_y + 3600, [ana["id"], sam["id"]])
    ev("Kayak polo night", sam, at(5, 18), at(5, 20), [ben["id"]], cancelled=True)
    DB["rsvps"].update({(board["id"], dana["id"]): "going", (pot["id"], ana["id"]): "going",
                        (pot["id"], ben["id"]): "not_going"})
    for title, date, rep in (("Christmas Day", f"{today.year}-12-25", True),
                             ("Clubhouse floor refinishing", (today + dt.timedelta(days=14)).isoformat(), False)):
        bid = next_id("blackout")
        DB["blackouts"][bid] = dict(id=bid, title=title, date=date, repeatsYearly=rep)
    new_request(sam, "Leaking sink in galley", "Drips under the galley sink; the cabinet floor is wet.",
                "maintenance", "high", created=t - 2 * 86400)
    new_request(dana, "Dock light out", "The light at the end of dock B is out.", "security", "normal",
                "in_progress", t - 5 * 86400, notes="Electrician booked for Thursday.")
    r = new_request(ben, "Replace kayak paddles", "Two paddles are cracked.", "equipment", "low", "closed",
                    t - 12 * 86400)
    r["resolvedBy"], r["resolvedAt"] = ana["id"], t - 8 * 86400
    for who, kind, title, loc, when, details, status, photo, ago in (
            (sam, "lost", "Black wallet", "Dock B", "Today, ~7:30am", "Leather, has my sailing card.", "open", None, 3600),
            (dana, "found", "Blue rain jacket", "Clubhouse porch", "Yesterday evening", "Size M, left on a chair.",
             "open", "lf-2.jpg", 86400),
            (ben, "found", "Sunglasses", "Boat ramp", "Last weekend", "Polarised, black frame.", "resolved", None,
             6 * 86400)):
        i = dict(id=next_id("lostfound"), memberId=who["id"], kind=kind, title=title, location=loc, whenText=when,
                 details=details, status=status, photoKey=photo, createdAt=t - ago)
        DB["lostfound"][i["id"]] = i
    real = [m["id"] for m in active_members() if real_email(m["email"])]
    with_any = [m["id"] for m in active_members() if m["email"]]
    for title, body, rec, sent, status, created in (
            ("Hurricane prep", "Please secure your boats and gear before Friday's storm.", real, len(real), "sent",
             t - 20 * 86400),
            ("Spring dues reminder", "Spring dues are due by the end of the month. Thank you!", with_any, 0,
             "sending", t - 120)):
        nid = next_id("notice")
        DB["notices"][nid] = dict(id=nid, title=title, body=body, status=status, total=len(rec), recipients=rec,
                                  sentCount=sent, failedCount=0, createdAt=created, createdBy=ana["id"])
    log_message("whatsapp", "welcome", "Welcome to Seabreeze Boating Society, Sam!", sam, "+13055550103",
                status="delivered", created=t - 10 * 86400)
    log_message("whatsapp", "digest", "This week at the club: Opening regatta.", dana, "+13055550104",
                status="read", created=t - 4 * 86400)
    log_message("whatsapp", "announcement", "Seabreeze Boating Society: Dock B closed Saturday.", ben, "305555010",
                status="failed", code="invalid_number", error="Not a WhatsApp number in international form.",
                created=t - 2 * 86400)
    log_message("whatsapp", "hello", "Hello Ana! You'll get club messages here.", ana, "+13055550101",
                status="queued", created=t - 60)
    for pid, name, email, enabled, linked in (("p-101", "Ana Ruiz", "ana@club.example", True, ana["id"]),
                                              ("p-102", "Benjamin Ruiz", "ben@club.example", True, None),
                                              ("p-103", "Maintenance contractor", None, False, None)):
        DB["door_people"][pid] = dict(id=pid, name=name, email=email, enabled=enabled, linkedMemberId=linked)
    for pid, num, fac, desc in (("p-101", "1234", 56, "Front fob"), ("p-102", "2345", 56, "Key card")):
        cid = next_id("card")
        DB["door_cards"][cid] = dict(id=cid, personId=pid, credentialNumber=num, facilityCode=fac, description=desc)
    for holder, name, email, status, ago in ((ana, "Ana Ruiz", "ana@club.example", "active", 90 * 86400),
                                             (ben, "Ben Ruiz", "ben@club.example", "invited", 2 * 86400),
                                             (None, "Lucia Ruiz", "lucia@bad.invalid", "failed", 86400),
                                             (None, "Guest Skipper", "skipper@club.example", "revoked", 200 * 86400)):
        kid = next_id("key")
        DB["door_keys"][kid] = dict(id=kid, familyId=ruiz["id"], issuedBy=ana["id"],
                                    memberId=holder["id"] if holder else None, holderName=name, holderEmail=email,
                                    status=status, number=None, **{"from": None}, lastSentAt=t - ago,
                                    createdAt=t - ago)
    DB["door_events"] += [dict(type="door.request.allowed", at=t - 3600, name="Ana Ruiz", memberId=ana["id"]),
                          dict(type="door.request.denied", at=t - 3 * 3600, name="Sam Lee", memberId=sam["id"]),
                          dict(type="door.alarm.forced", at=t - 86400, name="Main", memberId=None)]
    DB["concierge"][ana["id"]] = [dict(role="user", text="What's on this week?", at=t - 7200)]
    DB["concierge"][ana["id"]].append(dict(role="assistant", text=concierge_answer("What's on this week?"), at=t - 7190))

def main():
    ap = argparse.ArgumentParser(description="In-memory stand-in for the club's website.")
    ap.add_argument("--port", type=int, default=0)
    a = ap.parse_args()
    seed()
    srv = ThreadingHTTPServer(("127.0.0.1", a.port), Handler)
    srv.daemon_threads = True
    print(f"listening on {srv.server_address[1]}", flush=True)
    try:
        srv.serve_forever()
    except KeyboardInterrupt:
        pass

if __name__ == "__main__":
    main()
