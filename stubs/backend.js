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

  // Wallet: the customer's ledger behind the seeded balance (the top-up of three days ago), deposit
  // methods, and payment PINs for the customer (2580) and the reseller (1357).
  Object.assign(state, { ledger: [], topups: [], quotes: [], transfers: [], supportWhatsapp: '967733456702' });
  const custWallet = walletOf(customer.id);
  state.ledger.push(
    { id: newId('txn'), wallet_id: custWallet.id, direction: 'credit', type: 'topup', amount_minor: 250000,
      balance_after_minor: 250000, note: 'شحن TP-0990', ref: null, created_at: t0 - 20 * DAY * 1000 },
    { id: newId('txn'), wallet_id: custWallet.id, direction: 'credit', type: 'topup', amount_minor: 1000000,
      balance_after_minor: 1250000, note: 'شحن TP-1000', ref: null, created_at: t0 - 3 * DAY * 1000 },
  );
  state.paymentMethods = [
    { id: 'pm_kuraimi', type: 'BANK_ACCOUNT', name: 'بنك الكريمي', account_label: 'رقم الحساب', account_number: '3012458899',
      bank_name: 'بنك الكريمي', owner_name: 'شركة إشعار للخدمات', whatsapp_number: null, display_name: 'الكريمي — حساب إشعار',
      instructions: 'حوّل المبلغ ثم أرفق السند.', logo_url: null, card_color: '#0E7C66', minimum_amount: '500.00',
      maximum_amount: '500000.00', is_active: true, updated_at: iso(t0) },
    { id: 'pm_whatsapp', type: 'WHATSAPP', name: 'واتساب', account_label: 'رقم واتساب', account_number: null,
      bank_name: null, owner_name: null, whatsapp_number: '967733456702', display_name: 'عبر واتساب', instructions: null,
      logo_url: null, card_color: '#25D366', minimum_amount: null, maximum_amount: null, is_active: true, updated_at: iso(t0) },
  ];
  customer.pin_hash = hashPassword('2580');
  reseller.pin_hash = hashPassword('1357');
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
      const boundary = /multipart\/form-data;.*boundary=("?)([^";]+)\1/i.exec(req.headers['content-type'] || '');
      if (boundary) return resolve(parseMultipart(Buffer.concat(chunks), boundary[2]));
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

// Wallet: ledger, deposit methods, top-up requests (a platform admin's approval credits them),
// transfers between users with the fee, PIN-protected statements.
const TRANSFER = { min_minor: 10000, daily_limit_minor: 50000000, daily_count: 20, fee_fixed_minor: 5000, fee_percent: 0 };
const TOPUP_LABELS = {
  pending: 'بانتظار المراجعة', under_review: 'قيد المراجعة', needs_information: 'بانتظار ردك',
  approved: 'تمت الموافقة', rejected: 'مرفوض',
};
const toMinor = (v) => Math.round(Number(v) * 100);
const adenDay = (ms) => new Date(ms + 3 * HOUR * 1000).toISOString().slice(0, 10);
const walletByAccount = (no) => state.wallets.find((w) => w.account_no === String(no || '').replace(/\s/g, ''));
const myWallet = (ctx) => {
  const w = walletOf(ctx.user.id);
  if (!w) throw new ApiError(404, 'WALLET_NOT_FOUND', 'لا توجد محفظة لهذا الحساب.');
  return w;
};

// Every balance change goes through here and leaves one ledger row.
function post(wallet, direction, type, amountMinor, note, ref = null) {
  wallet.balance_minor += direction === 'credit' ? amountMinor : -amountMinor;
  wallet.updated_at = nowMs();
  const row = {
    id: newId('txn'), wallet_id: wallet.id, direction, type, amount_minor: amountMinor,
    balance_after_minor: wallet.balance_minor, note, ref, created_at: nowMs(),
  };
  state.ledger.push(row);
  return row;
}
const txView = (t) => ({
  id: t.id, direction: t.direction, type: t.type, amount: money(t.amount_minor),
  balance_after: money(t.balance_after_minor), note: t.note, created_at: iso(t.created_at),
});

function checkPin(user, pin) {
  if (!user.pin_hash) throw new ApiError(409, 'PIN_NOT_SET', 'أنشئ رمزك الشخصي أولاً.');
  if (!checkPassword(String(pin || ''), user.pin_hash)) throw new ApiError(422, 'PIN_INVALID', 'الرمز غير صحيح.');
}

function transferToday(wallet) {
  const today = adenDay(nowMs());
  const mine = state.transfers.filter((t) => t.from_wallet_id === wallet.id && t.status === 'completed' && adenDay(t.created_at) === today);
  return { used: mine.reduce((s, t) => s + t.amount_minor, 0), count: mine.length };
}
const feeOf = (amountMinor) => TRANSFER.fee_fixed_minor + Math.round(amountMinor * TRANSFER.fee_percent / 100);

function transferView(t) {
  const from = state.wallets.find((w) => w.id === t.from_wallet_id);
  const to = state.wallets.find((w) => w.id === t.to_wallet_id);
  return {
    id: t.id, transfer_no: t.transfer_no, status: t.status, amount: t.amount_minor / 100, fee: t.fee_minor / 100,
    from_account_no: from.account_no, from_name: userById(from.user_id).full_name,
    to_account_no: to.account_no, to_name: userById(to.user_id).full_name, to_network_name: null,
    note: t.note, reverse_reason: null, created_at: iso(t.created_at),
  };
}

function topupView(r) {
  const method = state.paymentMethods.find((m) => m.id === r.payment_method_id);
  return {
    id: r.id, request_number: r.request_number, status: r.status, status_label: TOPUP_LABELS[r.status],
    amount: money(r.amount_minor), payment_method_name: method?.name ?? null,
    account_number: method?.account_number ?? null, owner_name: method?.owner_name ?? null,
    depositor_name: r.depositor_name, note: r.note, customer_reply: r.customer_reply, admin_note: r.admin_note,
    rejection_reason: r.rejection_reason, created_at: iso(r.created_at), timeline: r.timeline,
    can_reply: r.status === 'needs_information', can_hide: r.status === 'approved' || r.status === 'rejected',
  };
}
function adminTopupView(r) {
  const user = userById(r.user_id);
  const method = state.paymentMethods.find((m) => m.id === r.payment_method_id);
  return {
    id: r.id, request_number: r.request_number, user_id: user.id, user_phone: user.phone, user_name: user.full_name,
    payment_method_name: method?.name ?? null, bank_name: method?.bank_name ?? null,
    account_number: method?.account_number ?? null, owner_name: method?.owner_name ?? null,
    amount: money(r.amount_minor), depositor_name: r.depositor_name, note: r.note, admin_note: r.admin_note,
    status: r.status, rejection_reason: r.rejection_reason, receipt_mime_type: r.receipt.mime,
    receipt_size: r.receipt.bytes.length, created_at: iso(r.created_at),
  };
}
function myTopup(ctx) {
  const r = state.topups.find((t) => t.id === ctx.params.id && t.user_id === ctx.user.id && !t.hidden);
  if (!r) throw new ApiError(404, 'TOPUP_NOT_FOUND', 'طلب الشحن غير موجود.');
  return r;
}
function receiptOf(ctx) {
  const file = ctx.body.files?.receipt;
  if (!file || file.bytes.length === 0) throw new ApiError(422, 'VALIDATION_ERROR', 'أرفق سند التحويل.');
  return file;
}

route('GET', '/wallet/transactions', (ctx) => {
  const w = myWallet(ctx);
  return { transactions: state.ledger.filter((t) => t.wallet_id === w.id).sort((a, b) => b.created_at - a.created_at).map(txView) };
});

route('GET', '/wallet/account', (ctx) => {
  const w = myWallet(ctx);
  const { used, count } = transferToday(w);
  return {
    account_no: w.account_no, account_no_display: walletView(w).account_no_display,
    transfers: {
      enabled: w.status === 'active', min_amount: TRANSFER.min_minor / 100, daily_limit: TRANSFER.daily_limit_minor / 100,
      daily_count: TRANSFER.daily_count, used_today: used / 100, count_today: count,
      remaining_today: Math.max(0, TRANSFER.daily_limit_minor - used) / 100,
      fee_fixed: TRANSFER.fee_fixed_minor / 100, fee_percent: TRANSFER.fee_percent, has_pin: !!ctx.user.pin_hash,
    },
  };
});

route('GET', '/auth/pin', (ctx) => ({ has_pin: !!ctx.user.pin_hash, updated_at: null, locked_until: null, payment_auth: 'pin' }));

route('POST', '/auth/pin/verify', (ctx) => {
  checkPin(ctx.user, ctx.body.pin);
  return { valid: true, payment_token: token('pt_') };
});

route('GET', '/payment-methods', () => ({ payment_methods: state.paymentMethods.filter((m) => m.is_active) }));

route('GET', '/wallet/support-contact', () => ({ whatsapp: state.supportWhatsapp }));

route('GET', '/wallet/topup-requests', (ctx) => ({
  topup_requests: state.topups.filter((t) => t.user_id === ctx.user.id && !t.hidden)
    .sort((a, b) => b.created_at - a.created_at).map(topupView),
}));

// Reads what the stand-in can from a receipt: nothing from an image, so every field stays empty.
route('POST', '/wallet/topup-requests/preview', (ctx) => {
  receiptOf(ctx);
  return { amount: null, sender_name: null, receiver_account: null, reference: null, source: null };
});

route('POST', '/wallet/topup-requests', (ctx) => {
  const f = ctx.body.fields || {};
  required(f, 'payment_method_id', 'amount', 'idempotency_key');
  const again = state.topups.find((t) => t.user_id === ctx.user.id && t.idempotency_key === f.idempotency_key);
  if (again) return { topup_request: topupView(again) };
  const method = state.paymentMethods.find((m) => m.id === f.payment_method_id && m.is_active);
  if (!method) throw new ApiError(422, 'PAYMENT_METHOD_INVALID', 'طريقة الدفع غير متاحة.');
  const amountMinor = toMinor(f.amount);
  if (!(amountMinor > 0)) throw new ApiError(422, 'VALIDATION_ERROR', 'أدخل مبلغاً صحيحاً.');
  if (method.minimum_amount && amountMinor < toMinor(method.minimum_amount)) {
    throw new ApiError(422, 'AMOUNT_TOO_SMALL', `أقل مبلغ للشحن ${method.minimum_amount} ريال.`);
  }
  const r = {
    id: newId('tpr'), request_number: `TP-${1000 + state.topups.length + 1}`, user_id: ctx.user.id,
    payment_method_id: method.id, amount_minor: amountMinor, depositor_name: f.depositor_name || null,
    note: f.note || null, customer_reply: null, admin_note: null, rejection_reason: null, status: 'pending',
    idempotency_key: f.idempotency_key, receipt: receiptOf(ctx), hidden: false, created_at: nowMs(),
    timeline: [{ type: 'submitted', label: 'أُرسل الطلب', message: null, created_at: iso(nowMs()) }],
  };
  state.topups.push(r);
  return { topup_request: topupView(r) };
});

route('GET', '/wallet/topup-requests/:id', (ctx) => ({ topup_request: topupView(myTopup(ctx)) }));

route('POST', '/wallet/topup-requests/:id/reply', (ctx) => {
  const r = myTopup(ctx);
  if (r.status !== 'needs_information') throw new ApiError(409, 'TOPUP_NOT_OPEN', 'لا يقبل هذا الطلب رداً الآن.');
  const note = (ctx.body.fields ? ctx.body.fields.note : ctx.body.note) || null;
  const file = ctx.body.files?.receipt;
  if (!note && !file) throw new ApiError(422, 'VALIDATION_ERROR', 'اكتب ردك أو أرفق سنداً.');
  if (file) r.receipt = file;
  r.customer_reply = note;
  r.status = 'pending';
  r.timeline.push({ type: 'reply', label: 'ردّك', message: note, created_at: iso(nowMs()) });
  return { topup_request: topupView(r) };
});

route('DELETE', '/wallet/topup-requests/:id', (ctx) => {
  const r = myTopup(ctx);
  if (r.status !== 'approved' && r.status !== 'rejected') throw new ApiError(409, 'TOPUP_OPEN', 'لا يمكن إخفاء طلب قيد المراجعة.');
  r.hidden = true;
  return { hidden: true };
});

route('POST', '/platform/topup-requests/:id/approve', (ctx) => {
  if (!ctx.user.platform_admin) throw new ApiError(403, 'FORBIDDEN', 'هذه العملية لمشرفي المنصة فقط.');
  const r = state.topups.find((t) => t.id === ctx.params.id);
  if (!r) throw new ApiError(404, 'TOPUP_NOT_FOUND', 'طلب الشحن غير موجود.');
  if (r.status === 'approved' || r.status === 'rejected') throw new ApiError(409, 'TOPUP_CLOSED', 'تمت معالجة هذا الطلب.');
  if (ctx.body.amount != null && String(ctx.body.amount).trim() !== '') r.amount_minor = toMinor(ctx.body.amount);
  if (!(r.amount_minor > 0)) throw new ApiError(422, 'VALIDATION_ERROR', 'أدخل مبلغاً صحيحاً.');
  post(walletOf(r.user_id), 'credit', 'topup', r.amount_minor, `شحن ${r.request_number}`, r.id);
  r.status = 'approved';
  r.timeline.push({ type: 'approved', label: TOPUP_LABELS.approved, message: null, created_at: iso(nowMs()) });
  return { topup_request: adminTopupView(r) };
});

route('POST', '/wallet/transfers/lookup', (ctx) => {
  required(ctx.body, 'account_no');
  const to = walletByAccount(ctx.body.account_no);
  if (!to || to.status !== 'active') throw new ApiError(404, 'ACCOUNT_NOT_FOUND', 'لا يوجد حساب بهذا الرقم.');
  if (to.user_id === ctx.user.id) throw new ApiError(422, 'SELF_TRANSFER', 'لا يمكن التحويل إلى حسابك نفسه.');
  return { account_no: to.account_no, account_no_display: walletView(to).account_no_display, name: userById(to.user_id).full_name };
});

route('POST', '/wallet/transfers/quote', (ctx) => {
  required(ctx.body, 'account_no', 'amount');
  const from = myWallet(ctx);
  const to = walletByAccount(ctx.body.account_no);
  if (!to || to.status !== 'active') throw new ApiError(404, 'ACCOUNT_NOT_FOUND', 'لا يوجد حساب بهذا الرقم.');
  if (to.id === from.id) throw new ApiError(422, 'SELF_TRANSFER', 'لا يمكن التحويل إلى حسابك نفسه.');
  const amountMinor = toMinor(ctx.body.amount);
  if (!(amountMinor > 0)) throw new ApiError(422, 'VALIDATION_ERROR', 'أدخل مبلغاً صحيحاً.');
  if (amountMinor < TRANSFER.min_minor) throw new ApiError(422, 'AMOUNT_TOO_SMALL', `الحد الأدنى للتحويل ${money(TRANSFER.min_minor)} ريال.`);
  const fee = feeOf(amountMinor);
  if (amountMinor + fee > from.balance_minor) {
    throw new ApiError(422, 'INSUFFICIENT_BALANCE', `رصيدك ${money(from.balance_minor)} ريال لا يكفي للمبلغ مع العمولة (${money(amountMinor + fee)} ريال).`);
  }
  const { used, count } = transferToday(from);
  if (used + amountMinor > TRANSFER.daily_limit_minor || count >= TRANSFER.daily_count) {
    throw new ApiError(422, 'DAILY_LIMIT', 'تجاوزت حد التحويل اليومي.');
  }
  const q = {
    quote_id: newId('qt'), user_id: ctx.user.id, from_wallet_id: from.id, to_wallet_id: to.id,
    amount_minor: amountMinor, fee_minor: fee, note: ctx.body.note || null, expires_at: nowMs() + 180 * 1000,
  };
  state.quotes.push(q);
  return {
    quote_id: q.quote_id, expires_in: 180, recipient_name: userById(to.user_id).full_name,
    recipient_account_no: to.account_no, recipient_account_no_display: walletView(to).account_no_display,
    amount: amountMinor / 100, fee: fee / 100, total: (amountMinor + fee) / 100,
    balance_after: (from.balance_minor - amountMinor - fee) / 100, note: q.note,
  };
});

route('POST', '/wallet/transfers', (ctx) => {
  required(ctx.body, 'quote_id', 'pin', 'idempotency_key');
  const again = state.transfers.find((t) => t.user_id === ctx.user.id && t.idempotency_key === ctx.body.idempotency_key);
  if (again) return { transfer: transferView(again) };
  checkPin(ctx.user, ctx.body.pin);
  const q = state.quotes.find((x) => x.quote_id === ctx.body.quote_id && x.user_id === ctx.user.id);
  if (!q || q.used || q.expires_at <= nowMs()) throw new ApiError(410, 'QUOTE_EXPIRED', 'انتهت صلاحية العرض. راجع التحويل من جديد.');
  const from = state.wallets.find((w) => w.id === q.from_wallet_id);
  const to = state.wallets.find((w) => w.id === q.to_wallet_id);
  if (q.amount_minor + q.fee_minor > from.balance_minor) throw new ApiError(422, 'INSUFFICIENT_BALANCE', 'رصيدك لا يكفي لهذا التحويل.');
  q.used = true;
  const t = {
    id: newId('trf'), transfer_no: `TR-${100000 + state.transfers.length + 1}`, user_id: ctx.user.id,
    from_wallet_id: from.id, to_wallet_id: to.id, amount_minor: q.amount_minor, fee_minor: q.fee_minor,
    note: q.note, status: 'completed', idempotency_key: ctx.body.idempotency_key, created_at: nowMs(),
  };
  state.transfers.push(t);
  post(from, 'debit', 'transfer_out', q.amount_minor, `تحويل إلى ${to.account_no}`, t.id);
  if (q.fee_minor > 0) post(from, 'debit', 'transfer_fee', q.fee_minor, `عمولة ${t.transfer_no}`, t.id);
  post(to, 'credit', 'transfer_in', q.amount_minor, `تحويل من ${from.account_no}`, t.id);
  return { transfer: transferView(t) };
});

route('GET', '/wallet/transfers', (ctx) => {
  const w = myWallet(ctx);
  return { transfers: state.transfers.filter((t) => t.from_wallet_id === w.id || t.to_wallet_id === w.id).map(transferView) };
});

route('GET', '/wallet/transfers/:id', (ctx) => {
  const w = myWallet(ctx);
  const t = state.transfers.find((x) => x.id === ctx.params.id && (x.from_wallet_id === w.id || x.to_wallet_id === w.id));
  if (!t) throw new ApiError(404, 'TRANSFER_NOT_FOUND', 'التحويل غير موجود.');
  return { transfer: transferView(t) };
});

route('POST', '/wallet/statement', (ctx) => {
  required(ctx.body, 'from', 'to', 'pin');
  checkPin(ctx.user, ctx.body.pin);
  const { from, to } = ctx.body;
  if (!/^\d{4}-\d{2}-\d{2}$/.test(from) || !/^\d{4}-\d{2}-\d{2}$/.test(to) || from > to) {
    throw new ApiError(422, 'VALIDATION_ERROR', 'فترة الكشف غير صحيحة.');
  }
  const w = myWallet(ctx);
  const rows = state.ledger.filter((t) => t.wallet_id === w.id).sort((a, b) => a.created_at - b.created_at);
  const before = rows.filter((t) => adenDay(t.created_at) < from);
  const inside = rows.filter((t) => adenDay(t.created_at) >= from && adenDay(t.created_at) <= to);
  const first = inside[0];
  const opening = before.length ? before[before.length - 1].balance_after_minor
    : first ? first.balance_after_minor + (first.direction === 'debit' ? first.amount_minor : -first.amount_minor) : w.balance_minor;
  const sum = (dir) => inside.filter((t) => t.direction === dir).reduce((s, t) => s + t.amount_minor, 0);
  return {
    account: { name: ctx.user.full_name, account_no: w.account_no, account_no_display: walletView(w).account_no_display, currency: w.currency },
    period: { from, to }, opening_balance: opening / 100, total_debit: sum('debit') / 100, total_credit: sum('credit') / 100,
    closing_balance: (inside.length ? inside[inside.length - 1].balance_after_minor : opening) / 100,
    entries: inside.map((t) => ({
      date: iso(t.created_at), description: TX_TYPES[t.type] || t.type, note: t.note,
      debit: t.direction === 'debit' ? t.amount_minor / 100 : 0, credit: t.direction === 'credit' ? t.amount_minor / 100 : 0,
      balance_after: t.balance_after_minor / 100,
    })),
    truncated: false, generated_at: iso(nowMs()),
  };
});
const TX_TYPES = { topup: 'شحن رصيد', transfer_out: 'تحويل صادر', transfer_in: 'تحويل وارد', transfer_fee: 'عمولة تحويل' };

// multipart/form-data as ApiClient.multipartRequest sends it: text fields and one file part.
function parseMultipart(buf, boundary) {
  const out = { fields: {}, files: {} };
  const sep = Buffer.from('--' + boundary);
  let at = buf.indexOf(sep);
  while (at !== -1) {
    const start = at + sep.length;
    if (buf.slice(start, start + 2).toString() === '--') break;
    const next = buf.indexOf(sep, start);
    if (next === -1) break;
    const part = buf.slice(start + 2, next - 2);
    const split = part.indexOf('\r\n\r\n');
    const head = part.slice(0, split).toString('utf8');
    const body = part.slice(split + 4);
    const name = /name="([^"]*)"/.exec(head)?.[1];
    const file = /filename="([^"]*)"/.exec(head)?.[1];
    if (file != null) {
      out.files[name] = { name: file, mime: /content-type:\s*([^\r\n]+)/i.exec(head)?.[1] || 'application/octet-stream', bytes: body };
    } else if (name) out.fields[name] = body.toString('utf8');
    at = next;
  }
  return out;
}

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
