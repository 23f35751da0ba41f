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
  // Customer: alert rules, and the customer's operations (a purchase this week, one last month,
  // a top-up this week).
  state.cardAlerts = [];
  state.networkAlerts = [];
  const op = (kind, title, direction, amountMinor, daysAgo, extra = {}) => ({
    id: newId('op'), user_id: customer.id, kind, status: 'success', title, reference: `REF-${seq}`,
    subscriber_name: null, subscriber_phone: null, network_name: network.name, direction, amount_minor: amountMinor,
    created_at: t0 - daysAgo * DAY * 1000, can_view_cards: kind === 'card_purchase', can_print_receipt: kind === 'card_purchase', ...extra,
  });
  state.operations = [
    op('card_purchase', 'شراء كرت باقة 5 جيجا', 'debit', 80000, 2),
    op('wallet_topup', 'شحن المحفظة', 'credit', 1000000, 3, { network_name: null }),
    op('card_purchase', 'شراء كرت باقة 1 جيجا', 'debit', 20000, 20),
  ];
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
      status: 'active', active_after: null, last_used_at: null, created_at: nowMs(),
    };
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

// Customer: linking cards, card details and history, usage alerts, the feed, operations
const MB = 1024 * 1024;
const RANGE_DAYS = { day: 1, week: 7, month: 30 };

function myCard(ctx) {
  const card = state.cards.find((c) => c.id === ctx.params.id && c.owner_user_id === ctx.user.id);
  if (!card) throw new ApiError(404, 'CARD_NOT_FOUND', 'الكرت غير موجود في حسابك.');
  return card;
}

// A card's alert rule: its own, else its network's, else the defaults (200 MB and 24 hours).
function cardAlertRule(card) {
  const own = state.cardAlerts.find((a) => a.card_id === card.id);
  const net = state.networkAlerts.find((a) => a.network_id === card.network_id && a.user_id === card.owner_user_id);
  const rule = own || net;
  const channels = own ? own.channels : ['push', 'whatsapp'];
  return {
    card_id: card.id, username: card.username, network_id: card.network_id, network_name: networkById(card.network_id)?.name ?? null,
    source: own ? 'card' : net ? 'network' : 'default',
    app_alert_enabled: own ? channels.includes('push') : net ? net.app_alert_enabled : true,
    whatsapp_alert_enabled: own ? channels.includes('whatsapp') : net ? net.whatsapp_alert_enabled : true,
    data_alert_enabled: rule ? rule.data_alert_enabled : true, data_threshold_bytes: rule ? rule.data_threshold_bytes : String(200 * MB),
    time_alert_enabled: rule ? rule.time_alert_enabled : true, time_threshold_seconds: rule ? rule.time_threshold_seconds : DAY,
  };
}

function networkAlertView(userId, network) {
  const rule = state.networkAlerts.find((a) => a.network_id === network.id && a.user_id === userId);
  return {
    network_id: network.id, network_name: network.name, configured: !!rule,
    app_alert_enabled: rule ? rule.app_alert_enabled : true, whatsapp_alert_enabled: rule ? rule.whatsapp_alert_enabled : true,
    data_alert_enabled: rule ? rule.data_alert_enabled : true, data_threshold_bytes: rule ? rule.data_threshold_bytes : String(200 * MB),
    time_alert_enabled: rule ? rule.time_alert_enabled : true, time_threshold_seconds: rule ? rule.time_threshold_seconds : DAY,
  };
}

function setCardAlert(card, body) {
  let prefs = state.cardAlerts.find((a) => a.card_id === card.id);
  if (!prefs) {
    prefs = { id: newId('alp'), card_id: card.id, account_type: 'hotspot', channels: ['push', 'whatsapp'], created_at: nowMs() };
    state.cardAlerts.push(prefs);
  }
  Object.assign(prefs, {
    data_alert_enabled: body.data_alert_enabled !== false, data_threshold_bytes: String(body.data_threshold_bytes),
    time_alert_enabled: body.time_alert_enabled !== false, time_threshold_seconds: Number(body.time_threshold_seconds),
    updated_at: nowMs(),
  });
  if (Array.isArray(body.channels)) prefs.channels = body.channels.filter((c) => c === 'push' || c === 'whatsapp');
  return prefs;
}

const alertPrefsView = (p) => p && ({
  id: p.id, card_id: p.card_id, pppoe_account_id: null, account_type: p.account_type,
  data_alert_enabled: p.data_alert_enabled, data_threshold_bytes: p.data_threshold_bytes,
  time_alert_enabled: p.time_alert_enabled, time_threshold_seconds: p.time_threshold_seconds,
  channels: p.channels, created_at: iso(p.created_at), updated_at: iso(p.updated_at),
});

// The network a portal address belongs to.
function networkOfPortal(value) {
  const host = String(value || '').replace(/^https?:\/\//, '').split(/[/:]/)[0].toLowerCase();
  return host ? state.networks.find((n) => n.portal_host === host) : null;
}

route('POST', '/app/identify-network', (ctx) => {
  const network = networkOfPortal(ctx.body.portal_url) || networkOfPortal(ctx.body.checked_url);
  return network && network.status === 'active'
    ? { licensed: true, match: 'portal_host', network: appConfigView(network) }
    : { licensed: false, match: null, network: null };
}, { auth: false });

route('GET', '/hotspot/link-status', (ctx) => {
  const card = state.cards.find((c) => c.owner_user_id === ctx.user.id && c.is_current);
  return { has_current_card: !!card, current_card: card ? cardView(card) : null };
});

// Links a card by its number (on the network the portal or its name points at, when given) and
// makes it the user's current card, with the alert thresholds chosen.
route('POST', '/hotspot/link-card-now', (ctx) => {
  required(ctx.body, 'hotspot_username', 'data_threshold_bytes', 'time_threshold_seconds');
  const byPortal = networkOfPortal(ctx.body.portal_host);
  const byName = state.networks.find((n) => n.name === ctx.body.network_name);
  const network = byPortal || byName || null;
  const username = String(ctx.body.hotspot_username).trim();
  const card = state.cards.find((c) => c.username === username && (!network || c.network_id === network.id));
  if (!card) throw new ApiError(404, 'CARD_NOT_FOUND', 'لم نجد كرتاً بهذا الرقم في الشبكة.');
  if (card.owner_user_id && card.owner_user_id !== ctx.user.id) {
    throw new ApiError(409, 'CARD_ALREADY_LINKED', 'هذا الكرت مربوط بحساب آخر.');
  }
  state.cards.filter((c) => c.owner_user_id === ctx.user.id).forEach((c) => { c.is_current = false; });
  Object.assign(card, {
    owner_user_id: ctx.user.id, is_current: true, linked_at: nowMs(),
    status: card.status === 'available' ? 'sold' : card.status, started_at: card.started_at ?? nowMs(), last_synced_at: nowMs(),
  });
  setCardAlert(card, ctx.body);
  const net = networkById(card.network_id);
  return {
    linked: true, verification: 'matched', stored_on_device: false,
    network: { slug: net.slug, name: net.name, match: byPortal ? 'portal_host' : byName ? 'name' : 'username' },
    card: { id: card.id, username: card.username, router_name: state.routers.find((r) => r.id === card.router_id)?.name ?? null, status: cardView(card).status },
  };
});

route('GET', '/cards/history', (ctx) => {
  const mine = state.cards.filter((c) => c.owner_user_id === ctx.user.id).sort((a, b) => b.linked_at - a.linked_at);
  const current = mine.find((c) => c.is_current);
  const networks = [...new Set(mine.map((c) => c.network_id))].map(networkById).map((n) => ({
    network_slug: n.slug, network_name: n.name, is_current_network: current?.network_id === n.id,
    cards: mine.filter((c) => c.network_id === n.id).map(cardView),
  }));
  return { networks };
});

route('DELETE', '/cards/:id/link', (ctx) => {
  const card = myCard(ctx);
  Object.assign(card, { owner_user_id: null, is_current: false, linked_at: null });
  state.cardAlerts = state.cardAlerts.filter((a) => a.card_id !== card.id);
  return { removed: true, card_id: card.id };
});

route('POST', '/cards/:id/refresh', (ctx) => {
  const card = myCard(ctx);
  card.last_synced_at = nowMs();
  return cardView(card);
});

route('GET', '/cards/:id/alert-preferences', (ctx) => {
  const prefs = state.cardAlerts.find((a) => a.card_id === myCard(ctx).id);
  return { alert_preferences: alertPrefsView(prefs) ?? null, alert_setup_needed: !prefs };
});

route('PUT', '/cards/:id/alert-preferences', (ctx) => {
  required(ctx.body, 'data_threshold_bytes', 'time_threshold_seconds');
  if (!/^\d+$/.test(String(ctx.body.data_threshold_bytes)) || !(Number(ctx.body.time_threshold_seconds) >= 0)) {
    throw new ApiError(422, 'VALIDATION_ERROR', 'حدود التنبيه غير صالحة.');
  }
  return { alert_preferences: alertPrefsView(setCardAlert(myCard(ctx), ctx.body)), alert_setup_needed: false };
});

route('GET', '/alerts/settings', (ctx) => {
  const mine = state.cards.filter((c) => c.owner_user_id === ctx.user.id);
  const networks = [...new Set(mine.map((c) => c.network_id))].map(networkById);
  return { networks: networks.map((n) => networkAlertView(ctx.user.id, n)), cards: mine.map(cardAlertRule) };
});

route('PUT', '/alerts/settings/networks/:id', (ctx) => {
  const network = networkById(ctx.params.id);
  if (!network) throw new ApiError(404, 'NETWORK_NOT_FOUND', 'الشبكة غير موجودة.');
  let rule = state.networkAlerts.find((a) => a.network_id === network.id && a.user_id === ctx.user.id);
  if (!rule) {
    rule = { ...networkAlertView(ctx.user.id, network), user_id: ctx.user.id };
    state.networkAlerts.push(rule);
  }
  for (const f of ['data_threshold_bytes', 'data_alert_enabled', 'time_threshold_seconds', 'time_alert_enabled', 'app_alert_enabled', 'whatsapp_alert_enabled']) {
    if (ctx.body[f] !== undefined) rule[f] = f === 'data_threshold_bytes' ? String(ctx.body[f]) : ctx.body[f];
  }
  return { alert_preferences: networkAlertView(ctx.user.id, network) };
});

route('GET', '/notifications', (ctx) => ({
  notifications: state.feed.filter((f) => f.user_id === ctx.user.id).map((f) => ({ id: f.id })),
}));

// Hiding an item takes it out of the user's feed for good.
route('DELETE', '/notifications/feed/:id', (ctx) => {
  const i = state.feed.findIndex((f) => f.id === ctx.params.id && f.user_id === ctx.user.id);
  if (i === -1) throw new ApiError(404, 'NOT_FOUND', 'الإشعار غير موجود.');
  state.feed.splice(i, 1);
  return { hidden: true, id: ctx.params.id };
});

route('POST', '/notifications/feed/clear', (ctx) => {
  const before = state.feed.length;
  state.feed = state.feed.filter((f) => f.user_id !== ctx.user.id);
  return { cleared: before - state.feed.length };
});

route('POST', '/notifications/feed/seen', (ctx) => {
  ctx.user.feed_seen_at = nowMs();
  return { unread_count: 0, seen_at: iso(ctx.user.feed_seen_at) };
});

// The user's operations (or, for its owner, the network's sales) within ?range=day|week|month|all.
function operationsAnswer(ops, range) {
  if (range && range !== 'all' && !RANGE_DAYS[range]) throw new ApiError(422, 'VALIDATION_ERROR', 'المدة غير صالحة.');
  const since = RANGE_DAYS[range] ? nowMs() - RANGE_DAYS[range] * DAY * 1000 : 0;
  const list = ops.filter((o) => o.created_at >= since).sort((a, b) => b.created_at - a.created_at);
  const sales = list.filter((o) => o.kind === 'card_purchase' && o.status === 'success');
  return {
    operations: list.map((o) => ({ ...o, amount: money(o.amount_minor), amount_minor: undefined, user_id: undefined, created_at: iso(o.created_at) })),
    summary: { sales_count: sales.length, sales_total: money(sales.reduce((t, o) => t + o.amount_minor, 0)) },
  };
}

route('GET', '/operations', (ctx) => operationsAnswer(state.operations.filter((o) => o.user_id === ctx.user.id), ctx.query.get('range')));

route('GET', '/operations/network', (ctx) => {
  const owned = state.networks.filter((n) => n.owner_user_id === ctx.user.id).map((n) => n.name);
  if (owned.length === 0) throw new ApiError(403, 'FORBIDDEN', 'هذه العمليات لمالك الشبكة فقط.');
  return operationsAnswer(state.operations.filter((o) => o.kind === 'card_purchase' && owned.includes(o.network_name)), ctx.query.get('range'));
});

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
