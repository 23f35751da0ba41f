// Stand-in for the hotspot platform's backend (the real one can't be had here),
// for local runs and tests of the Android app. Plain Node.js, no packages; all state is in memory
// and is re-seeded on every start.
//
//   node stubs/backend.js [--port N]      env: PORT (8787), ACCESS_TTL_SECONDS (60),
//                                              REFRESH_TTL_SECONDS (2592000), MIN_APP_VERSION (0)
//
// Paths are served under /api/v1/. Answers use the app's envelope:
//   success: { "success": true, "data": ... }
//   failure: { "success": false, "error": { "code": "...", "message": "..." } } with an HTTP error status.
'use strict';

const http = require('http');
const crypto = require('crypto');

// ─── Settings ────────────────────────────────────────────────────────────────
function argPort() {
  const i = process.argv.indexOf('--port');
  if (i !== -1) return Number(process.argv[i + 1]);
  const eq = process.argv.find((a) => a.startsWith('--port='));
  return eq ? Number(eq.slice(7)) : null;
}
const PORT = argPort() || Number(process.env.PORT) || 8787;
const ACCESS_TTL = Number(process.env.ACCESS_TTL_SECONDS) || 60;
const REFRESH_TTL = Number(process.env.REFRESH_TTL_SECONDS) || 30 * 24 * 3600;
const MIN_APP_VERSION = Number(process.env.MIN_APP_VERSION) || 0;
const PREFIX = '/api/v1';
// The slug the app sends when no network is selected (AppConfig.networkSlug).
const PLATFORM_SLUG = 'velvinor';

// ─── Helpers ─────────────────────────────────────────────────────────────────
class ApiError extends Error {
  constructor(status, code, message) { super(message); this.status = status; this.code = code; }
}
const nowMs = () => Date.now();
const iso = (ms) => (ms == null ? null : new Date(ms).toISOString());
const token = (prefix) => prefix + crypto.randomBytes(24).toString('base64url');
const money = (minor) => (minor / 100).toFixed(2);
const GB = 1024 * 1024 * 1024;
const HOUR = 3600, DAY = 24 * 3600;

let seq = 0;
const newId = (kind) => `${kind}_${String(++seq).padStart(4, '0')}`;

function hashPassword(password, salt = crypto.randomBytes(16).toString('hex')) {
  return `${salt}:${crypto.scryptSync(String(password), salt, 32).toString('hex')}`;
}
function checkPassword(password, stored) {
  const [salt, hash] = stored.split(':');
  const given = crypto.scryptSync(String(password), salt, 32);
  return crypto.timingSafeEqual(given, Buffer.from(hash, 'hex'));
}

// Accepts the forms AuthInputValidator accepts ("0771234567", "771234567", "+967 77-1234567")
// and returns the stored form "967" + 9 digits, or null.
function normalizePhone(value) {
  let p = String(value || '').trim().replace(/[\s-]/g, '').replace(/^\+/, '');
  if (/^9677[01378]\d{7}$/.test(p)) return p;
  p = p.replace(/^0/, '');
  return /^7[01378]\d{7}$/.test(p) ? '967' + p : null;
}

function required(body, ...fields) {
  for (const f of fields) {
    if (body[f] === undefined || body[f] === null || String(body[f]).trim() === '') {
      throw new ApiError(422, 'VALIDATION_ERROR', `الحقل ${f} مطلوب.`);
    }
  }
}

// ─── State (in memory) ───────────────────────────────────────────────────────
const state = {
  users: [], wallets: [], networks: [], routers: [], packages: [], cards: [], resellers: [],
  sessions: [],            // one per login: refresh token, device, network scope
  accessTokens: new Map(), // access token -> { session_id, user_id, expires_at }
  deviceKeys: [], challenges: new Map(), devices: [], feed: [], banners: [],
};

function seed() {
  const t0 = nowMs();
  const addUser = (role, phone, password, fullName, balanceMinor, extra = {}) => {
    const user = {
      id: newId('usr'), phone, password_hash: hashPassword(password), full_name: fullName, role,
      platform_admin: false, status: 'active', phone_verified: true, created_at: t0 - 90 * DAY * 1000,
      last_login_at: null, governorate_id: 'gov_01', governorate_name: 'أمانة العاصمة',
      district_id: 'dst_01', district_name: 'السبعين', feed_seen_at: null, ...extra,
    };
    state.users.push(user);
    state.wallets.push({
      id: newId('wal'), user_id: user.id, account_no: String(10000000 + state.wallets.length + 1),
      balance_minor: balanceMinor, currency: 'YER', status: 'active', updated_at: t0,
    });
    return user;
  };

  const customer = addUser('CUSTOMER', '967771234501', 'Customer@2024', 'علي محمد الصبري', 1250000);
  const owner = addUser('NETWORK_ADMIN', '967733456702', 'Owner@2024', 'خالد عبدالله النهمي', 0);
  const reseller = addUser('CUSTOMER', '967711223303', 'Reseller@2024', 'فارس ناصر العديني', 300000);
  addUser('CUSTOMER', '967700998804', 'Admin@2024', 'نبيل سعيد الأغبري', 0, { platform_admin: true });

  const network = {
    id: newId('net'), slug: 'nour-net', name: 'شبكة النور', owner_user_id: owner.id,
    portal_host: 'nour.wifi', timezone: 'Asia/Aden', primary_color: '#7C5CFF',
    support_phone: owner.phone, support_text: 'الدعم الفني', status: 'active', created_at: t0 - 60 * DAY * 1000,
  };
  state.networks.push(network);
  const router = { id: newId('rtr'), network_id: network.id, name: 'راوتر النور الرئيسي' };
  state.routers.push(router);

  const addPackage = (name, dataGb, timeHours, validityDays, priceMinor) => {
    const pkg = {
      id: newId('pkg'), network_id: network.id, name, data_bytes: dataGb * GB, time_seconds: timeHours * HOUR,
      validity_days: validityDays, price_minor: priceMinor, currency: 'YER', active: true,
    };
    state.packages.push(pkg);
    return pkg;
  };
  const addCard = (pkg, username, password) => {
    const card = {
      id: newId('crd'), network_id: pkg.network_id, router_id: router.id, package_id: pkg.id,
      username, password, status: 'available', owner_user_id: null, is_current: false, linked_at: null,
      used_bytes: 0, used_time_seconds: 0, started_at: null, last_synced_at: null,
    };
    state.cards.push(card);
    return card;
  };
  const small = addPackage('باقة 1 جيجا', 1, 24, 1, 20000);
  const big = addPackage('باقة 5 جيجا', 5, 72, 7, 80000);
  ['41001', '41002', '41003', '41004'].forEach((u, i) => addCard(small, u, String(7310 + i)));
  ['52001', '52002', '52003', '52004'].forEach((u, i) => addCard(big, u, String(8420 + i)));

  // The customer's current card: one of the 5 GB cards, bought and linked two days ago.
  const current = addCard(big, '52005', '8429');
  Object.assign(current, {
    status: 'sold', owner_user_id: customer.id, is_current: true, linked_at: t0 - 2 * DAY * 1000,
    started_at: t0 - 2 * DAY * 1000, used_bytes: Math.round(2.8 * GB), used_time_seconds: 20 * HOUR,
    last_synced_at: t0 - 5 * 60 * 1000,
  });

  state.resellers.push({
    id: newId('rsl'), user_id: reseller.id, network_id: network.id, shop_name: 'بقالة العديني',
    margin_percent: 10, balance_minor: 150000, credit_limit_minor: 0, status: 'active', created_at: t0 - 30 * DAY * 1000,
  });

  state.feed.push(
    {
      id: newId('fd'), user_id: customer.id, kind: 'wallet_entry', title: 'تم شحن محفظتك',
      body: 'أُضيف 10,000 ريال إلى محفظتك.', network_id: null, package_id: null,
      created_at: t0 - 3 * DAY * 1000, payload: { amount: '10000.00', currency: 'YER' },
    },
    {
      id: newId('fd'), user_id: customer.id, kind: 'card_alert', title: 'تنبيه استهلاك الباقة',
      body: `كرتك ${current.username} تجاوز نصف الباقة.`, network_id: network.id, package_id: big.id,
      created_at: t0 - 6 * HOUR * 1000, payload: { card_username: current.username },
    },
  );
  // Settings and security: the Android releases (APP_RELEASES="189:1.2,..." adds newer ones).
  state.otps = [];
  state.paymentTokens = new Map();
  state.releases = [];
  const addRelease = (code, name) => {
    const apk = crypto.createHash('sha512').update(`velvinor-${code}`).digest();
    state.releases.push({
      version_code: code, version_name: name, min_supported_code: 0, apk,
      apk_url: `${PREFIX}/app/releases/${code}/apk`, sha256: crypto.createHash('sha256').update(apk).digest('hex'),
      size: apk.length, notes: [`إصدار ${name}`], published_at: iso(t0),
    });
  };
  addRelease(188, '1.1');
  (process.env.APP_RELEASES || '').split(',').filter(Boolean).forEach((r) => {
    const [code, name] = r.split(':');
    addRelease(Number(code), name || code);
  });
}

// ─── Lookups and views ───────────────────────────────────────────────────────
const userById = (id) => state.users.find((u) => u.id === id);
const walletOf = (userId) => state.wallets.find((w) => w.user_id === userId);
const networkBySlug = (slug) => state.networks.find((n) => n.slug === slug);
const networkById = (id) => state.networks.find((n) => n.id === id);

function userView(u) {
  return {
    id: u.id, phone: u.phone, account_no: walletOf(u.id)?.account_no ?? null, phone_verified: u.phone_verified,
    status: u.status, last_login_at: iso(u.last_login_at), created_at: iso(u.created_at), full_name: u.full_name,
    role: u.role, governorate_id: u.governorate_id, governorate_name: u.governorate_name,
    district_id: u.district_id, district_name: u.district_name,
  };
}

function walletView(w) {
  return {
    id: w.id, account_no: w.account_no, account_no_display: w.account_no.replace(/(\d{4})(?=\d)/g, '$1 '),
    balance: money(w.balance_minor), currency: w.currency, status: w.status, updated_at: iso(w.updated_at),
  };
}

function cardView(c) {
  const pkg = state.packages.find((p) => p.id === c.package_id);
  const router = state.routers.find((r) => r.id === c.router_id);
  const remainingBytes = Math.max(0, pkg.data_bytes - c.used_bytes);
  const remainingTime = Math.max(0, pkg.time_seconds - c.used_time_seconds);
  const expiresAt = c.started_at == null ? null : c.started_at + pkg.validity_days * DAY * 1000;
  let status = 'active';
  if (expiresAt != null && expiresAt <= nowMs()) status = 'expired';
  else if (remainingBytes === 0 || remainingTime === 0) status = 'exhausted';
  return {
    id: c.id, network_id: c.network_id, router_id: c.router_id, router_name: router?.name ?? null,
    username: c.username, status,
    total_bytes: String(pkg.data_bytes), used_bytes: String(c.used_bytes), remaining_bytes: String(remainingBytes),
    total_time_seconds: pkg.time_seconds, used_time_seconds: c.used_time_seconds, remaining_time_seconds: remainingTime,
    started_at: iso(c.started_at), expires_at: iso(expiresAt), last_synced_at: iso(c.last_synced_at),
    next_check_at: iso(c.last_synced_at == null ? null : c.last_synced_at + 5 * 60 * 1000),
    active_session: null, is_current: c.is_current, linked_at: iso(c.linked_at),
  };
}

function feedView(f, seenAt) {
  const net = f.network_id ? networkById(f.network_id) : null;
  const pkg = f.package_id ? state.packages.find((p) => p.id === f.package_id) : null;
  return {
    id: f.id, kind: f.kind, title: f.title, body: f.body, network_id: f.network_id, network_name: net?.name ?? null,
    package_id: f.package_id, package_name: pkg?.name ?? null, unread: seenAt == null || f.created_at > seenAt,
    created_at: iso(f.created_at), payload: f.payload ?? null,
  };
}

function deviceKeyView(k) {
  return {
    key_id: k.key_id, device_name: k.device_name, status: k.status, active_after: iso(k.active_after),
    last_used_at: iso(k.last_used_at), created_at: iso(k.created_at),
  };
}

function appConfigView(network) {
  if (!network) {
    return {
      network_id: null, network_slug: PLATFORM_SLUG, network_name: 'إشعار', timezone: 'Asia/Aden',
      hotspot_url: '', network_probe_url: '', support_domain: null, primary_color: '#7C5CFF', logo_url: null,
      support_text: 'الدعم الفني', support_phone: null, notifications_enabled: true,
      known_hotspot_urls: state.networks.map((n) => `http://${n.portal_host}/login`),
    };
  }
  return {
    network_id: network.id, network_slug: network.slug, network_name: network.name, timezone: network.timezone,
    hotspot_url: `http://${network.portal_host}/login`, network_probe_url: `http://${network.portal_host}/status`,
    support_domain: network.portal_host, primary_color: network.primary_color, logo_url: null,
    support_text: network.support_text, support_phone: network.support_phone, notifications_enabled: true,
    known_hotspot_urls: [`http://${network.portal_host}/login`],
  };
}

// ─── Sessions and tokens ─────────────────────────────────────────────────────
function issueAccessToken(session) {
  const access = token('at_');
  state.accessTokens.set(access, { session_id: session.id, user_id: session.user_id, expires_at: nowMs() + ACCESS_TTL * 1000 });
  return access;
}

function sessionPayload(session, access) {
  return { access_token: access, refresh_token: session.refresh_token, expires_in: ACCESS_TTL, user: userView(userById(session.user_id)) };
}

function revokeSession(session) {
  session.revoked_at = nowMs();
  for (const [t, info] of state.accessTokens) if (info.session_id === session.id) state.accessTokens.delete(t);
}

// The network a login is scoped to: the requested one when the user owns it or resells for it,
// otherwise the owner's first network, otherwise none.
function scopeNetwork(user, slug) {
  const mine = (n) => n.owner_user_id === user.id
    || state.resellers.some((r) => r.user_id === user.id && r.network_id === n.id && r.status === 'active');
  const asked = slug ? networkBySlug(slug) : null;
  if (asked && mine(asked)) return asked;
  return state.networks.find((n) => n.owner_user_id === user.id) || null;
}

// Every route needs a valid access token unless declared with { auth: false }.
// A missing, unknown, expired or revoked token gets 401, which the app answers by renewing once.
function authenticate(ctx) {
  const m = /^Bearer\s+(\S+)$/i.exec(ctx.headers.authorization || '');
  if (!m) throw new ApiError(401, 'AUTH_REQUIRED', 'تسجيل الدخول مطلوب.');
  const info = state.accessTokens.get(m[1]);
  if (!info) throw new ApiError(401, 'AUTH_TOKEN_INVALID', 'انتهت الجلسة. سجّل الدخول من جديد.');
  if (info.expires_at <= nowMs()) {
    state.accessTokens.delete(m[1]);
    throw new ApiError(401, 'AUTH_TOKEN_EXPIRED', 'انتهت صلاحية الجلسة.');
  }
  const session = state.sessions.find((s) => s.id === info.session_id);
  const user = userById(info.user_id);
  if (!session || session.revoked_at) throw new ApiError(401, 'AUTH_TOKEN_INVALID', 'انتهت الجلسة. سجّل الدخول من جديد.');
  if (!user || user.status !== 'active') throw new ApiError(403, 'ACCOUNT_SUSPENDED', 'هذا الحساب موقوف.');
  ctx.session = session;
  ctx.user = user;
}

// ─── Router ──────────────────────────────────────────────────────────────────
const routes = [];
function route(method, pattern, handler, opts = {}) {
  const keys = [];
  const re = new RegExp('^' + pattern.replace(/:(\w+)/g, (_, k) => { keys.push(k); return '([^/]+)'; }) + '/?$');
  routes.push({ method, re, keys, handler, auth: opts.auth !== false });
}

// App
route('GET', '/app/health', () => ({
  status: 'ok', service: 'hotspot-api', time: iso(nowMs()), uptime_seconds: Math.round(process.uptime()),
}), { auth: false });

route('GET', '/app/config', (ctx) => {
  if (ctx.slug && ctx.slug !== PLATFORM_SLUG && !ctx.network) {
    throw new ApiError(404, 'NETWORK_NOT_RESOLVED', 'لم يتم التعرف على الشبكة.');
  }
  return appConfigView(ctx.network);
}, { auth: false });

route('GET', '/app/banners', () => {
  const banners = state.banners.filter((b) => b.is_active).sort((a, b) => a.sort_order - b.sort_order);
  return { banners, max_active: 10 };
}, { auth: false });

// Auth
route('POST', '/auth/login', (ctx) => {
  required(ctx.body, 'phone', 'password');
  const phone = normalizePhone(ctx.body.phone);
  const user = phone && state.users.find((u) => u.phone === phone);
  if (!user || !checkPassword(ctx.body.password, user.password_hash)) {
    throw new ApiError(401, 'AUTH_INVALID_CREDENTIALS', 'رقم الهاتف أو كلمة المرور غير صحيحة');
  }
  if (user.status !== 'active') throw new ApiError(403, 'ACCOUNT_SUSPENDED', 'هذا الحساب موقوف.');
  const network = scopeNetwork(user, ctx.slug);
  const session = {
    id: newId('ses'), user_id: user.id, refresh_token: token('rt_'), refresh_expires_at: nowMs() + REFRESH_TTL * 1000,
    network_id: network?.id ?? null, device_uuid: ctx.body.device_uuid ?? null, device_name: ctx.body.device_name ?? null,
    created_at: nowMs(), revoked_at: null,
  };
  state.sessions.push(session);
  user.last_login_at = nowMs();
  return sessionPayload(session, issueAccessToken(session));
}, { auth: false });

route('POST', '/auth/refresh', (ctx) => {
  required(ctx.body, 'refresh_token');
  const session = state.sessions.find((s) => s.refresh_token === ctx.body.refresh_token);
  if (!session || session.revoked_at || session.refresh_expires_at <= nowMs()) {
    throw new ApiError(401, 'AUTH_REFRESH_INVALID', 'انتهت الجلسة. سجّل الدخول من جديد.');
  }
  const user = userById(session.user_id);
  if (!user || user.status !== 'active') throw new ApiError(403, 'ACCOUNT_SUSPENDED', 'هذا الحساب موقوف.');
  // Rotation: the used refresh token stops working.
  session.refresh_token = token('rt_');
  session.refresh_expires_at = nowMs() + REFRESH_TTL * 1000;
  return sessionPayload(session, issueAccessToken(session));
}, { auth: false });

route('GET', '/auth/me', (ctx) => userView(ctx.user));

// Sent with the refresh token only (no access token), so it is public.
route('POST', '/auth/logout', (ctx) => {
  const session = ctx.body.refresh_token && state.sessions.find((s) => s.refresh_token === ctx.body.refresh_token);
  if (session && !session.revoked_at) revokeSession(session);
  return { logged_out: true };
}, { auth: false });

route('POST', '/auth/logout-all', (ctx) => {
  state.sessions.filter((s) => s.user_id === ctx.user.id && !s.revoked_at).forEach(revokeSession);
  return { logged_out: true };
});

route('GET', '/auth/device-keys', (ctx) => ({
  mode: 'observe',
  keys: state.deviceKeys.filter((k) => k.user_id === ctx.user.id && k.status !== 'revoked').map(deviceKeyView),
}));

route('POST', '/auth/device-keys', (ctx) => {
  required(ctx.body, 'public_key');
  const der = Buffer.from(String(ctx.body.public_key), 'base64');
  try {
    crypto.createPublicKey({ key: der, format: 'der', type: 'spki' });
  } catch {
    throw new ApiError(422, 'VALIDATION_ERROR', 'المفتاح العام غير صالح.');
  }
  // Same id the app computes: SHA-256 of the SubjectPublicKeyInfo bytes, first 32 hex chars.
  const keyId = crypto.createHash('sha256').update(der).digest('hex').slice(0, 32);
  let key = state.deviceKeys.find((k) => k.user_id === ctx.user.id && k.key_id === keyId);
  if (!key) {
    key = {
      key_id: keyId, user_id: ctx.user.id, public_key_der: der, device_name: ctx.body.device_name ?? null,
      // A user's first phone is trusted at once; a further one waits for approval from a trusted one.
      status: 'active', active_after: null, last_used_at: null, created_at: nowMs(),
    };
    if (state.deviceKeys.some((k) => k.user_id === ctx.user.id && k.status === 'active')) {
      Object.assign(key, { status: 'pending', active_after: nowMs() + DAY * 1000 });
    }
    state.deviceKeys.push(key);
  } else if (ctx.body.device_name) {
    key.device_name = ctx.body.device_name;
  }
  return { mode: 'observe', ...deviceKeyView(key) };
});

// One-time challenge for a device proof ("<keyId>.<challenge>.<signature>" in X-Device-Proof).
route('POST', '/auth/device-keys/challenge', (ctx) => {
  const challenge = crypto.randomBytes(24).toString('base64url');
  state.challenges.set(challenge, { user_id: ctx.user.id, expires_at: nowMs() + 120 * 1000 });
  return { challenge, expires_in: 120 };
});

// Devices (push)
route('POST', '/devices/register', (ctx) => {
  required(ctx.body, 'device_uuid', 'fcm_token');
  let device = state.devices.find((d) => d.user_id === ctx.user.id && d.device_uuid === ctx.body.device_uuid);
  if (!device) {
    device = { id: newId('dev'), user_id: ctx.user.id, device_uuid: ctx.body.device_uuid, created_at: nowMs() };
    state.devices.push(device);
  }
  Object.assign(device, {
    device_name: ctx.body.device_name ?? device.device_name ?? null, fcm_token: ctx.body.fcm_token,
    platform: ctx.body.platform ?? 'ANDROID', network_id: ctx.network?.id ?? null, updated_at: nowMs(),
  });
  return { registered: true, device_id: device.id, platform: device.platform };
});

// Platform back office
route('GET', '/platform/me', (ctx) => ({
  platform_admin: ctx.user.platform_admin, user_id: ctx.user.id, phone: ctx.user.phone, full_name: ctx.user.full_name,
  two_factor: ctx.user.platform_admin ? { enabled: false, verified: false, verified_until: null } : null,
}));

// Wallet
route('GET', '/wallet', (ctx) => {
  const wallet = walletOf(ctx.user.id);
  if (!wallet) throw new ApiError(404, 'WALLET_NOT_FOUND', 'لا توجد محفظة لهذا الحساب.');
  return { wallet: walletView(wallet) };
});

// Cards
route('GET', '/cards/current', (ctx) => {
  const card = state.cards.find((c) => c.owner_user_id === ctx.user.id && c.is_current);
  return { current_card: card ? cardView(card) : null };
});

// Notifications
route('GET', '/notifications/feed', (ctx) => {
  const seenAt = ctx.user.feed_seen_at;
  const items = state.feed.filter((f) => f.user_id === ctx.user.id)
    .sort((a, b) => b.created_at - a.created_at).map((f) => feedView(f, seenAt));
  return { items, unread_count: items.filter((i) => i.unread).length, seen_at: iso(seenAt) };
});

// ─── HTTP plumbing ───────────────────────────────────────────────────────────
function send(res, status, payload) {
  const body = JSON.stringify(payload);
  res.writeHead(status, { 'Content-Type': 'application/json; charset=utf-8', 'Content-Length': Buffer.byteLength(body) });
  res.end(body);
}
const sendError = (res, e) => send(res, e.status, { success: false, error: { code: e.code, message: e.message } });

function readBody(req) {
  return new Promise((resolve, reject) => {
    const chunks = [];
    let size = 0;
    req.on('data', (c) => {
      size += c.length;
      if (size > 1024 * 1024) reject(new ApiError(413, 'PAYLOAD_TOO_LARGE', 'حجم الطلب كبير جداً.'));
      else chunks.push(c);
    });
    req.on('end', () => {
      const text = Buffer.concat(chunks).toString('utf8').trim();
      if (!text) return resolve({});
      try {
        const parsed = JSON.parse(text);
        resolve(parsed && typeof parsed === 'object' ? parsed : {});
      } catch {
        reject(new ApiError(400, 'INVALID_JSON', 'صيغة الطلب غير صحيحة.'));
      }
    });
    req.on('error', reject);
  });
}

// Settings and security: locations, profile, password, payment PIN (with an OTP reset), payment
// device keys, sessions, account deletion and the app-release check.
const LOCATIONS = [
  { id: 'gov_01', name: 'أمانة العاصمة', districts: [['dst_01', 'السبعين'], ['dst_02', 'معين'], ['dst_03', 'التحرير']] },
  { id: 'gov_02', name: 'عدن', districts: [['dst_11', 'كريتر'], ['dst_12', 'المنصورة']] },
  { id: 'gov_03', name: 'تعز', districts: [['dst_21', 'القاهرة'], ['dst_22', 'المظفر']] },
];
const PIN_MAX_TRIES = 5;
const govById = (id) => LOCATIONS.find((g) => g.id === id);

route('GET', '/locations/governorates', () => ({
  governorates: LOCATIONS.map((g) => ({ id: g.id, name: g.name, district_count: g.districts.length })),
}), { auth: false });

route('GET', '/locations/governorates/:id/districts', (ctx) => {
  const gov = govById(ctx.params.id);
  if (!gov) throw new ApiError(404, 'NOT_FOUND', 'المحافظة غير موجودة.');
  return { districts: gov.districts.map(([id, name]) => ({ id, name })) };
}, { auth: false });

route('PATCH', '/auth/profile', (ctx) => {
  const { full_name: name, governorate_id: govId, district_id: dstId } = ctx.body;
  if (name !== undefined) {
    if (String(name).trim().length < 2) throw new ApiError(422, 'VALIDATION_ERROR', 'الاسم قصير جداً.');
    ctx.user.full_name = String(name).trim();
  }
  if (govId !== undefined) {
    const gov = govById(govId);
    const dst = gov && gov.districts.find(([id]) => id === dstId);
    if (!dst) throw new ApiError(422, 'VALIDATION_ERROR', 'اختر المحافظة والمديرية.');
    Object.assign(ctx.user, { governorate_id: gov.id, governorate_name: gov.name, district_id: dst[0], district_name: dst[1] });
  }
  return userView(ctx.user);
});

function requirePassword(user, password) {
  if (!password || !checkPassword(password, user.password_hash)) {
    throw new ApiError(422, 'AUTH_CURRENT_PASSWORD_INVALID', 'كلمة المرور الحالية غير صحيحة.');
  }
}
const otherSessions = (ctx) => state.sessions.filter((s) => s.user_id === ctx.user.id && !s.revoked_at && s.id !== ctx.session.id);

route('POST', '/auth/change-password', (ctx) => {
  required(ctx.body, 'current_password', 'new_password', 'new_password_confirmation');
  requirePassword(ctx.user, ctx.body.current_password);
  const next = String(ctx.body.new_password);
  if (next.length < 8) throw new ApiError(422, 'VALIDATION_ERROR', 'كلمة المرور الجديدة 8 أحرف على الأقل.');
  if (next !== String(ctx.body.new_password_confirmation)) throw new ApiError(422, 'VALIDATION_ERROR', 'كلمتا المرور غير متطابقتين.');
  ctx.user.password_hash = hashPassword(next);
  otherSessions(ctx).forEach(revokeSession);
  return { password_changed: true, kept_this_device: true };
});

function pinView(user) {
  return {
    has_pin: !!user.pin_hash, updated_at: iso(user.pin_updated_at), locked_until: iso(user.pin_locked_until),
    payment_auth: user.payment_auth ?? 'none',
  };
}
function savePin(user, pin) {
  if (!/^\d{4}$/.test(String(pin))) throw new ApiError(422, 'VALIDATION_ERROR', 'الرمز 4 أرقام.');
  Object.assign(user, { pin_hash: hashPassword(pin), pin_updated_at: nowMs(), pin_tries: 0, pin_locked_until: null });
  return pinView(user);
}
// A wrong PIN counts; the fifth in a row locks the PIN for 15 minutes.
function checkPin(user, pin) {
  if (!user.pin_hash) throw new ApiError(409, 'PIN_NOT_SET', 'أنشئ رمزك الشخصي أولاً.');
  if (user.pin_locked_until && user.pin_locked_until > nowMs()) throw new ApiError(423, 'PIN_LOCKED', 'الرمز موقوف مؤقتاً بعد محاولات خاطئة. حاول لاحقاً.');
  if (!checkPassword(String(pin ?? ''), user.pin_hash)) {
    user.pin_tries = (user.pin_tries || 0) + 1;
    if (user.pin_tries >= PIN_MAX_TRIES) Object.assign(user, { pin_tries: 0, pin_locked_until: nowMs() + 15 * 60 * 1000 });
    throw new ApiError(422, 'PIN_INVALID', 'الرمز الشخصي غير صحيح.');
  }
  user.pin_tries = 0;
}

route('GET', '/auth/pin', (ctx) => pinView(ctx.user));

route('POST', '/auth/pin/set', (ctx) => {
  requirePassword(ctx.user, ctx.body.password);
  return savePin(ctx.user, ctx.body.pin);
});

route('POST', '/auth/pin/change', (ctx) => {
  checkPin(ctx.user, ctx.body.current_pin);
  return savePin(ctx.user, ctx.body.new_pin);
});

route('POST', '/auth/pin/verify', (ctx) => {
  checkPin(ctx.user, ctx.body.pin);
  const paymentToken = token('pt_');
  state.paymentTokens.set(paymentToken, { user_id: ctx.user.id, expires_at: nowMs() + 120 * 1000 });
  return { valid: true, payment_token: paymentToken };
});

route('POST', '/auth/payment-auth', (ctx) => {
  if (!['none', 'biometric', 'pin'].includes(ctx.body.mode)) throw new ApiError(422, 'VALIDATION_ERROR', 'طريقة تأكيد غير معروفة.');
  ctx.user.payment_auth = ctx.body.mode;
  return pinView(ctx.user);
});

// The PIN reset's OTP goes by inbound WhatsApp: the user sends the code from their own phone,
// and the WhatsApp gateway reports the message to POST /otp/inbound.
route('POST', '/auth/pin/reset/request', (ctx) => {
  requirePassword(ctx.user, ctx.body.password);
  const otp = {
    id: newId('otp'), user_id: ctx.user.id, phone: ctx.user.phone, purpose: 'pin_reset',
    code: String(crypto.randomInt(100000, 1000000)), received: false, expires_at: nowMs() + 10 * 60 * 1000,
  };
  state.otps.push(otp);
  return {
    verification_id: otp.id, expires_in: 600, resend_after: 60, message: 'أرسل الرمز عبر واتساب.',
    channel: 'whatsapp_inbound', whatsapp_number: '967780000000', whatsapp_text: `رمز التحقق ${otp.code}`, code: otp.code,
  };
});

route('POST', '/otp/inbound', (ctx) => {
  required(ctx.body, 'from', 'text');
  const from = normalizePhone(ctx.body.from);
  const otp = state.otps.find((o) => o.phone === from && !o.received && o.expires_at > nowMs() && String(ctx.body.text).includes(o.code));
  if (otp) otp.received = true;
  return { matched: !!otp };
}, { auth: false });

route('POST', '/auth/pin/reset/verify', (ctx) => {
  const otp = state.otps.find((o) => o.id === ctx.body.verification_id && o.user_id === ctx.user.id);
  if (!otp || otp.expires_at <= nowMs() || otp.used) throw new ApiError(422, 'OTP_EXPIRED', 'انتهت صلاحية رمز التحقق. ابدأ من جديد.');
  if (String(ctx.body.code) !== otp.code) throw new ApiError(422, 'OTP_INVALID', 'رمز التحقق غير صحيح.');
  if (!otp.received) throw new ApiError(409, 'OTP_PENDING', 'لم تصل رسالتك بعد.');
  otp.used = true;
  otp.reset_token = token('prt_');
  return { verified: true, reset_token: otp.reset_token };
});

route('POST', '/auth/pin/reset', (ctx) => {
  const otp = state.otps.find((o) => o.reset_token && o.reset_token === ctx.body.reset_token && o.user_id === ctx.user.id);
  if (!otp) throw new ApiError(422, 'INVALID_RESET_TOKEN', 'انتهت صلاحية التحقق. ابدأ من جديد.');
  const view = savePin(ctx.user, ctx.body.new_pin);
  otp.reset_token = null;
  return view;
});

const myKey = (ctx) => {
  const key = state.deviceKeys.find((k) => k.user_id === ctx.user.id && k.key_id === ctx.params.id && k.status !== 'revoked');
  if (!key) throw new ApiError(404, 'NOT_FOUND', 'الجوال غير موجود.');
  return key;
};

route('POST', '/auth/device-keys/:id/approve', (ctx) => {
  const key = myKey(ctx);
  Object.assign(key, { status: 'active', active_after: null });
  return deviceKeyView(key);
});

route('DELETE', '/auth/device-keys/:id', (ctx) => {
  myKey(ctx).status = 'revoked';
  return { removed: true };
});

route('GET', '/auth/sessions', (ctx) => ({
  sessions: state.sessions.filter((s) => s.user_id === ctx.user.id && !s.revoked_at).map((s) => ({
    id: s.id, name: s.device_name, platform: 'android', current: s.id === ctx.session.id,
    signed_in_at: iso(s.created_at), last_active_at: iso(s.last_active_at ?? s.created_at),
    networks: s.network_id ? [networkById(s.network_id).name] : [],
  })),
}));

route('POST', '/auth/sessions/:id/revoke', (ctx) => {
  const session = state.sessions.find((s) => s.id === ctx.params.id && s.user_id === ctx.user.id && !s.revoked_at);
  if (!session) throw new ApiError(404, 'NOT_FOUND', 'الجلسة غير موجودة.');
  revokeSession(session);
  return { revoked: 1 };
});

route('POST', '/auth/sessions/revoke-others', (ctx) => {
  const others = otherSessions(ctx);
  others.forEach(revokeSession);
  return { revoked: others.length };
});

// The account's phone is freed and every session ends, so it can't sign in again.
route('POST', '/auth/account/delete', (ctx) => {
  ctx.user.status = 'deleted';
  ctx.user.phone = `deleted:${ctx.user.id}`;
  state.sessions.filter((s) => s.user_id === ctx.user.id && !s.revoked_at).forEach(revokeSession);
  return { deleted: true };
});

// The newest Android release; the app offers it when its version_code is above the app's.
route('GET', '/app/releases/latest', () => {
  const release = state.releases.reduce((a, b) => (!a || b.version_code > a.version_code ? b : a), null);
  if (!release) return { release: null };
  const { apk, ...view } = release;
  return { release: view };
}, { auth: false });

// The APK's bytes themselves, not an envelope.
route('GET', '/app/releases/:code/apk', (ctx) => {
  const release = state.releases.find((r) => String(r.version_code) === ctx.params.code);
  if (!release) throw new ApiError(404, 'NOT_FOUND', 'الإصدار غير موجود.');
  return release.apk;
}, { auth: false });

async function handle(req, res) {
  const url = new URL(req.url, 'http://127.0.0.1');
  if (!url.pathname.startsWith(PREFIX + '/')) throw new ApiError(404, 'NOT_FOUND', 'المسار غير موجود.');
  const path = url.pathname.slice(PREFIX.length).replace(/\/{2,}/g, '/');
  const candidates = routes.map((r) => ({ r, m: r.re.exec(path) })).filter((x) => x.m);
  if (candidates.length === 0) throw new ApiError(404, 'NOT_FOUND', 'المسار غير موجود.');
  const hit = candidates.find((x) => x.r.method === req.method);
  if (!hit) throw new ApiError(405, 'METHOD_NOT_ALLOWED', 'الطريقة غير مسموحة لهذا المسار.');

  // The app sends its build number in X-App-Version; below MIN_APP_VERSION it must update.
  const version = Number(req.headers['x-app-version']);
  if (MIN_APP_VERSION && path !== '/app/health' && Number.isFinite(version) && version < MIN_APP_VERSION) {
    throw new ApiError(426, 'APP_UPDATE_REQUIRED', 'يلزم تحديث التطبيق إلى آخر إصدار للمتابعة.');
  }

  const slug = (req.headers['x-network-slug'] || '').trim() || null;
  const ctx = {
    req, method: req.method, path, query: url.searchParams, headers: req.headers,
    params: Object.fromEntries(hit.r.keys.map((k, i) => [k, decodeURIComponent(hit.m[i + 1])])),
    slug, network: slug ? networkBySlug(slug) || null : null,
    body: req.method === 'GET' || req.method === 'DELETE' ? {} : await readBody(req),
    user: null, session: null,
  };
  if (hit.r.auth) authenticate(ctx);
  const data = await hit.r.handler(ctx);
  if (Buffer.isBuffer(data)) return res.writeHead(200, { 'Content-Type': 'application/octet-stream', 'Content-Length': data.length }).end(data);
  send(res, 200, { success: true, data });
}

seed();
const server = http.createServer((req, res) => {
  handle(req, res).catch((e) => {
    if (e instanceof ApiError) return sendError(res, e);
    console.error(e);
    sendError(res, new ApiError(500, 'SERVER_ERROR', 'حدث خطأ في الخادم.'));
  });
});
server.listen(PORT, '127.0.0.1', () => console.log(`listening on http://127.0.0.1:${PORT}`));
