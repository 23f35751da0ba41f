// Stand-in for a partner network's MikroTik hotspot pages (a router can't be had here), for local
// runs and tests of the Android app's portal detection and card monitor. Plain Node.js, no
// packages; all state is in memory.
//
//   node stubs/hotspot.js [--port N]   env: PORT (8790), HOTSPOT_NAME (شبكة النور),
//                                           RATE_BYTES_PER_SECOND (0: data used while signed in)
//
// Like a router's hotspot, it knows a signed-in client by its address: POST /login with a card's
// username and password signs that address in; GET /status then shows the card's remaining data
// and time (its limits less what was used, the time counting while signed in), and /json/status the
// same as JSON, as a hotspot's JSON status template does; /logout signs out.
// A client that is not signed in is sent to /login. The cards are the backend stand-in's seeded
// hotspot cards, each with its password equal to its username.
'use strict';

const http = require('http');

const arg = (name) => {
  const i = process.argv.indexOf(`--${name}`);
  return i === -1 ? null : process.argv[i + 1];
};
const PORT = Number(arg('port')) || Number(process.env.PORT) || 8790;
const NAME = process.env.HOTSPOT_NAME || 'شبكة النور';
const RATE = Number(process.env.RATE_BYTES_PER_SECOND) || 0;
const MB = 1024 * 1024, GB = 1024 * MB, HOUR = 3600, DAY = 24 * HOUR;

// username → { limitBytes, usedBytes, limitSeconds, usedSeconds }; sessions: address → { user, since }.
const users = new Map();
const card = (name, limitBytes, usedBytes, limitSeconds, usedSeconds) =>
  users.set(name, { limitBytes, usedBytes, limitSeconds, usedSeconds });
for (const n of ['41001', '41003', '41004']) card(n, 1 * GB, 0, 7 * DAY, 0);
for (const n of ['52001', '52002', '52003', '52004']) card(n, 5 * GB, 0, 30 * DAY, 0);
card('52005', 5 * GB, 3.2 * GB, 30 * DAY, 12 * DAY);
card('41002', 1 * GB, 1 * GB - 150 * MB, 7 * DAY, 6 * DAY);
const sessions = new Map();

// What a session has used so far: the stored use plus the time (and rate) since it signed in.
function usage(session) {
  const u = users.get(session.user);
  const seconds = Math.floor((Date.now() - session.since) / 1000);
  return {
    bytesLeft: Math.max(0, u.limitBytes - u.usedBytes - RATE * seconds),
    secondsLeft: Math.max(0, u.limitSeconds - u.usedSeconds - seconds),
    uptime: seconds,
  };
}
// Ends a session, keeping its use on the card.
function end(address) {
  const s = sessions.get(address);
  if (!s) return;
  const u = users.get(s.user);
  const seconds = Math.floor((Date.now() - s.since) / 1000);
  u.usedBytes += RATE * seconds;
  u.usedSeconds += seconds;
  sessions.delete(address);
}

const mib = (bytes) => `${(bytes / MB).toFixed(1)} MiB`;
const clock = (s) => {
  const d = Math.floor(s / DAY), rest = s % DAY;
  const hms = [Math.floor(rest / HOUR), Math.floor((rest % HOUR) / 60), rest % 60].map((x) => String(x).padStart(2, '0')).join(':');
  return d > 0 ? `${d}d ${hms}` : hms;
};
const escape = (s) => String(s).replace(/[&<>"]/g, (c) => ({ '&': '&amp;', '<': '&lt;', '>': '&gt;', '"': '&quot;' }[c]));

function page(title, body) {
  return `<!DOCTYPE html><html dir="rtl"><head><meta charset="utf-8"><title>${escape(NAME)} - ${title}</title></head>` +
    `<body><h1>${escape(NAME)}</h1>${body}<p>mikrotik hotspot</p></body></html>`;
}
function loginPage(error) {
  return page('hotspot login',
    (error ? `<p class="error">${escape(error)}</p>` : '') +
    '<form name="login" action="/login" method="post">' +
    '<input name="username" type="text"><input name="password" type="password">' +
    '<input type="hidden" name="dst" value=""><button type="submit">دخول</button></form>');
}
function statusPage(session) {
  const u = usage(session);
  return page('status',
    `<table><tr><td>اسم المستخدم</td><td>${escape(session.user)}</td></tr>` +
    `<tr><td>التحميل المتبقي:</td><td>${mib(u.bytesLeft)}</td></tr>` +
    `<tr><td>الوقت المتبقي:</td><td>${clock(u.secondsLeft)}</td></tr>` +
    `<tr><td>uptime</td><td>${clock(u.uptime)}</td></tr></table>` +
    '<a href="/logout">تسجيل الخروج</a>');
}

function send(res, status, html, headers = {}) {
  res.writeHead(status, { 'Content-Type': 'text/html; charset=utf-8', 'Cache-Control': 'no-cache', ...headers });
  res.end(html);
}
const redirect = (res, to) => send(res, 302, '', { Location: to });

function handle(req, res, body) {
  const address = req.socket.remoteAddress;
  const path = new URL(req.url, 'http://hotspot').pathname;
  const session = sessions.get(address);
  if (path === '/login' && req.method === 'POST') {
    const form = new URLSearchParams(body);
    const user = users.get(String(form.get('username') || '').trim());
    if (!user || form.get('password') !== form.get('username')) {
      return send(res, 200, loginPage('اسم المستخدم أو كلمة المرور غير صحيحة'));
    }
    end(address);
    sessions.set(address, { user: form.get('username').trim(), since: Date.now() });
    const left = usage(sessions.get(address));
    if (left.bytesLeft === 0 || left.secondsLeft === 0) {
      end(address);
      return send(res, 200, loginPage('انتهى رصيد الكرت'));
    }
    return redirect(res, form.get('dst') || '/status');
  }
  if (path === '/' || path === '/login' || path === '/login.html') {
    return session ? redirect(res, '/status') : send(res, 200, loginPage(null));
  }
  if (path === '/status') {
    if (!session) return redirect(res, '/login');
    const left = usage(session);
    // A card used up is signed out, as the router does.
    if (left.bytesLeft === 0 || left.secondsLeft === 0) {
      end(address);
      return redirect(res, '/login');
    }
    return send(res, 200, statusPage(session));
  }
  if (path === '/json/status') {
    const left = session && usage(session);
    res.writeHead(200, { 'Content-Type': 'application/json', 'Cache-Control': 'no-cache' });
    return res.end(JSON.stringify(!session ? { logged_in: 'no' } : {
      logged_in: 'yes', username: session.user, remain_bytes_total: String(left.bytesLeft),
      session_time_left: String(left.secondsLeft), uptime: String(left.uptime),
    }));
  }
  if (path === '/logout') {
    end(address);
    return send(res, 200, page('logout', '<p>تم تسجيل الخروج</p><a href="/login">دخول</a>'));
  }
  return send(res, 404, page('404', '<p>not found</p>'));
}

http.createServer((req, res) => {
  let body = '';
  req.on('data', (chunk) => { body += chunk; });
  req.on('end', () => handle(req, res, body));
}).listen(PORT, '127.0.0.1', () => console.log(`hotspot stand-in on http://127.0.0.1:${PORT}/`));
