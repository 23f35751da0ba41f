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

  // Home internet (PPPoE): the network's broadband plans and one subscriber account on its router.
  Object.assign(state, {
    pppoeAccounts: [], subscriptionPackages: [], captchas: new Map(), subscriberSignIns: new Set(), cardHolders: new Map(),
  });
  const addPlan = (name, dataGb, priceMinor, renewable) => {
    const plan = { id: newId('spk'), network_id: network.id, name, data_bytes: dataGb * GB, validity_days: 30, price_minor: priceMinor, renewable };
    state.subscriptionPackages.push(plan);
    return plan;
  };
  const homePlan = addPlan('منزلي 30 جيجا', 30, 500000, true);
  addPlan('منزلي 100 جيجا', 100, 1200000, true);
  addPlan('منزلي 200 جيجا', 200, 2000000, false);
  state.pppoeAccounts.push({
    id: newId('ppp'), network_id: network.id, router_id: router.id, username: 'home1001', password: 'Home@1001',
    package_id: homePlan.id, used_bytes: Math.round(12.5 * GB), started_at: t0 - 10 * DAY * 1000,
    last_synced_at: t0 - 10 * 60 * 1000, linked_user_id: null, linked_at: null, is_current: false,
  });

  // Account creation and recovery: the governorates and districts a new account may name.
  const places = [
    ['gov_01', 'أمانة العاصمة', 'Amanat Al Asimah', 'SAN', [['dst_01', 'السبعين', "As Sab'in"], ['dst_02', 'معين', "Ma'in"], ['dst_03', 'شعوب', "Shu'ub"]]],
    ['gov_02', 'عدن', 'Aden', 'ADE', [['dst_04', 'كريتر', 'Crater'], ['dst_05', 'المنصورة', 'Al Mansura']]],
    ['gov_03', 'تعز', 'Taiz', 'TAI', [['dst_06', 'القاهرة', 'Al Qahirah'], ['dst_07', 'صالة', 'Salah']]],
  ];
  state.governorates = places.map(([id, name, nameEn, code]) => ({ id, name, name_en: nameEn, code }));
  state.districts = places.flatMap(([govId, , , , districts]) => districts.map(([id, name, nameEn]) => ({
    id, governorate_id: govId, name, name_en: nameEn,
  })));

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
  reseller.pin_hash = hashPassword('1357');

  // Marketplace: a second network with its own stock, favourites, orders and payment tokens.
  Object.assign(state, { favorites: [], orders: [], paymentTokens: new Map() });
  const sama = {
    id: newId('net'), slug: 'sama-net', name: 'شبكة سما', owner_user_id: null, portal_host: 'sama.wifi',
    timezone: 'Asia/Aden', primary_color: '#2F9E8F', support_phone: null, support_text: 'الدعم الفني',
    status: 'active', district_name: 'المعلا', created_at: t0 - 20 * DAY * 1000,
  };
  state.networks.push(sama);
  const samaRouter = { id: newId('rtr'), network_id: sama.id, name: 'راوتر سما' };
  state.routers.push(samaRouter);
  const samaPkg = {
    id: newId('pkg'), network_id: sama.id, name: 'باقة 2 جيجا', data_bytes: 2 * GB, time_seconds: 48 * HOUR,
    validity_days: 3, price_minor: 30000, currency: 'YER', active: true,
  };
  state.packages.push(samaPkg);
  ['63001', '63002', '63003'].forEach((u, i) => state.cards.push({
    id: newId('crd'), network_id: sama.id, router_id: samaRouter.id, package_id: samaPkg.id, username: u,
    password: String(9530 + i), status: 'available', owner_user_id: null, is_current: false, linked_at: null,
    used_bytes: 0, used_time_seconds: 0, started_at: null, last_synced_at: null,
  }));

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

  // Network owner onboarding: the seeded owner owns sama-net too, so signing in offers both.
  sama.owner_user_id = owner.id;

  // Owner console: the User Manager profiles the seeded packages are sold under.
  Object.assign(small, { user_manager_profile: '1GB' });
  Object.assign(big, { user_manager_profile: '5GB' });

  // Resellers and points of sale: the vouchers recorded on shops (none yet).
  state.resellerEntries = [];

  // Background jobs: HOTSPOT_PORTAL (host:port of stubs/hotspot.js) is where nour-net's hotspot
  // pages answer, and the hotspot address the app's config names.
  if (process.env.HOTSPOT_PORTAL) state.networks.find((n) => n.slug === 'nour-net').portal_host = process.env.HOTSPOT_PORTAL;

  // Platform admin: home-subscription lockouts (none until sign-ins fail).
  state.subscriptionLockouts = [];

  // Platform admin accounting: the platform's earnings carried in from before this ledger
  // (50,000.00), and its withdrawals from them (none yet).
  state.platformProfit = { opening_minor: 5000000, withdrawals: [] };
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
      hotspot_url: process.env.HOTSPOT_PORTAL ? `http://${process.env.HOTSPOT_PORTAL}/login` : '',
      network_probe_url: '', support_domain: null, primary_color: '#7C5CFF', logo_url: null,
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

// A new session of [user] on the network [networkId], for the device the request [body] names.
function openSession(user, networkId, body) {
  const session = {
    id: newId('ses'), user_id: user.id, refresh_token: token('rt_'), refresh_expires_at: nowMs() + REFRESH_TTL * 1000,
    network_id: networkId, device_uuid: body.device_uuid ?? null, device_name: body.device_name ?? null,
    created_at: nowMs(), revoked_at: null,
  };
  state.sessions.push(session);
  return session;
}

// A new user's empty wallet, numbered after the last one.
function openWallet(userId) {
  state.wallets.push({
    id: newId('wal'), user_id: userId, account_no: String(10000000 + state.wallets.length + 1),
    balance_minor: 0, currency: 'YER', status: 'active', updated_at: nowMs(),
  });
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
  const session = openSession(user, network?.id ?? null, ctx.body);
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
  two_factor: ctx.user.platform_admin ? twoFactorView(ctx) : null,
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

// Home internet (PPPoE): subscriber sign-in behind a captcha, usage, renewal from the wallet
// (or a point of sale's account), and PPPoE accounts linked to the app's user.
const CAPTCHA_CHARS = 'ACDEFHJKMNPRTUVWXY34679';
const CAPTCHA_TTL = 300;

function pppoeView(a) {
  const plan = state.subscriptionPackages.find((p) => p.id === a.package_id);
  const expiresAt = a.started_at + plan.validity_days * DAY * 1000;
  const remaining = Math.max(0, plan.data_bytes - a.used_bytes);
  const status = expiresAt <= nowMs() ? 'expired' : remaining === 0 ? 'exhausted' : 'active';
  return {
    id: a.id, account_type: 'pppoe', router_id: a.router_id,
    router_name: state.routers.find((r) => r.id === a.router_id)?.name ?? null,
    network_name: networkById(a.network_id)?.name ?? null, username: a.username, plan_name: plan.name, status,
    is_online: false, ip_address: null, total_bytes: String(plan.data_bytes), used_bytes: String(a.used_bytes),
    remaining_bytes: String(remaining), total_time_seconds: null, used_time_seconds: null, remaining_time_seconds: null,
    started_at: iso(a.started_at), expires_at: iso(expiresAt), last_synced_at: iso(a.last_synced_at),
    is_current: a.is_current, linked_at: iso(a.linked_at),
  };
}

const planView = (p) => ({
  id: p.id, name: p.name, price: money(p.price_minor), currency: 'YER',
  data: `${Math.round(p.data_bytes / GB)} جيجا`, validity: `${p.validity_days} يوم`, renewable: p.renewable,
});

function linkedAccount(ctx) {
  const account = state.pppoeAccounts.find((a) => a.id === ctx.params.id && a.linked_user_id === ctx.user.id);
  if (!account) throw new ApiError(404, 'PPPOE_ACCOUNT_NOT_FOUND', 'الاشتراك غير موجود في حسابك.');
  return account;
}

route('GET', '/home-subscription/networks', () => ({
  networks: state.networks.map((n) => {
    const plans = state.subscriptionPackages.some((p) => p.network_id === n.id);
    return {
      id: n.id, name: n.name, governorate_name: 'أمانة العاصمة', district_name: 'السبعين',
      available: n.status === 'active' && plans, unavailable_reason: plans ? null : 'لا توجد باقات منزلية.',
    };
  }),
}));

// A fresh captcha: its characters drawn at jittered places under a few noise curves. Each answer
// is good for one sign-in attempt.
route('GET', '/home-subscription/challenge', () => {
  const pick = (n) => crypto.randomInt(n);
  const answer = Array.from({ length: 5 }, () => CAPTCHA_CHARS[pick(CAPTCHA_CHARS.length)]).join('');
  const id = newId('cap');
  state.captchas.set(id, { answer, expires_at: nowMs() + CAPTCHA_TTL * 1000 });
  return {
    challenge_id: id,
    glyphs: [...answer].map((char, i) => ({
      char, x: 0.14 + i * 0.18, y: 0.42 + pick(17) / 100, size: 0.9 + pick(21) / 100, rotation: pick(41) - 20,
    })),
    noise: Array.from({ length: 3 }, () => ({
      x1: 0, y1: pick(100) / 100, cx: 0.5, cy: pick(100) / 100, x2: 1, y2: pick(100) / 100,
    })),
    expires_in: CAPTCHA_TTL,
  };
});

route('POST', '/home-subscription/sign-in', (ctx) => {
  required(ctx.body, 'network_id', 'username', 'password', 'challenge_id', 'challenge_answer');
  const captcha = state.captchas.get(ctx.body.challenge_id);
  state.captchas.delete(ctx.body.challenge_id);
  if (!captcha || captcha.expires_at <= nowMs()) {
    throw new ApiError(422, 'CAPTCHA_EXPIRED', 'انتهت صلاحية رمز التحقق. اطلب رمزاً جديداً.');
  }
  if (String(ctx.body.challenge_answer).trim().toUpperCase() !== captcha.answer) {
    throw new ApiError(422, 'CAPTCHA_INVALID', 'رمز التحقق غير صحيح.');
  }
  checkSubscriptionLockout(ctx.body.network_id, ctx.body.username);
  const account = state.pppoeAccounts.find((a) => a.network_id === ctx.body.network_id && a.username === ctx.body.username);
  if (!account || account.password !== ctx.body.password) {
    noteSubscriptionFailure(ctx, ctx.body.network_id, ctx.body.username);
    throw new ApiError(422, 'SUBSCRIPTION_INVALID_CREDENTIALS', 'اسم المستخدم أو كلمة المرور غير صحيحة.');
  }
  state.subscriberSignIns.add(`${ctx.user.id}:${account.id}`);
  return {
    network: { id: account.network_id }, username: account.username, account: pppoeView(account),
    packages: state.subscriptionPackages.filter((p) => p.network_id === account.network_id).map(planView),
    alert_preferences: null, alert_setup_needed: false,
  };
});

// Renewal: the plan starts afresh, paid from the user's wallet, or, with reseller_id, from the
// point of sale's account at the list price less its subscription margin.
route('POST', '/home-subscription/renew', (ctx) => {
  required(ctx.body, 'network_id', 'username', 'package_id');
  const account = state.pppoeAccounts.find((a) => a.network_id === ctx.body.network_id && a.username === ctx.body.username);
  if (!account || !(state.subscriberSignIns.has(`${ctx.user.id}:${account.id}`) || account.linked_user_id === ctx.user.id)) {
    throw new ApiError(403, 'SUBSCRIPTION_SIGN_IN_REQUIRED', 'سجّل الدخول إلى الاشتراك أولاً.');
  }
  const plan = state.subscriptionPackages.find((p) => p.id === ctx.body.package_id && p.network_id === account.network_id);
  if (!plan || !plan.renewable) throw new ApiError(422, 'PACKAGE_NOT_RENEWABLE', 'هذه الباقة غير متاحة للتجديد.');
  let payer = walletOf(ctx.user.id), discount = 0;
  if (ctx.body.reseller_id != null) {
    payer = state.resellers.find((r) => r.id === ctx.body.reseller_id && r.user_id === ctx.user.id
      && r.network_id === account.network_id && r.status === 'active');
    if (!payer) throw new ApiError(403, 'RESELLER_NOT_ALLOWED', 'نقطة البيع غير مخولة لهذه الشبكة.');
    discount = Math.round(plan.price_minor * (payer.subscription_margin_percent || 0) / 100);
  }
  const charged = plan.price_minor - discount;
  if (!payer || payer.balance_minor < charged) throw new ApiError(422, 'INSUFFICIENT_BALANCE', 'الرصيد غير كافٍ لتجديد الباقة.');
  const title = `تجديد ${plan.name}`;
  const renewalId = newId('ren');
  // A shop's renewal is a sale on its account, beside its card sales.
  if (ctx.body.reseller_id != null) {
    recordEntry(payer, 'draw', charged, -charged, 0, ctx,
      { id: renewalId, number: `S-${renewalId.slice(-6).toUpperCase()}`, item: `${title} · ${account.username}` });
  } else post(payer, 'debit', 'subscription_renewal', charged, `${title} · ${account.username}`, account.network_id);
  Object.assign(account, { package_id: plan.id, used_bytes: 0, started_at: nowMs(), last_synced_at: nowMs() });
  noteOperation(ctx.user, 'subscription_renewal', renewalId, title, charged, account.network_id, { subscriber_name: account.username });
  return {
    renewed: true, package_name: plan.name, charged: money(charged), discount: money(discount),
    balance_after: money(payer.balance_minor), account: pppoeView(account),
  };
});

// A hotspot card looked up by its user name (and password), on the given network or the one
// named: what is left of it, and how many app users follow it.
function resolveNetwork(body) {
  if (body.network_id) return networkById(body.network_id) || null;
  const name = String(body.network_name || '').trim();
  return name ? state.networks.find((n) => n.name === name) || null : null;
}

route('POST', '/home-subscription/identify-card', (ctx) => {
  required(ctx.body, 'username');
  const network = resolveNetwork(ctx.body);
  const candidates = Array.isArray(ctx.body.candidates) ? ctx.body.candidates.map(String) : [];
  const card = state.cards.find((c) => c.username === ctx.body.username.trim()
    && (!network || c.network_id === network.id) && candidates.includes(c.password));
  if (!card) return { identified: false, reason: 'CARD_NOT_FOUND', network_id: null, network_name: null, password: null };
  return { identified: true, reason: null, network_id: card.network_id, network_name: networkById(card.network_id).name, password: card.password };
});

route('POST', '/home-subscription/usage', (ctx) => {
  required(ctx.body, 'username');
  const network = resolveNetwork(ctx.body);
  if (!network) return { available: false, reason: 'NETWORK_NOT_RESOLVED', network_id: null };
  const card = state.cards.find((c) => c.network_id === network.id && c.username === ctx.body.username.trim());
  if (!card || card.password !== String(ctx.body.password ?? '')) {
    return { available: false, reason: 'CARD_NOT_FOUND', network_id: network.id };
  }
  const holders = state.cardHolders.get(card.id) || new Map();
  state.cardHolders.set(card.id, holders);
  const alerts = { ...(holders.get(ctx.user.id) || {}) };
  for (const key of ['alerts_whatsapp', 'alerts_app', 'data_threshold_bytes', 'time_threshold_seconds']) {
    if (ctx.body[key] != null) alerts[key] = ctx.body[key];
  }
  holders.set(ctx.user.id, alerts);
  const view = cardView(card);
  return {
    available: true, reason: null, network_id: network.id,
    exhausted: view.remaining_bytes === '0' || view.remaining_time_seconds === 0,
    remaining_bytes: view.remaining_bytes, remaining_seconds: view.remaining_time_seconds, holders: holders.size,
  };
});

route('POST', '/home-subscription/usage/forget', (ctx) => {
  required(ctx.body, 'username');
  const card = state.cards.find((c) => (!ctx.body.network_id || c.network_id === ctx.body.network_id)
    && c.username === ctx.body.username.trim());
  const forgotten = !!card && !!state.cardHolders.get(card.id)?.delete(ctx.user.id);
  return { forgotten };
});

route('POST', '/pppoe-accounts/link', (ctx) => {
  required(ctx.body, 'username', 'password');
  const account = state.pppoeAccounts.find((a) => a.username === ctx.body.username);
  if (!account || account.password !== ctx.body.password) {
    throw new ApiError(422, 'PPPOE_INVALID_CREDENTIALS', 'اسم المستخدم أو كلمة المرور غير صحيحة.');
  }
  if (account.linked_user_id && account.linked_user_id !== ctx.user.id) {
    throw new ApiError(409, 'PPPOE_ALREADY_LINKED', 'هذا الاشتراك مربوط بحساب آخر.');
  }
  const mine = state.pppoeAccounts.filter((a) => a.linked_user_id === ctx.user.id);
  if (account.linked_user_id !== ctx.user.id) {
    Object.assign(account, { linked_user_id: ctx.user.id, linked_at: nowMs(), is_current: !mine.some((a) => a.is_current) });
  }
  return { linked: true, current_account: pppoeView(account), alert_preferences: null };
});

route('GET', '/pppoe-accounts', (ctx) => ({
  accounts: state.pppoeAccounts.filter((a) => a.linked_user_id === ctx.user.id).map(pppoeView),
}));

route('GET', '/pppoe-accounts/current', (ctx) => {
  const account = state.pppoeAccounts.find((a) => a.linked_user_id === ctx.user.id && a.is_current);
  return { current_account: account ? pppoeView(account) : null };
});

route('POST', '/pppoe-accounts/:id/set-current', (ctx) => {
  const account = linkedAccount(ctx);
  state.pppoeAccounts.forEach((a) => { if (a.linked_user_id === ctx.user.id) a.is_current = a === account; });
  return { current_account: pppoeView(account) };
});

route('POST', '/pppoe-accounts/:id/refresh', (ctx) => {
  const account = linkedAccount(ctx);
  account.last_synced_at = nowMs();
  return pppoeView(account);
});

// An account's usage alerts: thresholds for data and time, and the channels they go out on.
function alertPreferencesView(account) {
  const a = account.alerts;
  if (!a) return { alert_preferences: null, alert_setup_needed: true };
  return {
    alert_preferences: {
      id: a.id, card_id: null, pppoe_account_id: account.id, account_type: 'pppoe',
      data_alert_enabled: a.data_alert_enabled, data_threshold_bytes: String(a.data_threshold_bytes),
      time_alert_enabled: a.time_alert_enabled, time_threshold_seconds: a.time_threshold_seconds,
      channels: a.channels, created_at: iso(a.created_at), updated_at: iso(a.updated_at),
    },
    alert_setup_needed: false,
  };
}

route('GET', '/pppoe-accounts/:id/alert-preferences', (ctx) => alertPreferencesView(linkedAccount(ctx)));

route('PUT', '/pppoe-accounts/:id/alert-preferences', (ctx) => {
  const account = linkedAccount(ctx);
  const a = account.alerts || (account.alerts = {
    id: newId('alp'), data_alert_enabled: false, data_threshold_bytes: GB, time_alert_enabled: false,
    time_threshold_seconds: DAY, channels: ['push', 'whatsapp'], created_at: nowMs(),
  });
  for (const key of ['data_alert_enabled', 'time_alert_enabled']) if (typeof ctx.body[key] === 'boolean') a[key] = ctx.body[key];
  if (ctx.body.data_threshold_bytes != null) a.data_threshold_bytes = Number(ctx.body.data_threshold_bytes);
  if (ctx.body.time_threshold_seconds != null) a.time_threshold_seconds = Number(ctx.body.time_threshold_seconds);
  if (Array.isArray(ctx.body.channels)) a.channels = ctx.body.channels;
  a.updated_at = nowMs();
  return alertPreferencesView(account);
});

route('DELETE', '/pppoe-accounts/:id/link', (ctx) => {
  const account = linkedAccount(ctx);
  Object.assign(account, { linked_user_id: null, linked_at: null, is_current: false });
  return { unlinked: true };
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
      if (size > 64 * 1024 * 1024) reject(new ApiError(413, 'PAYLOAD_TOO_LARGE', 'حجم الطلب كبير جداً.'));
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

// Account creation and recovery: one-time codes, registration, password reset, locations.
// A code is six digits, lives OTP_TTL_SECONDS (300), may be sent again after OTP_RESEND_SECONDS (30)
// and takes five wrong tries. The stand-in sends no SMS: it prints each code on its console
// ("otp <phone> <purpose> <code>") and, with OTP_LOG=<file>, appends that line to the file.
// With OTP_CHANNEL=whatsapp a code goes the other way: the app shows it, the user sends it by
// WhatsApp, and it counts once the WhatsApp gateway reports that message (POST /otp/inbound).
const fs = require('fs');
const OTP_TTL = Number(process.env.OTP_TTL_SECONDS) || 300;
const OTP_RESEND = Number(process.env.OTP_RESEND_SECONDS) || 30;
const OTP_BY_WHATSAPP = process.env.OTP_CHANNEL === 'whatsapp';
const otps = new Map();        // verification id -> { phone, purpose, code, expires_at, resend_at, attempts, verified }
const flowTokens = new Map();  // registration or reset token -> { phone, purpose, expires_at }

function issueOtp(phone, purpose) {
  const otp = {
    phone, purpose, code: String(crypto.randomInt(0, 1000000)).padStart(6, '0'), attempts: 0,
    expires_at: nowMs() + OTP_TTL * 1000, resend_at: nowMs() + OTP_RESEND * 1000, received: !OTP_BY_WHATSAPP,
  };
  const id = newId('otp');
  otps.set(id, otp);
  const line = `otp ${phone} ${purpose} ${otp.code}`;
  console.log(line);
  if (process.env.OTP_LOG) fs.appendFileSync(process.env.OTP_LOG, line + '\n');
  if (OTP_BY_WHATSAPP) {
    return {
      verification_id: id, expires_in: OTP_TTL, resend_after: OTP_RESEND, channel: 'whatsapp_inbound',
      whatsapp_number: '967780000000', whatsapp_text: `رمز التحقق ${otp.code}`, code: otp.code,
      message: 'أرسل الرمز عبر واتساب.',
    };
  }
  return {
    verification_id: id, expires_in: OTP_TTL, resend_after: OTP_RESEND, channel: 'sms',
    message: `أرسلنا رمز التحقق برسالة إلى ${phone.slice(3)}.`,
  };
}

// The phone of a request: required and Yemeni; [registered] says whether it must have an account.
function flowPhone(body, registered) {
  required(body, 'phone');
  const phone = normalizePhone(body.phone);
  if (!phone) throw new ApiError(422, 'VALIDATION_ERROR', 'أدخل رقم يمني صحيح.');
  const user = state.users.find((u) => u.phone === phone);
  if (registered && !user) throw new ApiError(404, 'USER_NOT_FOUND', 'هذا الرقم ما له حساب.');
  if (!registered && user) throw new ApiError(409, 'PHONE_TAKEN', 'هذا الرقم مسجّل من قبل. سجّل الدخول أو استعد كلمة المرور.');
  return phone;
}

function pendingOtp(body, phone, purpose) {
  required(body, 'verification_id');
  const otp = otps.get(body.verification_id);
  if (!otp || otp.phone !== phone || otp.purpose !== purpose || otp.expires_at <= nowMs()) {
    throw new ApiError(410, 'OTP_EXPIRED', 'انتهت صلاحية رمز التحقق. اطلب رمزاً جديداً.');
  }
  return otp;
}

function resendOtp(body, purpose, registered) {
  const phone = flowPhone(body, registered);
  const otp = pendingOtp(body, phone, purpose);
  const wait = Math.ceil((otp.resend_at - nowMs()) / 1000);
  if (wait > 0) throw new ApiError(429, 'OTP_RESEND_TOO_SOON', `انتظر ${wait} ثانية قبل إعادة الإرسال.`);
  otps.delete(body.verification_id);
  return issueOtp(phone, purpose);
}

// Checks the code; a right one is spent and gives a token for the flow's next step.
function verifyOtp(body, purpose, registered) {
  const phone = flowPhone(body, registered);
  const otp = pendingOtp(body, phone, purpose);
  required(body, 'code');
  if (otp.attempts >= 5) throw new ApiError(429, 'OTP_TOO_MANY_ATTEMPTS', 'محاولات كثيرة. اطلب رمزاً جديداً.');
  if (String(body.code).trim() !== otp.code) {
    otp.attempts += 1;
    throw new ApiError(422, 'OTP_INVALID', 'رمز التحقق غير صحيح.');
  }
  if (!otp.received) throw new ApiError(409, 'OTP_PENDING', 'لم تصل رسالتك بعد.');
  otps.delete(body.verification_id);
  const flowToken = token(purpose === 'register' ? 'reg_' : 'rst_');
  flowTokens.set(flowToken, { phone, purpose, expires_at: nowMs() + 15 * 60 * 1000 });
  return flowToken;
}

function takeFlowToken(value, purpose) {
  const entry = value && flowTokens.get(value);
  if (!entry || entry.purpose !== purpose || entry.expires_at <= nowMs()) {
    throw new ApiError(410, 'TOKEN_EXPIRED', 'انتهت مهلة التحقق. ابدأ من جديد.');
  }
  return entry;
}

function checkNewPassword(password, confirmation) {
  if (String(password).length < 8) throw new ApiError(422, 'VALIDATION_ERROR', 'يجب أن تكون كلمة المرور 8 أحرف على الأقل');
  if (password !== confirmation) throw new ApiError(422, 'VALIDATION_ERROR', 'كلمتا المرور غير متطابقتين.');
}

route('POST', '/auth/register/request-otp', (ctx) => issueOtp(flowPhone(ctx.body, false), 'register'), { auth: false });
route('POST', '/auth/register/resend-otp', (ctx) => resendOtp(ctx.body, 'register', false), { auth: false });
route('POST', '/auth/register/verify-otp', (ctx) => (
  { verified: true, registration_token: verifyOtp(ctx.body, 'register', false), expires_in: 900 }
), { auth: false });

route('POST', '/auth/register/complete', (ctx) => {
  required(ctx.body, 'registration_token', 'password', 'password_confirmation');
  const entry = takeFlowToken(ctx.body.registration_token, 'register');
  checkNewPassword(ctx.body.password, ctx.body.password_confirmation);
  if (state.users.some((u) => u.phone === entry.phone)) throw new ApiError(409, 'PHONE_TAKEN', 'هذا الرقم مسجّل من قبل.');
  const gov = ctx.body.governorate_id ? state.governorates.find((g) => g.id === ctx.body.governorate_id) : null;
  if (ctx.body.governorate_id && !gov) throw new ApiError(422, 'VALIDATION_ERROR', 'المحافظة غير موجودة.');
  const dst = ctx.body.district_id ? state.districts.find((d) => d.id === ctx.body.district_id && d.governorate_id === gov?.id) : null;
  if (ctx.body.district_id && !dst) throw new ApiError(422, 'VALIDATION_ERROR', 'المديرية لا تتبع المحافظة المختارة.');
  flowTokens.delete(ctx.body.registration_token);
  const user = {
    id: newId('usr'), phone: entry.phone, password_hash: hashPassword(ctx.body.password),
    full_name: ctx.body.full_name ? String(ctx.body.full_name).trim() : null, role: 'CUSTOMER', platform_admin: false,
    status: 'active', phone_verified: true, created_at: nowMs(), last_login_at: nowMs(),
    governorate_id: gov?.id ?? null, governorate_name: gov?.name ?? null, district_id: dst?.id ?? null,
    district_name: dst?.name ?? null, feed_seen_at: null,
  };
  state.users.push(user);
  openWallet(user.id);
  const session = openSession(user, null, ctx.body);
  return sessionPayload(session, issueAccessToken(session));
}, { auth: false });

route('POST', '/auth/forgot-password/request-otp', (ctx) => issueOtp(flowPhone(ctx.body, true), 'reset'), { auth: false });
route('POST', '/auth/forgot-password/resend-otp', (ctx) => resendOtp(ctx.body, 'reset', true), { auth: false });
route('POST', '/auth/forgot-password/verify-otp', (ctx) => (
  { verified: true, reset_token: verifyOtp(ctx.body, 'reset', true), expires_in: 900 }
), { auth: false });

// The new password replaces the old one and every session of the account ends.
route('POST', '/auth/forgot-password/reset', (ctx) => {
  required(ctx.body, 'reset_token', 'new_password', 'new_password_confirmation');
  const entry = takeFlowToken(ctx.body.reset_token, 'reset');
  checkNewPassword(ctx.body.new_password, ctx.body.new_password_confirmation);
  const user = state.users.find((u) => u.phone === entry.phone);
  flowTokens.delete(ctx.body.reset_token);
  user.password_hash = hashPassword(ctx.body.new_password);
  state.sessions.filter((s) => s.user_id === user.id && !s.revoked_at).forEach(revokeSession);
  return { password_reset: true };
}, { auth: false });

route('GET', '/locations/governorates', () => ({
  governorates: state.governorates.map((g) => ({
    id: g.id, name: g.name, name_en: g.name_en, code: g.code,
    district_count: state.districts.filter((d) => d.governorate_id === g.id).length,
  })),
}), { auth: false });

route('GET', '/locations/governorates/:id/districts', (ctx) => {
  if (!state.governorates.some((g) => g.id === ctx.params.id)) throw new ApiError(404, 'NOT_FOUND', 'المحافظة غير موجودة.');
  return {
    districts: state.districts.filter((d) => d.governorate_id === ctx.params.id)
      .map((d) => ({ id: d.id, name: d.name, name_en: d.name_en })),
  };
}, { auth: false });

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
  const host = String(value || '').replace(/^https?:\/\//, '').split('/')[0].toLowerCase();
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

// A purchase or renewal joins the user's operations, beside the seeded ones; a card purchase's id
// is its order's, which «عرض رقم الكرت» opens.
function noteOperation(user, kind, id, title, amountMinor, networkId, extra = {}) {
  state.operations.push({
    id, user_id: user.id, kind, status: 'success', title, reference: `REF-${seq}`, subscriber_name: null, subscriber_phone: null,
    network_name: networkById(networkId)?.name ?? null, direction: 'debit', amount_minor: amountMinor, created_at: nowMs(),
    can_view_cards: kind === 'card_purchase', can_print_receipt: kind === 'card_purchase', ...extra,
  });
}

route('GET', '/operations', (ctx) => operationsAnswer(state.operations.filter((o) => o.user_id === ctx.user.id), ctx.query.get('range')));

route('GET', '/operations/network', (ctx) => {
  const owned = state.networks.filter((n) => n.owner_user_id === ctx.user.id).map((n) => n.name);
  if (owned.length === 0) throw new ApiError(403, 'FORBIDDEN', 'هذه العمليات لمالك الشبكة فقط.');
  return operationsAnswer(state.operations.filter((o) => o.kind === 'card_purchase' && owned.includes(o.network_name)), ctx.query.get('range'));
});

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
    note: t.note, reverse_reason: t.reverse_reason ?? null, created_at: iso(t.created_at),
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
  checkTransferAllowed(ctx.user);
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
  if (used + amountMinor > transferLimitMinor(ctx.user) || count >= TRANSFER.daily_count) {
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

// Marketplace: networks with their packages and stock, favourites per user, orders paid from the
// wallet that take cards from stock. The payment PIN is asked before a purchase (PaymentGate), so
// its status, setting and check are here too; a purchase needs the fresh payment token that a
// correct PIN gives.
const PAYMENT_TOKEN_TTL = 120 * 1000;

function marketplaceNetworkView(n, user) {
  return {
    id: n.id, name: n.name, slug: n.slug, logo_url: null, description: n.description ?? null, status: n.status,
    district_name: n.district_name ?? null, locations: n.locations ?? [],
    package_count: state.packages.filter((p) => p.network_id === n.id && p.active).length,
    is_favorite: state.favorites.some((f) => f.user_id === user.id && f.network_id === n.id),
    sales_paused: Boolean(n.sales_paused),
  };
}

const stockOf = (pkg) => state.cards.filter((c) => c.package_id === pkg.id && c.status === 'available');

// A point of sale buys at the list price less its margin, charged to its account with the network.
const resellerOf = (user, networkId) =>
  state.resellers.find((r) => r.user_id === user.id && r.network_id === networkId && r.status === 'active');
const shopPriceMinor = (p, reseller) => Math.round(p.price_minor * (100 - reseller.margin_percent) / 100);

function marketplacePackageView(p, reseller = null) {
  const stock = stockOf(p).length;
  const sold = state.cards.filter((c) => c.package_id === p.id && c.status === 'sold').length;
  return {
    id: p.id, network_id: p.network_id, name: p.name, denomination: money(p.price_minor),
    data_amount: String(p.data_bytes / GB), data_unit: 'GB', validity_value: p.validity_days, validity_unit: 'DAY',
    sale_price: money(reseller ? shopPriceMinor(p, reseller) : p.price_minor), customer_price: money(p.price_minor),
    discount_percent: 0, is_reseller_price: Boolean(reseller),
    reseller_balance: reseller ? money(reseller.balance_minor) : null,
    currency: p.currency, requires_phone_number: Boolean(p.requires_phone_number), for_cards: true,
    credential_type: 'username_password', fulfillment_type: 'STOCK', status: p.active ? 'active' : 'inactive',
    sort_order: state.packages.indexOf(p), available_quantity: stock, sold_quantity: sold, total_quantity: stock + sold,
  };
}

function orderView(o, user) {
  const pkg = state.packages.find((p) => p.id === o.package_id);
  const total = money(o.unit_minor * o.quantity);
  return {
    id: o.id, network: marketplaceNetworkView(networkById(o.network_id), user),
    package: {
      id: pkg.id, name: pkg.name, denomination: money(pkg.price_minor), data_amount: String(pkg.data_bytes / GB),
      data_unit: 'GB', validity_value: pkg.validity_days, validity_unit: 'DAY',
    },
    phone_number: o.phone_number, quantity: o.quantity, unit_sale_price: money(o.unit_minor), total_amount: total,
    list_amount: money(pkg.price_minor * o.quantity), customer_discount: money((pkg.price_minor - o.unit_minor) * o.quantity),
    on_credit: Boolean(o.reseller_id), shop_name: state.resellers.find((r) => r.id === o.reseller_id)?.shop_name ?? null,
    currency: pkg.currency,
    status: o.status, delivery_method: o.delivery_method, created_at: iso(o.created_at), completed_at: iso(o.completed_at),
    cancelled_at: null,
    cards: o.card_ids.map((id) => state.cards.find((c) => c.id === id)).map((c) => ({
      id: c.id, serial_number: c.username, credential_type: 'username_password', username: c.username, password: c.password,
      voucher_code: null,
    })),
  };
}

function myOrder(ctx) {
  const order = state.orders.find((o) => o.id === ctx.params.id && o.user_id === ctx.user.id);
  if (!order) throw new ApiError(404, 'ORDER_NOT_FOUND', 'الطلب غير موجود.');
  return order;
}

function listNetworks(ctx, favoritesOnly) {
  const search = (ctx.query.get('search') || '').trim().toLowerCase();
  const all = state.networks.filter((n) => n.status === 'active')
    .filter((n) => !favoritesOnly || state.favorites.some((f) => f.user_id === ctx.user.id && f.network_id === n.id))
    .filter((n) => !search || [n.name, n.slug, n.district_name ?? ''].some((v) => v.toLowerCase().includes(search)));
  if (favoritesOnly) return { networks: all.map((n) => marketplaceNetworkView(n, ctx.user)), total: all.length, has_more: false };
  const limit = Math.min(Math.max(Number(ctx.query.get('limit')) || 30, 1), 100);
  const offset = Math.max(Number(ctx.query.get('offset')) || 0, 0);
  const page = all.slice(offset, offset + limit);
  return { networks: page.map((n) => marketplaceNetworkView(n, ctx.user)), total: all.length, has_more: offset + page.length < all.length };
}

route('GET', '/marketplace/networks', (ctx) => listNetworks(ctx, false));
route('GET', '/marketplace/networks/favorites', (ctx) => listNetworks(ctx, true));

route('POST', '/marketplace/networks/:id/favorite', (ctx) => {
  if (!networkById(ctx.params.id)) throw new ApiError(404, 'NETWORK_NOT_FOUND', 'الشبكة غير موجودة.');
  if (!state.favorites.some((f) => f.user_id === ctx.user.id && f.network_id === ctx.params.id)) {
    state.favorites.push({ user_id: ctx.user.id, network_id: ctx.params.id });
  }
  return { favorite: true, network_id: ctx.params.id };
});

route('DELETE', '/marketplace/networks/:id/favorite', (ctx) => {
  state.favorites = state.favorites.filter((f) => !(f.user_id === ctx.user.id && f.network_id === ctx.params.id));
  return { favorite: false, network_id: ctx.params.id };
});

route('GET', '/marketplace/networks/:id/packages', (ctx) => {
  const network = networkById(ctx.params.id);
  if (!network || network.status !== 'active') throw new ApiError(404, 'NETWORK_NOT_FOUND', 'الشبكة غير موجودة.');
  const reseller = ctx.query.get('as') === 'reseller' ? resellerOf(ctx.user, network.id) : null;
  const packages = state.packages.filter((p) => p.network_id === network.id && p.active).map((p) => marketplacePackageView(p, reseller));
  return { network: marketplaceNetworkView(network, ctx.user), packages };
});

route('POST', '/marketplace/orders', (ctx) => {
  required(ctx.body, 'package_id', 'quantity');
  const pkg = state.packages.find((p) => p.id === ctx.body.package_id && p.active);
  if (!pkg) throw new ApiError(404, 'PACKAGE_NOT_FOUND', 'الباقة غير موجودة.');
  const quantity = Number(ctx.body.quantity);
  if (!Number.isInteger(quantity) || quantity < 1 || quantity > 10) {
    throw new ApiError(422, 'VALIDATION_ERROR', 'الكمية من 1 إلى 10 كروت.');
  }
  if (pkg.requires_phone_number && !ctx.body.phone_number) {
    throw new ApiError(422, 'VALIDATION_ERROR', 'أدخل رقم الجوال لإتمام شراء هذه الباقة.');
  }
  if (stockOf(pkg).length < quantity) throw new ApiError(409, 'OUT_OF_STOCK', 'الكروت المتوفرة من هذه الفئة أقل من الكمية المطلوبة.');
  const reseller = ctx.body.pay_from_account ? resellerOf(ctx.user, pkg.network_id) : null;
  if (ctx.body.pay_from_account && !reseller) throw new ApiError(403, 'NOT_A_RESELLER', 'لست نقطة بيع لهذه الشبكة.');
  const order = {
    id: newId('ord'), user_id: ctx.user.id, network_id: pkg.network_id, package_id: pkg.id, quantity,
    unit_minor: reseller ? shopPriceMinor(pkg, reseller) : pkg.price_minor, reseller_id: reseller?.id ?? null, phone_number: ctx.body.phone_number ?? null, status: 'pending', delivery_method: null,
    created_at: nowMs(), completed_at: null, card_ids: [],
  };
  state.orders.push(order);
  return { order: orderView(order, ctx.user) };
});

route('POST', '/marketplace/orders/:id/purchase', (ctx) => {
  const order = myOrder(ctx);
  if (order.status !== 'pending') throw new ApiError(409, 'ORDER_NOT_PENDING', 'تم تنفيذ هذا الطلب من قبل.');
  const paid = state.paymentTokens.get(ctx.headers['x-payment-token'] || '');
  if (!paid || paid.user_id !== ctx.user.id || paid.expires_at <= nowMs()) {
    throw new ApiError(403, 'PIN_REQUIRED', 'أدخل رمزك الشخصي لتأكيد الشراء.');
  }
  const total = order.unit_minor * order.quantity;
  const shop = state.resellers.find((r) => r.id === order.reseller_id);
  if (shop && shop.balance_minor + shop.credit_limit_minor < total) {
    throw new ApiError(422, 'INSUFFICIENT_BALANCE', `رصيد نقطة البيع لا يكفي. المطلوب ${money(total)} ريال.`);
  }
  const wallet = shop ? null : walletOf(ctx.user.id);
  if (!shop && (!wallet || wallet.balance_minor < total)) {
    throw new ApiError(422, 'INSUFFICIENT_BALANCE', `رصيد محفظتك لا يكفي. المطلوب ${money(total)} ريال والمتوفر ${money(wallet?.balance_minor ?? 0)} ريال.`);
  }
  const cards = stockOf(state.packages.find((p) => p.id === order.package_id)).slice(0, order.quantity);
  if (cards.length < order.quantity) throw new ApiError(409, 'OUT_OF_STOCK', 'الكروت المتوفرة من هذه الفئة أقل من الكمية المطلوبة.');
  state.paymentTokens.delete(ctx.headers['x-payment-token']);
  const pkg = state.packages.find((p) => p.id === order.package_id);
  const title = order.quantity === 1 ? `شراء كرت ${pkg.name}` : `شراء ${order.quantity} كرت ${pkg.name}`;
  if (shop) shop.balance_minor -= total;
  else post(wallet, 'debit', 'purchase', total, title, order.network_id);
  cards.forEach((c) => Object.assign(c, { status: 'sold', owner_user_id: ctx.user.id }));
  Object.assign(order, { status: 'completed', completed_at: nowMs(), card_ids: cards.map((c) => c.id) });
  noteOperation(ctx.user, 'card_purchase', order.id, title, total, order.network_id);
  // A network bought from 5 times becomes a favourite (FavoritesHint tells the user so).
  const bought = state.orders.filter((o) => o.user_id === ctx.user.id && o.network_id === order.network_id && o.status === 'completed');
  if (bought.length >= 5 && !state.favorites.some((f) => f.user_id === ctx.user.id && f.network_id === order.network_id)) {
    state.favorites.push({ user_id: ctx.user.id, network_id: order.network_id });
  }
  return { order: orderView(order, ctx.user) };
});

route('GET', '/marketplace/orders', (ctx) => ({
  orders: state.orders.filter((o) => o.user_id === ctx.user.id && o.status !== 'pending')
    .sort((a, b) => b.created_at - a.created_at).map((o) => orderView(o, ctx.user)),
}));

route('GET', '/marketplace/orders/:id', (ctx) => ({ order: orderView(myOrder(ctx), ctx.user) }));

route('POST', '/marketplace/orders/:id/delivery-method', (ctx) => {
  required(ctx.body, 'delivery_method');
  const order = myOrder(ctx);
  order.delivery_method = String(ctx.body.delivery_method).toUpperCase();
  return { order_id: order.id, delivery_method: order.delivery_method };
});

// Settings and security: profile, password, payment PIN (with an OTP reset), payment
// device keys, sessions, account deletion and the app-release check.
const PIN_MAX_TRIES = 5;
const govById = (id) => state.governorates.find((g) => g.id === id);

route('PATCH', '/auth/profile', (ctx) => {
  const { full_name: name, governorate_id: govId, district_id: dstId } = ctx.body;
  if (name !== undefined) {
    if (String(name).trim().length < 2) throw new ApiError(422, 'VALIDATION_ERROR', 'الاسم قصير جداً.');
    ctx.user.full_name = String(name).trim();
  }
  if (govId !== undefined) {
    const gov = govById(govId);
    const dst = gov && state.districts.find((d) => d.id === dstId && d.governorate_id === gov.id);
    if (!dst) throw new ApiError(422, 'VALIDATION_ERROR', 'اختر المحافظة والمديرية.');
    Object.assign(ctx.user, { governorate_id: gov.id, governorate_name: gov.name, district_id: dst.id, district_name: dst.name });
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
  state.paymentTokens.set(paymentToken, { user_id: ctx.user.id, expires_at: nowMs() + PAYMENT_TOKEN_TTL });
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
  const otp = [...state.otps, ...otps.values()].find((o) => o.phone === from && !o.received && o.expires_at > nowMs() && String(ctx.body.text).includes(o.code));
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

// Network owner onboarding: an owner's sign-up (the network waits on the phone's code), the
// payout account, linking routers, and the owner's sign-in across the networks they own.
function englishNetworkName(value) {
  const name = String(value ?? '').trim();
  if (!/^[A-Za-z][A-Za-z0-9 ._-]{2,39}$/.test(name)) {
    throw new ApiError(422, 'VALIDATION_ERROR', 'اسم الشبكة بالإنجليزي: حروف إنجليزية وأرقام، من 3 إلى 40.');
  }
  return name;
}

function portalHostOf(value) {
  const host = String(value ?? '').trim().replace(/^https?:\/\//i, '').split('/')[0].toLowerCase();
  if (!/^[a-z0-9-]+(\.[a-z0-9-]+)+$/.test(host)) throw new ApiError(422, 'VALIDATION_ERROR', 'عنوان صفحة الدخول غير صحيح.');
  return host;
}

route('POST', '/auth/register/network-owner/start', (ctx) => {
  required(ctx.body, 'full_name', 'network_name', 'network_name_en', 'portal_host');
  const phone = flowPhone(ctx.body, false);
  const nameEn = englishNetworkName(ctx.body.network_name_en);
  const portalHost = portalHostOf(ctx.body.portal_host);
  const base = nameEn.toLowerCase().replace(/[^a-z0-9]+/g, '-').replace(/^-+|-+$/g, '');
  let slug = base;
  for (let i = 2; networkBySlug(slug); i += 1) slug = `${base}-${i}`;
  const network = {
    id: newId('net'), slug, name: String(ctx.body.network_name).trim(), name_en: nameEn, owner_user_id: null,
    portal_host: portalHost, timezone: 'Asia/Aden', primary_color: '#7C5CFF', support_phone: phone,
    support_text: 'الدعم الفني', status: 'pending', owner_phone: phone,
    owner_full_name: String(ctx.body.full_name).trim(), payout: null, created_at: nowMs(),
  };
  state.networks.push(network);
  return { ...issueOtp(phone, 'register'), network_slug: slug, network_id: network.id };
}, { auth: false });

route('POST', '/auth/register/network-owner/complete', (ctx) => {
  required(ctx.body, 'registration_token', 'password', 'password_confirmation');
  const entry = takeFlowToken(ctx.body.registration_token, 'register');
  checkNewPassword(ctx.body.password, ctx.body.password_confirmation);
  const network = ctx.network;
  if (!network || network.status !== 'pending' || network.owner_phone !== entry.phone) {
    throw new ApiError(404, 'NETWORK_NOT_RESOLVED', 'لم يتم التعرف على الشبكة.');
  }
  if (state.users.some((u) => u.phone === entry.phone)) throw new ApiError(409, 'PHONE_TAKEN', 'هذا الرقم مسجّل من قبل.');
  const gov = state.governorates.find((g) => g.id === ctx.body.network_governorate_id) || null;
  const dst = state.districts.find((d) => d.id === ctx.body.network_district_id && d.governorate_id === gov?.id) || null;
  flowTokens.delete(ctx.body.registration_token);
  const user = {
    id: newId('usr'), phone: entry.phone, password_hash: hashPassword(ctx.body.password),
    full_name: String(ctx.body.full_name || network.owner_full_name).trim(), role: 'NETWORK_ADMIN', platform_admin: false,
    status: 'active', phone_verified: true, created_at: nowMs(), last_login_at: nowMs(),
    governorate_id: gov?.id ?? null, governorate_name: gov?.name ?? null, district_id: dst?.id ?? null,
    district_name: dst?.name ?? null, feed_seen_at: null,
  };
  state.users.push(user);
  openWallet(user.id);
  // The network is set up while it waits for the platform's review.
  Object.assign(network, {
    owner_user_id: user.id, status: 'review', governorate_name: gov?.name ?? null, district_name: dst?.name ?? null,
  });
  const session = openSession(user, network.id, ctx.body);
  return sessionPayload(session, issueAccessToken(session));
}, { auth: false });

const payoutView = (p) => ({
  bank_name: p?.bank_name ?? null, account_number: p?.account_number ?? null,
  account_name: p?.account_name ?? null, updated_at: iso(p?.updated_at),
});

route('GET', '/network-admin/payout-account', (ctx) => payoutView(ownedNetwork(ctx).payout));

route('PUT', '/network-admin/payout-account', (ctx) => {
  required(ctx.body, 'bank_name', 'account_number', 'account_name');
  const number = String(ctx.body.account_number).trim();
  if (!/^[A-Za-z0-9]{4,34}$/.test(number)) throw new ApiError(422, 'VALIDATION_ERROR', 'رقم الحساب غير صحيح.');
  const network = ownedNetwork(ctx);
  network.payout = {
    bank_name: String(ctx.body.bank_name).trim(), account_number: number,
    account_name: String(ctx.body.account_name).trim(), updated_at: nowMs(),
  };
  return payoutView(network.payout);
});

const ownedBy = (user) => state.networks.filter((n) => n.owner_user_id === user.id);

function ownerNetworkView(n) {
  return {
    network_slug: n.slug, network_name: n.name, governorate_name: n.governorate_name ?? null,
    district_name: n.district_name ?? null,
    router_linked: state.routers.some((r) => r.network_id === n.id && r.linked !== false),
  };
}

route('POST', '/auth/network-owner/list-networks', (ctx) => {
  required(ctx.body, 'phone', 'password');
  const phone = normalizePhone(ctx.body.phone);
  const user = phone && state.users.find((u) => u.phone === phone);
  if (!user || !checkPassword(ctx.body.password, user.password_hash)) {
    throw new ApiError(401, 'AUTH_INVALID_CREDENTIALS', 'رقم الهاتف أو كلمة المرور غير صحيحة');
  }
  const networks = ownedBy(user);
  if (networks.length === 0) throw new ApiError(403, 'NOT_NETWORK_OWNER', 'هذا الرقم ليس صاحب شبكة.');
  return { networks: networks.map(ownerNetworkView) };
}, { auth: false });

route('GET', '/network-admin/my-networks', (ctx) => ({ networks: ownedBy(ctx.user).map(ownerNetworkView) }));

// New tokens for the same session, scoped to another network the owner owns.
route('POST', '/auth/network-owner/switch', (ctx) => {
  required(ctx.body, 'network_slug');
  const network = ownedBy(ctx.user).find((n) => n.slug === ctx.body.network_slug);
  if (!network) throw new ApiError(404, 'NETWORK_NOT_FOUND', 'الشبكة غير موجودة.');
  ctx.session.network_id = network.id;
  return sessionPayload(ctx.session, issueAccessToken(ctx.session));
});

// Linking a router: the script the app runs on it, the tunnel it dials back with, and the finish.
const routerNames = (k) => (k === 1
  ? { tunnel: 'Velvinor VPN', admin: 'velvinor', nas: 'velvinor', filter: 'Velvinor RADIUS' }
  : { tunnel: `Velvinor VPN ${k}`, admin: `velvinor${k}`, nas: `velvinor${k}`, filter: `Velvinor RADIUS ${k}` });

route('POST', '/provisioning/link-router', (ctx) => {
  required(ctx.body, 'local_api_port', 'local_ftp_port');
  const network = ownedNetwork(ctx);
  const index = state.routers.filter((r) => r.network_id === network.id).length + 1;
  const names = routerNames(index);
  const router = {
    id: newId('rtr'), network_id: network.id, name: index === 1 ? `${network.name} الرئيسي` : `${network.name} ${index}`,
    linked: false, tunnel_user: `${network.slug}-${index}`, tunnel_password: crypto.randomBytes(12).toString('hex'),
    tunnel_up_at: null, file_written: false, auth_system: ctx.body.auth_system ?? null,
    api_port: Number(ctx.body.local_api_port), ftp_port: Number(ctx.body.local_ftp_port),
    login_page: ctx.body.hotspot_login_page ?? null, server_name: ctx.body.hotspot_server_name ?? null,
    portal_url: ctx.body.portal_url ?? null, portal_ip: ctx.body.portal_ip ?? null,
  };
  state.routers.push(router);
  network.linking_router_id = router.id;
  // The tunnel dials the address the app reached this server by.
  const [host, port] = String(ctx.headers.host || '').split(':');
  const lines = [
    '/system backup save name=velvinor-before-link',
    `/interface sstp-client add name="${names.tunnel}" connect-to=${host} port=${port || 80} user=${router.tunnel_user} password=${router.tunnel_password} disabled=no`,
    `/user add name=${names.admin} group=full password=${crypto.randomBytes(12).toString('hex')}`,
  ];
  if (!router.auth_system || router.auth_system === 'user_manager') {
    lines.push(
      `/tool user-manager router add name=${names.nas} address=10.255.0.1 shared-secret=${crypto.randomBytes(12).toString('hex')}`,
      `/ip firewall filter add chain=input protocol=udp dst-port=1812,1813 action=accept comment="${names.filter}"`,
    );
  }
  return { router_id: router.id, script: lines.join('\n'), names };
});

// The router's tunnel comes up: the portal's identification file goes to it over the tunnel.
route('POST', '/provisioning/tunnel', (ctx) => {
  required(ctx.body, 'user', 'password');
  const router = state.routers.find((r) => r.tunnel_user === ctx.body.user && r.tunnel_password === ctx.body.password);
  if (!router) throw new ApiError(401, 'TUNNEL_REFUSED', 'حساب النفق غير صحيح.');
  router.tunnel_up_at = nowMs();
  router.file_written = true;
  const network = networkById(router.network_id);
  const contents = JSON.stringify({ network: network.slug, router: router.id, portal: network.portal_host });
  return { connected: true, files: [{ name: 'hotspot/velvinor-verify.json', contents }] };
}, { auth: false });

route('POST', '/provisioning/finish-router', async (ctx) => {
  const network = ownedNetwork(ctx);
  const router = state.routers.find((r) => r.id === network.linking_router_id);
  if (!router) throw new ApiError(409, 'NO_ROUTER_LINKING', 'ابدأ ربط الراوتر أولاً.');
  const until = nowMs() + Math.min(Number(ctx.body.wait_seconds) || 0, 15) * 1000;
  while (!router.tunnel_up_at && nowMs() < until) await new Promise((r) => setTimeout(r, 200));
  if (!router.tunnel_up_at) {
    return { connected: false, error: 'الراوتر ما اتصل بالنفق. تأكد إن الراوتر متصل بالإنترنت وحاول مرة ثانية.' };
  }
  router.linked = true;
  network.linking_router_id = null;
  const radiusOk = router.auth_system !== 'hotspot_local';
  return {
    connected: true, radius_ok: radiusOk,
    radius_problem: radiusOk ? null : 'الهوتسبوت ما يستخدم راديوس، فالبيع من التطبيق ينتظر تفعيله.',
    file_written: router.file_written, file_contents: null, file_url: null,
  };
});

// Owner console: the network's figures, packages, cards generated on its router or imported, stock,
// and the portal host. Every path acts on the network the owner's session is scoped to.
function ownerNetwork(ctx) {
  const network = (ctx.network && ctx.network.owner_user_id === ctx.user.id) ? ctx.network : networkById(ctx.session.network_id);
  if (!network || network.owner_user_id !== ctx.user.id) throw new ApiError(403, 'FORBIDDEN', 'هذه الصفحة لصاحب الشبكة فقط.');
  return network;
}
function ownerPackage(ctx, id = ctx.params.id) {
  const network = ownerNetwork(ctx);
  const pkg = state.packages.find((p) => p.id === id && p.network_id === network.id);
  if (!pkg) throw new ApiError(404, 'NOT_FOUND', 'الباقة غير موجودة.');
  return pkg;
}
const ownerPackageView = (p) => ({ ...marketplacePackageView(p), user_manager_profile: p.user_manager_profile ?? null });
const networkCards = (network) => state.cards.filter((c) => c.network_id === network.id);
// The router's User Manager profiles (the RouterOS stand-in's own list for the network).
const routerProfiles = (network) => network.um_profiles || (network.um_profiles = ['1GB', '5GB', '10GB']);

route('GET', '/network-admin/dashboard', (ctx) => {
  const network = ownerNetwork(ctx);
  const cards = networkCards(network);
  const paid = state.orders.filter((o) => o.network_id === network.id && o.status === 'completed');
  return {
    package_count: state.packages.filter((p) => p.network_id === network.id).length,
    available_cards: cards.filter((c) => c.status === 'available').length,
    sold_cards: cards.filter((c) => c.status === 'sold').length,
    paid_orders: paid.length,
    total_sales: money(paid.reduce((sum, o) => sum + o.unit_minor * o.quantity, 0)),
  };
});

route('GET', '/network-admin/packages', (ctx) => {
  const network = ownerNetwork(ctx);
  return { packages: state.packages.filter((p) => p.network_id === network.id).map(ownerPackageView), auth_system: 'user_manager', broadband_enabled: true };
});

function packageFields(body, pkg) {
  required(body, 'name', 'data_amount', 'validity_value', 'sale_price');
  const amount = Number(body.data_amount), validity = Number(body.validity_value), price = Number(body.sale_price);
  if (!(amount > 0) || !(validity > 0) || !(price > 0)) throw new ApiError(422, 'VALIDATION_ERROR', 'الحجم والمدة والسعر أرقام أكبر من صفر.');
  Object.assign(pkg, {
    name: String(body.name).trim(), data_bytes: amount * (body.data_unit === 'MB' ? 1024 * 1024 : GB),
    validity_days: body.validity_unit === 'HOUR' ? Math.max(1, Math.round(validity / 24)) : validity,
    price_minor: Math.round(price * 100),
  });
  return pkg;
}

route('POST', '/network-admin/packages', (ctx) => {
  const network = ownerNetwork(ctx);
  const pkg = packageFields(ctx.body, { id: newId('pkg'), network_id: network.id, time_seconds: 0, currency: 'YER', active: true, user_manager_profile: null });
  state.packages.push(pkg);
  return { package: ownerPackageView(pkg) };
});

route('PATCH', '/network-admin/packages/:id', (ctx) => ({ package: ownerPackageView(packageFields(ctx.body, ownerPackage(ctx))) }));

// A package with sold cards is only taken off sale; otherwise it goes with its unsold cards.
route('DELETE', '/network-admin/packages/:id', (ctx) => {
  const pkg = ownerPackage(ctx);
  const sold = state.cards.filter((c) => c.package_id === pkg.id && c.status === 'sold').length;
  if (sold) { pkg.active = false; return { deleted: false, deactivated: true, removed_cards: 0, sold_cards: sold }; }
  const removed = stockOf(pkg).length;
  state.cards = state.cards.filter((c) => c.package_id !== pkg.id);
  state.packages.splice(state.packages.indexOf(pkg), 1);
  return { deleted: true, deactivated: false, removed_cards: removed, sold_cards: 0 };
});

route('PUT', '/network-admin/packages/:id/active', (ctx) => {
  const pkg = ownerPackage(ctx);
  pkg.active = Boolean(ctx.body.active);
  return { id: pkg.id, active: pkg.active };
});

route('PUT', '/network-admin/packages/:id/threshold', (ctx) => {
  const pkg = ownerPackage(ctx);
  pkg.threshold = ctx.body.threshold == null ? null : Number(ctx.body.threshold);
  return { id: pkg.id, threshold: pkg.threshold };
});

route('GET', '/network-admin/user-manager-profiles', (ctx) => ({ profiles: routerProfiles(ownerNetwork(ctx)), from_cache: ctx.query.get('refresh') !== '1' }));

route('PUT', '/network-admin/packages/:id/user-manager-profile', (ctx) => {
  const pkg = ownerPackage(ctx);
  if (!routerProfiles(networkById(pkg.network_id)).includes(ctx.body.user_manager_profile)) throw new ApiError(422, 'PROFILE_NOT_FOUND', 'هذا البروفايل غير موجود على الراوتر.');
  pkg.user_manager_profile = ctx.body.user_manager_profile;
  return { id: pkg.id, user_manager_profile: pkg.user_manager_profile };
});

route('GET', '/network-admin/stock', (ctx) => {
  const network = ownerNetwork(ctx);
  const packages = state.packages.filter((p) => p.network_id === network.id).map((p) => {
    const available = stockOf(p).length;
    const sold = state.cards.filter((c) => c.package_id === p.id && c.status === 'sold').length;
    // A package without a threshold of its own takes the owner's default one.
    const alerts = ownerAlerts(network);
    const threshold = p.threshold ?? alerts.default_threshold;
    return {
      id: p.id, name: p.name, price: money(p.price_minor), currency: p.currency, active: p.active,
      data: `${p.data_bytes / GB} GB`, validity: `${p.validity_days} يوم`, has_profile: Boolean(p.user_manager_profile),
      available, sold, total: available + sold, threshold, own_threshold: p.threshold ?? null, low: alerts.low_stock_enabled && available <= threshold,
    };
  });
  const sum = (k) => packages.reduce((s, p) => s + p[k], 0);
  return {
    totals: {
      available: sum('available'), sold: sum('sold'), total: sum('total'),
      stock_value: money(state.packages.filter((p) => p.network_id === network.id).reduce((s, p) => s + stockOf(p).length * p.price_minor, 0)),
      low_count: packages.filter((p) => p.low).length, empty_count: packages.filter((p) => p.available === 0).length,
    },
    packages,
  };
});

route('GET', '/network-admin/inventory', (ctx) => {
  const network = ownerNetwork(ctx);
  const items = state.packages.filter((p) => p.network_id === network.id).map((p) => {
    const remaining = stockOf(p).length;
    const sold = state.cards.filter((c) => c.package_id === p.id && c.status === 'sold').length;
    return { package_id: p.id, name: p.name, total: remaining + sold, sold, remaining, sale_price: money(p.price_minor), currency: p.currency, sold_value: money(sold * p.price_minor) };
  });
  const sum = (k) => items.reduce((s, i) => s + i[k], 0);
  return { network_name: network.name, generated_at: iso(nowMs()), items, totals: { total: sum('total'), sold: sum('sold'), remaining: sum('remaining') } };
});

// Cards made on the router's User Manager land in the stock of the package linked to their profile.
route('POST', '/network-admin/cards/generate/load', (ctx) => {
  const network = ownerNetwork(ctx);
  return { profiles: routerProfiles(network), customers: ['admin'], existing_cards: networkCards(network).length, expires_in: 600 };
});

function generateOnRouter(ctx) {
  const network = ownerNetwork(ctx);
  required(ctx.body, 'profile', 'count');
  const count = Number(ctx.body.count);
  if (!(count >= 1 && count <= 1000)) throw new ApiError(422, 'VALIDATION_ERROR', 'عدد الكروت من 1 إلى 1000.');
  const pkg = state.packages.find((p) => p.network_id === network.id && p.user_manager_profile === ctx.body.profile);
  if (!pkg) throw new ApiError(422, 'PROFILE_NOT_LINKED', 'اربط البروفايل بباقة أولاً.');
  const digits = (n) => Array.from({ length: n }, () => crypto.randomInt(10)).join('');
  const userDigits = Number(ctx.body.username_digits) || 6, passDigits = Number(ctx.body.password_digits) || 0;
  const withPassword = ctx.body.credential_type === 'username_password' && passDigits > 0;
  const router = state.routers.find((r) => r.network_id === network.id);
  const cards = [];
  while (cards.length < count) {
    const username = String(ctx.body.prefix || '') + digits(userDigits);
    if (state.cards.some((c) => c.network_id === network.id && c.username === username)) continue;
    const password = withPassword ? digits(passDigits) : null;
    state.cards.push({
      id: newId('crd'), network_id: network.id, router_id: router?.id ?? null, package_id: pkg.id, username, password,
      status: 'available', owner_user_id: null, is_current: false, linked_at: null, used_bytes: 0, used_time_seconds: 0,
      started_at: null, last_synced_at: null,
    });
    cards.push({ username, password });
  }
  return {
    requested: count, sent: count, cancelled: false, created: count, failed: 0, replaced: 0, profile: ctx.body.profile,
    credential_type: ctx.body.credential_type || 'username', cards,
  };
}

route('POST', '/network-admin/cards/generate', generateOnRouter);

route('POST', '/network-admin/cards/jobs/generate', (ctx) => {
  const job = { id: newId('job'), user_id: ctx.user.id, kind: 'generate', status: 'done', percent: 100 };
  job.result = generateOnRouter(ctx);
  job.done = job.total = job.result.created;
  (state.cardJobs || (state.cardJobs = [])).push(job);
  return { job_id: job.id };
});

function cardJob(ctx) {
  const job = (state.cardJobs || []).find((j) => j.id === ctx.params.id && j.user_id === ctx.user.id);
  if (!job) throw new ApiError(404, 'NOT_FOUND', 'المهمة غير موجودة.');
  return job;
}
route('GET', '/network-admin/cards/jobs/:id', (ctx) => { const { user_id, ...view } = cardJob(ctx); return view; });
route('POST', '/network-admin/cards/jobs/:id/cancel', (ctx) => {
  const job = cardJob(ctx);
  if (job.status === 'running') job.status = 'cancelled';
  return { id: job.id, status: job.status };
});

// Cards already on the router, added to a package's stock; a username the network has is skipped.
route('POST', '/network-admin/packages/:id/cards/import', (ctx) => {
  const pkg = ownerPackage(ctx);
  const list = Array.isArray(ctx.body.cards) ? ctx.body.cards : [];
  let created = 0;
  list.forEach((c) => {
    const username = String(c.username || '').trim();
    if (!username || state.cards.some((x) => x.network_id === pkg.network_id && x.username === username)) return;
    state.cards.push({
      id: newId('crd'), network_id: pkg.network_id, router_id: state.routers.find((r) => r.network_id === pkg.network_id)?.id ?? null,
      package_id: pkg.id, username, password: c.password ? String(c.password) : null, status: 'available', owner_user_id: null,
      is_current: false, linked_at: null, used_bytes: 0, used_time_seconds: 0, started_at: null, last_synced_at: null,
    });
    created++;
  });
  return { created, skipped: list.length - created };
});

// Card usage: the network's cards that app users linked or follow, with what was used on them.
function cardUsageHolders(card) {
  const ids = new Set([card.owner_user_id, ...(state.cardHolders.get(card.id)?.keys() || [])].filter(Boolean));
  return [...ids].map(userById).filter(Boolean).map((u) => ({
    id: `${card.id}:${u.id}`, user_id: u.id, name: u.full_name, phone: u.phone,
    linked_at: u.id === card.owner_user_id ? iso(card.linked_at) : null, is_current: u.id === card.owner_user_id && card.is_current,
  }));
}
const usedCards = (network) => networkCards(network).filter((c) => cardUsageHolders(c).length > 0);
route('GET', '/network-admin/card-usage', (ctx) => ({
  cards: usedCards(ownerNetwork(ctx)).map((c) => {
    const holders = cardUsageHolders(c);
    return {
      card_id: c.id, username: c.username, holders, device_count: holders.length, download_bytes: String(c.used_bytes),
      upload_bytes: '0', total_bytes: String(c.used_bytes), last_reported_at: iso(c.last_synced_at),
    };
  }),
}));
route('GET', '/network-admin/card-usage/:id', (ctx) => {
  const card = usedCards(ownerNetwork(ctx)).find((c) => c.id === ctx.params.id);
  if (!card) throw new ApiError(404, 'NOT_FOUND', 'الكرت غير موجود.');
  const holders = cardUsageHolders(card);
  return {
    card: { card_id: card.id, username: card.username, total_bytes: String(card.used_bytes), remaining_bytes: cardView(card).remaining_bytes },
    holders, apps: card.app_usage || [],
    devices: holders.map((h) => ({ device: state.sessions.find((s) => s.user_id === h.user_id)?.device_name || 'Android', user_id: h.user_id, name: h.name, phone: h.phone, total_bytes: String(card.used_bytes) })),
    days: card.day_usage || (card.last_synced_at ? [{ day: iso(card.last_synced_at).slice(0, 10), total_bytes: String(card.used_bytes) }] : []),
  };
});

// The router as the platform last reached it, and the RADIUS secret it shares with the platform.
route('GET', '/network-admin/router-status', (ctx) => {
  const network = ownerNetwork(ctx);
  const router = state.routers.find((r) => r.network_id === network.id);
  return {
    linked: Boolean(router), online: Boolean(router) && !router.offline, name: router?.name ?? null, host: router?.host ?? null,
    last_error: router ? null : 'لم يُربط راوتر بعد.', radius_configured: Boolean(network.radius), radius_port: network.radius?.port ?? 1812,
  };
});
route('PUT', '/network-admin/radius', (ctx) => {
  const network = ownerNetwork(ctx);
  required(ctx.body, 'secret');
  if (String(ctx.body.secret).length < 6) throw new ApiError(422, 'VALIDATION_ERROR', 'كلمة سر الراديوس 6 أحرف على الأقل.');
  const port = ctx.body.port == null ? 1812 : Number(ctx.body.port);
  if (!(port >= 1 && port <= 65535)) throw new ApiError(422, 'VALIDATION_ERROR', 'منفذ الراديوس غير صحيح.');
  network.radius = { secret: String(ctx.body.secret), port };
  return { radius_configured: true, radius_port: port };
});

// The portal host is written into a file on the router, which the app reads to know the network.
const portalHostView = (n) => ({ portal_host: n.portal_host ?? null, file_pushed_at: iso(n.portal_file_pushed_at), file_error: n.portal_file_error ?? null });
function pushPortalFile(network) {
  const router = state.routers.find((r) => r.network_id === network.id);
  network.portal_file_error = router ? null : 'لا يوجد راوتر مربوط بالشبكة.';
  if (router) network.portal_file_pushed_at = nowMs();
  return router != null;
}
route('GET', '/network-admin/portal-host', (ctx) => portalHostView(ownerNetwork(ctx)));
route('PUT', '/network-admin/portal-host', (ctx) => {
  const network = ownerNetwork(ctx);
  required(ctx.body, 'portal_host');
  network.portal_host = String(ctx.body.portal_host).trim();
  const ok = pushPortalFile(network);
  return { ...portalHostView(network), file_ok: ok };
});
route('POST', '/network-admin/portal-file/push', (ctx) => {
  const network = ownerNetwork(ctx);
  if (!network.portal_host) throw new ApiError(422, 'PORTAL_HOST_MISSING', 'حدد عنوان صفحة الدخول أولاً.');
  const ok = pushPortalFile(network);
  return { ok, error: network.portal_file_error };
});

// Resellers and points of sale: the owner's shops on a network (margins, status, top-ups,
// withdrawals and debt collections with their vouchers, cancelling a recent one, statements and
// the sales report) and the shop's own side (its accounts, deposits from the wallet, its name).
const RESELLER_TERMS = {
  platform_percent: 5, default_margin_percent: 10, min_margin_percent: 1, max_margin_percent: 15,
  subscription_platform_percent: 10, max_subscription_margin_percent: 15,
};
const CANCEL_WINDOW_MS = 15 * 60 * 1000;
const CANCELLABLE = ['repay_cash', 'topup_debt'];

// The network an owner's request speaks for: the one named by X-Network-Slug, else the session's.
function ownedNetwork(ctx) {
  const n = ctx.network && ctx.network.owner_user_id === ctx.user.id ? ctx.network
    : state.networks.find((x) => x.id === ctx.session.network_id && x.owner_user_id === ctx.user.id);
  if (!n) throw new ApiError(403, 'NOT_NETWORK_OWNER', 'هذه الصفحة لصاحب الشبكة فقط.');
  return n;
}
function ownersReseller(ctx, id = ctx.params.id) {
  const network = ownedNetwork(ctx);
  const r = state.resellers.find((x) => x.id === id && x.network_id === network.id);
  if (!r) throw new ApiError(404, 'NOT_FOUND', 'نقطة البيع غير موجودة.');
  return r;
}
function myPosAccount(ctx) {
  const r = state.resellers.find((x) => x.id === ctx.params.id && x.user_id === ctx.user.id);
  if (!r) throw new ApiError(404, 'NOT_FOUND', 'الحساب غير موجود.');
  return r;
}
function positiveAmount(body) {
  const minor = toMinor(body.amount);
  if (!Number.isFinite(minor) || minor <= 0) throw new ApiError(422, 'VALIDATION_ERROR', 'أدخل مبلغاً أكبر من صفر.');
  return minor;
}

// A shop's movements in time order: the vouchers recorded on it and its card sales (orders paid
// from its account), each with its effect on the balance and debt (a cancellation is an entry too).
function movements(r) {
  const rows = state.resellerEntries.filter((e) => e.reseller_id === r.id).map((e) => ({ ...e }));
  state.orders.filter((o) => o.reseller_id === r.id && o.status === 'completed').forEach((o) => {
    const pkg = state.packages.find((p) => p.id === o.package_id);
    rows.push({
      id: o.id, number: `S-${o.id.slice(-6).toUpperCase()}`, kind: 'draw', amount_minor: o.unit_minor * o.quantity,
      delta_minor: -o.unit_minor * o.quantity, debt_delta_minor: 0, item: `${pkg?.name ?? ''} × ${o.quantity}`,
      created_at: o.completed_at, cancelled: false, order: o, pkg,
    });
  });
  rows.sort((a, b) => a.created_at - b.created_at);
  let balance = r.balance_minor - rows.reduce((s, e) => s + e.delta_minor, 0);
  let debt = (r.debt_minor || 0) - rows.reduce((s, e) => s + e.debt_delta_minor, 0);
  rows.forEach((e) => {
    balance += e.delta_minor;
    debt += e.debt_delta_minor;
    Object.assign(e, { balance_after_minor: balance, debt_after_minor: debt });
  });
  return rows;
}
function entryView(e) {
  return {
    id: e.id, number: e.number, kind: e.kind, amount: money(e.amount_minor), delta: money(e.delta_minor),
    balance_after: money(e.balance_after_minor), note: e.note ?? null, at: iso(e.created_at), item: e.item ?? null,
    method: e.method ?? null, reference: e.reference ?? null, debt_delta: money(e.debt_delta_minor),
    debt_after: money(e.debt_after_minor), cancelled: e.cancelled,
    cancellable_until: CANCELLABLE.includes(e.kind) ? iso(e.created_at + CANCEL_WINDOW_MS) : null, created_by: e.created_by ?? null,
  };
}
function accountStatement(r) {
  const rows = movements(r);
  const sum = (f) => money(rows.filter(f).reduce((s, e) => s + Math.abs(e.delta_minor), 0));
  const debt = r.debt_minor || 0;
  return {
    state: debt > 0 ? 'owed' : r.balance_minor > 0 ? 'held' : 'zero', balance: money(r.balance_minor), debt: money(debt),
    owed: money(debt), held: money(Math.max(r.balance_minor, 0)), enabled: r.credit_limit_minor > 0,
    limit: money(r.credit_limit_minor), available: money(Math.max(r.balance_minor, 0) + r.credit_limit_minor),
    total_drawn: sum((e) => e.kind === 'draw'), total_in: sum((e) => e.delta_minor > 0),
    total_out: sum((e) => e.delta_minor < 0 && e.kind !== 'draw'),
    total_debt_paid: money(rows.reduce((s, e) => s + Math.max(-e.debt_delta_minor, 0), 0)),
    entries: rows.slice().reverse().map(entryView),
  };
}
// The card sales of the given shops between two times: sums, by package, and the latest ones.
function salesReport(shops, fromMs, toMs) {
  const sums = (lo, hi) => {
    const orders = state.orders.filter((o) => o.status === 'completed' && shops.some((r) => r.id === o.reseller_id)
      && o.completed_at >= lo && o.completed_at < hi);
    const retail = orders.reduce((s, o) => s + state.packages.find((p) => p.id === o.package_id).price_minor * o.quantity, 0);
    const paid = orders.reduce((s, o) => s + o.unit_minor * o.quantity, 0);
    return {
      from: iso(lo), to: hi === Infinity ? null : iso(hi), orders: orders.length, cards: orders.reduce((s, o) => s + o.quantity, 0), paid: money(paid),
      retail_value: money(retail), margin: money(retail - paid), owner_net: money(Math.round(paid - retail * RESELLER_TERMS.platform_percent / 100)),
      platform_fee: money(Math.round(retail * RESELLER_TERMS.platform_percent / 100)), list: orders,
    };
  };
  const day = new Date(); day.setHours(0, 0, 0, 0);
  const month = new Date(day); month.setDate(1);
  const period = sums(fromMs, toMs);
  const byPackage = new Map();
  period.list.forEach((o) => {
    const pkg = state.packages.find((p) => p.id === o.package_id);
    const row = byPackage.get(pkg.id) || { name: pkg.name, orders: 0, cards: 0, paid: 0, margin: 0 };
    Object.assign(row, { orders: row.orders + 1, cards: row.cards + o.quantity, paid: row.paid + o.unit_minor * o.quantity,
      margin: row.margin + (pkg.price_minor - o.unit_minor) * o.quantity });
    byPackage.set(pkg.id, row);
  });
  const strip = ({ list, ...rest }) => rest;
  return {
    period: strip(period), today: strip(sums(day.getTime(), Infinity)), this_month: strip(sums(month.getTime(), Infinity)),
    all_time: strip(sums(0, Infinity)),
    by_package: [...byPackage.values()].map((r) => ({ ...r, paid: money(r.paid), margin: money(r.margin) })),
    recent: period.list.slice().sort((a, b) => b.completed_at - a.completed_at).slice(0, 20).map((o) => {
      const pkg = state.packages.find((p) => p.id === o.package_id);
      return { id: o.id, at: iso(o.completed_at), package: pkg.name, cards: o.quantity, paid: money(o.unit_minor * o.quantity),
        retail_value: money(pkg.price_minor * o.quantity), margin: money((pkg.price_minor - o.unit_minor) * o.quantity) };
    }),
  };
}
function resellerView(r) {
  const user = userById(r.user_id);
  const network = networkById(r.network_id);
  const sold = salesReport([r], 0, Infinity).all_time;
  const debt = r.debt_minor || 0;
  return {
    id: r.id, user_id: r.user_id, shop_name: r.shop_name ?? null, name: user?.full_name ?? null, phone: user?.phone ?? null,
    account_no: walletOf(r.user_id)?.account_no ?? null, margin_percent: r.margin_percent,
    subscription_margin_percent: r.subscription_margin_percent ?? null, status: r.status, orders: sold.orders, cards: sold.cards,
    paid: sold.paid, margin_earned: sold.margin, owner_net_percent: 100 - RESELLER_TERMS.platform_percent - r.margin_percent,
    credit_enabled: r.credit_limit_minor > 0, credit_limit: money(r.credit_limit_minor), balance: money(r.balance_minor),
    state: debt > 0 ? 'owed' : r.balance_minor > 0 ? 'held' : 'zero', owed: money(debt), held: money(Math.max(r.balance_minor, 0)),
    available: money(Math.max(r.balance_minor, 0) + r.credit_limit_minor), debt: money(debt),
    network: network ? { id: network.id, name: network.name, slug: network.slug } : null,
  };
}
// A period given as dates (yyyy-mm-dd), the last day included; no dates means all time.
function periodOf(ctx) {
  const from = ctx.query.get('from');
  const to = ctx.query.get('to');
  const fromMs = from ? Date.parse(from) : 0;
  const toMs = to ? Date.parse(to) + DAY * 1000 : Infinity;
  if (Number.isNaN(fromMs) || Number.isNaN(toMs)) throw new ApiError(422, 'VALIDATION_ERROR', 'الفترة غير صحيحة.');
  return { from, to, fromMs, toMs };
}
function periodStatement(r, ctx) {
  const { from, to, fromMs, toMs } = periodOf(ctx);
  const rows = movements(r);
  const before = rows.filter((e) => e.created_at < fromMs).pop();
  const inside = rows.filter((e) => e.created_at >= fromMs && e.created_at < toMs);
  const opening = before ? before.balance_after_minor : (rows[0] ? rows[0].balance_after_minor - rows[0].delta_minor : r.balance_minor);
  const openingDebt = before ? before.debt_after_minor : (rows[0] ? rows[0].debt_after_minor - rows[0].debt_delta_minor : (r.debt_minor || 0));
  const last = inside[inside.length - 1];
  const network = networkById(r.network_id);
  const user = userById(r.user_id);
  return {
    party: { shop: r.shop_name ?? '', phone: user?.phone ?? '', network: network?.name ?? '' },
    from: from ?? '', to: to ?? '', opening: money(opening), closing: money(last ? last.balance_after_minor : opening),
    opening_debt: money(openingDebt), closing_debt: money(last ? last.debt_after_minor : openingDebt),
    total_drawn: money(inside.filter((e) => e.kind === 'draw').reduce((s, e) => s + e.amount_minor, 0)),
    total_in: money(inside.filter((e) => e.delta_minor > 0).reduce((s, e) => s + e.delta_minor, 0)),
    total_out: money(inside.filter((e) => e.delta_minor < 0 && e.kind !== 'draw').reduce((s, e) => s - e.delta_minor, 0)),
    count: inside.length, truncated: false, entries: inside.map(entryView),
  };
}
function recordEntry(r, kind, amountMinor, deltaMinor, debtDeltaMinor, ctx, extra = {}) {
  const entry = {
    id: newId('rse'), number: `V-${String(state.resellerEntries.length + 1001)}`, reseller_id: r.id, kind,
    amount_minor: amountMinor, delta_minor: deltaMinor, debt_delta_minor: debtDeltaMinor, method: ctx.body.method ?? null,
    reference: ctx.body.reference ?? null, note: ctx.body.note ?? null, created_at: nowMs(), created_by: ctx.user.id,
    cancelled: false, ...extra,
  };
  r.balance_minor += deltaMinor;
  r.debt_minor = (r.debt_minor || 0) + debtDeltaMinor;
  state.resellerEntries.push(entry);
  return entry;
}
const voucherView = (r, e) => ({
  number: e.number, balance: money(r.balance_minor), debt: money(r.debt_minor || 0),
  paid_debt: money(e.debt_delta_minor < 0 ? -e.debt_delta_minor : 0), topped_up: money(Math.max(e.delta_minor, 0)),
});

route('GET', '/network-admin/resellers', (ctx) => {
  const network = ownedNetwork(ctx);
  const shops = state.resellers.filter((r) => r.network_id === network.id);
  return {
    owner_balance: money(walletOf(ctx.user.id)?.balance_minor ?? 0),
    owed_to_owner: money(shops.reduce((s, r) => s + (r.debt_minor || 0), 0)),
    held_for_shops: money(shops.reduce((s, r) => s + Math.max(r.balance_minor, 0), 0)),
    resellers: shops.map(resellerView), terms: RESELLER_TERMS,
  };
});

route('POST', '/network-admin/resellers', (ctx) => {
  required(ctx.body, 'phone', 'margin_percent');
  const network = ownedNetwork(ctx);
  const phone = normalizePhone(ctx.body.phone);
  const user = phone && state.users.find((u) => u.phone === phone);
  if (!user) throw new ApiError(404, 'USER_NOT_FOUND', 'لا يوجد حساب بهذا الرقم. اطلب من البقالة تسجّل في التطبيق أولاً.');
  if (state.resellers.some((r) => r.user_id === user.id && r.network_id === network.id)) {
    throw new ApiError(409, 'ALREADY_RESELLER', 'هذا الرقم نقطة بيع لشبكتك من قبل.');
  }
  const margin = Number(ctx.body.margin_percent);
  if (!(margin >= RESELLER_TERMS.min_margin_percent && margin <= RESELLER_TERMS.max_margin_percent)) {
    throw new ApiError(422, 'VALIDATION_ERROR', 'نسبة الربح خارج الحدود المسموحة.');
  }
  const r = {
    id: newId('rsl'), user_id: user.id, network_id: network.id, shop_name: ctx.body.shop_name ?? null, margin_percent: margin,
    subscription_margin_percent: ctx.body.subscription_margin_percent ?? null, balance_minor: 0, debt_minor: 0,
    credit_limit_minor: ctx.body.credit_limit != null ? toMinor(ctx.body.credit_limit) : 0, status: 'active', created_at: nowMs(),
  };
  state.resellers.push(r);
  return { reseller: resellerView(r) };
});

route('GET', '/network-admin/resellers/report', (ctx) => {
  const network = ownedNetwork(ctx);
  const id = ctx.query.get('reseller_id');
  const shops = id ? [ownersReseller(ctx, id)] : state.resellers.filter((r) => r.network_id === network.id);
  const { fromMs, toMs } = periodOf(ctx);
  return { account: id ? accountStatement(shops[0]) : null, ...salesReport(shops, fromMs, toMs), reconciled: true, mismatch: null };
});

route('PATCH', '/network-admin/resellers/:id', (ctx) => {
  const r = ownersReseller(ctx);
  const b = ctx.body;
  if (b.margin_percent != null) {
    const m = Number(b.margin_percent);
    if (!(m >= RESELLER_TERMS.min_margin_percent && m <= RESELLER_TERMS.max_margin_percent)) {
      throw new ApiError(422, 'VALIDATION_ERROR', 'نسبة الربح خارج الحدود المسموحة.');
    }
    r.margin_percent = m;
  }
  if (b.subscription_margin_percent != null) r.subscription_margin_percent = Number(b.subscription_margin_percent) || null;
  if (b.status != null) {
    if (!['active', 'suspended'].includes(b.status)) throw new ApiError(422, 'VALIDATION_ERROR', 'الحالة غير صحيحة.');
    r.status = b.status;
  }
  if (b.shop_name != null) r.shop_name = String(b.shop_name) || null;
  if (b.credit_limit != null) r.credit_limit_minor = toMinor(b.credit_limit);
  if (b.credit_enabled === false) r.credit_limit_minor = 0;
  return { reseller: resellerView(r) };
});

// A voucher: "in" tops the balance up (on credit with method "debt"), "debt" collects what the shop
// owes, "out" takes money back from its balance.
route('POST', '/network-admin/resellers/:id/receipts', (ctx) => {
  const r = ownersReseller(ctx);
  const amount = positiveAmount(ctx.body);
  let entry;
  if (ctx.body.direction === 'in') {
    const onDebt = ctx.body.method === 'debt';
    entry = recordEntry(r, onDebt ? 'topup_debt' : 'repay_cash', amount, amount, onDebt ? amount : 0, ctx);
  } else if (ctx.body.direction === 'debt') {
    if (amount > (r.debt_minor || 0)) throw new ApiError(422, 'AMOUNT_TOO_LARGE', `المبلغ أكبر من دينها (${money(r.debt_minor || 0)} ريال).`);
    entry = recordEntry(r, 'debt_cash', amount, 0, -amount, ctx);
  } else if (ctx.body.direction === 'out') {
    if (amount > r.balance_minor) throw new ApiError(422, 'AMOUNT_TOO_LARGE', `المبلغ أكبر من رصيدها (${money(r.balance_minor)} ريال).`);
    entry = recordEntry(r, 'payment_out', amount, -amount, 0, ctx);
  } else {
    throw new ApiError(422, 'VALIDATION_ERROR', 'نوع السند غير صحيح.');
  }
  return voucherView(r, entry);
});

// Cancelling a top-up within its window, by whoever recorded it, while the balance still holds it:
// a reversing entry, and the top-up marked cancelled.
route('POST', '/network-admin/resellers/:id/entries/:entry/cancel', (ctx) => {
  const r = ownersReseller(ctx);
  const e = state.resellerEntries.find((x) => x.id === ctx.params.entry && x.reseller_id === r.id);
  if (!e) throw new ApiError(404, 'NOT_FOUND', 'الحركة غير موجودة.');
  if (e.cancelled) throw new ApiError(409, 'ALREADY_CANCELLED', 'ألغيت هذه الحركة من قبل.');
  if (!CANCELLABLE.includes(e.kind) || e.created_by !== ctx.user.id || e.created_at + CANCEL_WINDOW_MS <= nowMs()) {
    throw new ApiError(409, 'CANCEL_WINDOW_OVER', 'انتهت مهلة إلغاء هذه الحركة.');
  }
  if (r.balance_minor - e.delta_minor < -r.credit_limit_minor) {
    throw new ApiError(409, 'BALANCE_SPENT', 'صرفت البقالة من هذا الرصيد، فلا يمكن إلغاؤه.');
  }
  e.cancelled = true;
  return voucherView(r, recordEntry(r, 'topup_cancel', e.amount_minor, -e.delta_minor, -e.debt_delta_minor, ctx, { method: e.method, note: e.number }));
});

route('GET', '/network-admin/resellers/:id/statement', (ctx) => periodStatement(ownersReseller(ctx), ctx));

route('GET', '/reseller/me', (ctx) => {
  const accounts = state.resellers.filter((r) => r.user_id === ctx.user.id).map(resellerView);
  return { is_reseller: accounts.length > 0, wallet_balance: money(walletOf(ctx.user.id)?.balance_minor ?? 0), currency: 'YER', accounts };
});

route('GET', '/reseller/accounts/:id', (ctx) => {
  const r = myPosAccount(ctx);
  const { fromMs, toMs } = periodOf(ctx);
  return { account: resellerView(r), statement: accountStatement(r), report: { account: null, ...salesReport([r], fromMs, toMs) } };
});

route('PATCH', '/reseller/accounts/:id', (ctx) => {
  required(ctx.body, 'shop_name');
  const r = myPosAccount(ctx);
  r.shop_name = String(ctx.body.shop_name).trim().slice(0, 80);
  return { account: resellerView(r) };
});

route('GET', '/reseller/accounts/:id/statement', (ctx) => periodStatement(myPosAccount(ctx), ctx));

// The shop's owner moves money from the wallet into the shop's account (paying its debt first).
route('POST', '/reseller/accounts/:id/deposit', (ctx) => {
  const r = myPosAccount(ctx);
  const amount = positiveAmount(ctx.body);
  const wallet = walletOf(ctx.user.id);
  if (!wallet || wallet.balance_minor < amount) {
    throw new ApiError(422, 'INSUFFICIENT_BALANCE', `رصيد محفظتك لا يكفي. المتوفر ${money(wallet?.balance_minor ?? 0)} ريال.`);
  }
  const paysDebt = Math.min(amount, r.debt_minor || 0);
  const kind = paysDebt === amount ? 'debt_wallet' : 'repay_wallet';
  const entry = recordEntry(r, kind, amount, amount - paysDebt, -paysDebt, ctx, { method: 'wallet', created_by: null });
  post(wallet, 'debit', 'reseller_deposit', amount, `إيداع في حساب ${r.shop_name ?? 'نقطة البيع'}`, entry.number);
  return voucherView(r, entry);
});

// Platform admin: the console's 2FA (TOTP by RFC 6238: HMAC-SHA1, 30-second steps, 6 digits,
// one step either way), the overview, top-up review, users and networks. Every path but the 2FA
// ones needs a session whose code was checked in the last 12 hours.
const B32 = 'ABCDEFGHIJKLMNOPQRSTUVWXYZ234567';
const TWO_FA_HOURS = 12;
const base32 = (buf) => {
  let bits = '', out = '';
  for (const b of buf) bits += b.toString(2).padStart(8, '0');
  for (let i = 0; i + 5 <= bits.length; i += 5) out += B32[parseInt(bits.slice(i, i + 5), 2)];
  return out;
};
function unbase32(text) {
  let bits = '';
  for (const c of String(text).toUpperCase().replace(/[\s=]/g, '')) bits += B32.indexOf(c).toString(2).padStart(5, '0');
  const bytes = [];
  for (let i = 0; i + 8 <= bits.length; i += 8) bytes.push(parseInt(bits.slice(i, i + 8), 2));
  return Buffer.from(bytes);
}
function totp(secret, step) {
  const counter = Buffer.alloc(8);
  counter.writeBigUInt64BE(BigInt(step));
  const mac = crypto.createHmac('sha1', unbase32(secret)).update(counter).digest();
  const at = mac[mac.length - 1] & 0x0f;
  return String((mac.readUInt32BE(at) & 0x7fffffff) % 1000000).padStart(6, '0');
}
function checkTotp(secret, code) {
  const step = Math.floor(nowMs() / 30000);
  if (![-1, 0, 1].some((d) => totp(secret, step + d) === String(code || '').trim())) {
    throw new ApiError(422, 'TWO_FACTOR_INVALID', 'رمز التحقق غير صحيح.');
  }
}
function twoFactorView(ctx) {
  const until = ctx.session.platform_verified_until;
  const verified = !!ctx.user.totp_secret && until != null && until > nowMs();
  return { enabled: !!ctx.user.totp_secret, verified, verified_until: verified ? iso(until) : null };
}
function platformAdmin(ctx, verified = true) {
  if (!ctx.user.platform_admin) throw new ApiError(403, 'FORBIDDEN', 'هذه العملية لمشرفي المنصة فقط.');
  if (verified && !twoFactorView(ctx).verified) throw new ApiError(403, 'TWO_FACTOR_REQUIRED', 'أدخل رمز التحقق لفتح لوحة المنصة.');
}
const passTwoFactor = (ctx) => {
  ctx.session.platform_verified_until = nowMs() + TWO_FA_HOURS * HOUR * 1000;
  return twoFactorView(ctx);
};

route('GET', '/platform/2fa', (ctx) => { platformAdmin(ctx, false); return twoFactorView(ctx); });

route('POST', '/platform/2fa/setup', (ctx) => {
  platformAdmin(ctx, false);
  if (ctx.user.totp_secret) throw new ApiError(409, 'TWO_FACTOR_ENABLED', 'المصادقة الثنائية مفعّلة مسبقاً.');
  if (!checkPassword(ctx.body.password || '', ctx.user.password_hash)) throw new ApiError(422, 'PASSWORD_INVALID', 'كلمة المرور غير صحيحة.');
  ctx.user.totp_pending = base32(crypto.randomBytes(10));
  return { secret: ctx.user.totp_pending, otpauth_url: `otpauth://totp/Velvinor:${ctx.user.phone}?secret=${ctx.user.totp_pending}&issuer=Velvinor` };
});

route('POST', '/platform/2fa/enable', (ctx) => {
  platformAdmin(ctx, false);
  if (!ctx.user.totp_pending) throw new ApiError(409, 'TWO_FACTOR_NO_SETUP', 'ابدأ الربط من جديد.');
  checkTotp(ctx.user.totp_pending, ctx.body.code);
  ctx.user.totp_secret = ctx.user.totp_pending;
  ctx.user.totp_pending = null;
  return passTwoFactor(ctx);
});

route('POST', '/platform/2fa/verify', (ctx) => {
  platformAdmin(ctx, false);
  if (!ctx.user.totp_secret) throw new ApiError(409, 'TWO_FACTOR_NOT_ENABLED', 'المصادقة الثنائية غير مفعّلة.');
  checkTotp(ctx.user.totp_secret, ctx.body.code);
  return passTwoFactor(ctx);
});

route('GET', '/platform/dashboard', (ctx) => {
  platformAdmin(ctx);
  const today = adenDay(nowMs());
  const approved = state.topups.filter((t) => t.status === 'approved' && adenDay(t.created_at) === today);
  return {
    generated_at: iso(nowMs()),
    attention: {
      pending_networks: state.networks.filter((n) => n.status === 'pending').length,
      waiting_topups: state.topups.filter((t) => t.status === 'pending' || t.status === 'under_review').length,
      needs_info_topups: state.topups.filter((t) => t.status === 'needs_information').length,
    },
    today: { topups_amount: money(approved.reduce((s, t) => s + t.amount_minor, 0)), topups_count: approved.length },
    totals: {
      wallets_balance: money(state.wallets.reduce((s, w) => s + w.balance_minor, 0)), wallets_count: state.wallets.length,
      users: state.users.filter((u) => u.status !== 'deleted').length,
      networks_active: state.networks.filter((n) => n.status === 'active').length, networks_total: state.networks.length,
    },
  };
});

// Top-up review: the wallet's requests as the admin sees them ("waiting" is pending or under review).
function adminTopup(ctx) {
  platformAdmin(ctx);
  const r = state.topups.find((t) => t.id === ctx.params.id);
  if (!r) throw new ApiError(404, 'TOPUP_NOT_FOUND', 'طلب الشحن غير موجود.');
  return r;
}
function closeTopup(ctx, status, note) {
  const r = adminTopup(ctx);
  if (r.status === 'approved' || r.status === 'rejected') throw new ApiError(409, 'TOPUP_CLOSED', 'تمت معالجة هذا الطلب.');
  if (!String(note || '').trim()) throw new ApiError(422, 'VALIDATION_ERROR', 'اكتب السبب.');
  r.status = status;
  if (status === 'rejected') r.rejection_reason = note; else r.admin_note = note;
  r.timeline.push({ type: status, label: TOPUP_LABELS[status], message: note, created_at: iso(nowMs()) });
  return { topup_request: adminTopupView(r) };
}

route('GET', '/platform/topup-requests', (ctx) => {
  platformAdmin(ctx);
  const status = ctx.query.get('status');
  const q = (ctx.query.get('q') || '').trim();
  const list = state.topups.filter((t) => !status || t.status === status
    || (status === 'waiting' && (t.status === 'pending' || t.status === 'under_review')))
    .filter((t) => !q || [t.request_number, userById(t.user_id).phone, userById(t.user_id).full_name].some((v) => String(v).includes(q)))
    .sort((a, b) => b.created_at - a.created_at);
  const counts = {};
  state.topups.forEach((t) => { counts[t.status] = (counts[t.status] || 0) + 1; });
  return { topup_requests: list.map(adminTopupView), counts, has_more: false, next_before: null };
});

route('GET', '/platform/topup-requests/:id', (ctx) => ({ topup_request: adminTopupView(adminTopup(ctx)) }));
route('GET', '/platform/topup-requests/:id/receipt', (ctx) => adminTopup(ctx).receipt.bytes);
route('POST', '/platform/topup-requests/:id/reject', (ctx) => closeTopup(ctx, 'rejected', ctx.body.reason));
route('POST', '/platform/topup-requests/:id/need-info', (ctx) => closeTopup(ctx, 'needs_information', ctx.body.reason));

// Users
function platformUserView(u) {
  const w = walletOf(u.id);
  return {
    ...userView(u), shops: [], owned_networks: state.networks.filter((n) => n.owner_user_id === u.id).map((n) => n.name),
    platform_admin: u.platform_admin, verified: u.phone_verified, balance: w ? money(w.balance_minor) : null, currency: w?.currency ?? null,
    card_count: state.cards.filter((c) => c.owner_user_id === u.id).length,
  };
}
function createUser(phoneText, password, fullName, role) {
  const phone = normalizePhone(phoneText);
  if (!phone) throw new ApiError(422, 'VALIDATION_ERROR', 'رقم الهاتف غير صحيح.');
  if (state.users.some((u) => u.phone === phone)) throw new ApiError(409, 'PHONE_TAKEN', 'يوجد حساب بهذا الرقم.');
  if (String(password || '').length < 8) throw new ApiError(422, 'VALIDATION_ERROR', 'كلمة المرور 8 أحرف على الأقل.');
  const user = {
    id: newId('usr'), phone, password_hash: hashPassword(password), full_name: fullName ? String(fullName).trim() : null,
    role, platform_admin: false, status: 'active', phone_verified: true, created_at: nowMs(), last_login_at: null,
    governorate_id: null, governorate_name: null, district_id: null, district_name: null, feed_seen_at: null,
  };
  state.users.push(user);
  openWallet(user.id);
  return user;
}

route('GET', '/platform/users', (ctx) => {
  platformAdmin(ctx);
  const q = (ctx.query.get('query') || '').trim();
  const users = state.users.filter((u) => u.status !== 'deleted')
    .filter((u) => !q || [u.phone, u.full_name, walletOf(u.id)?.account_no].some((v) => String(v ?? '').includes(q)))
    .filter((u) => !ctx.query.get('governorate_id') || u.governorate_id === ctx.query.get('governorate_id'));
  return { users: users.map(platformUserView), page: 1, has_more: false };
});

route('POST', '/platform/users', (ctx) => {
  platformAdmin(ctx);
  required(ctx.body, 'phone', 'password');
  const role = String(ctx.body.role || 'CUSTOMER').toUpperCase();
  const user = createUser(ctx.body.phone, ctx.body.password, ctx.body.full_name, role);
  return { user: platformUserView(user) };
});

// Networks
function platformNetworkView(n) {
  const owner = n.owner_user_id ? userById(n.owner_user_id) : null;
  return {
    id: n.id, name: n.name, slug: n.slug, status: n.status, portal_host: n.portal_host,
    owner: owner ? { id: owner.id, phone: owner.phone, full_name: owner.full_name, existed: true } : null,
    district_name: n.district_name ?? null, coverage_areas: [], created_at: iso(n.created_at),
    review_note: n.review_note ?? null, similar_names: [],
    name_en: n.name_en ?? null, platform_percent: n.platform_percent ?? null, customer_discount_percent: n.customer_discount_percent ?? null,
    controls: n.controls ?? null, readiness: networkReadiness(n),
  };
}
function platformNetwork(ctx) {
  platformAdmin(ctx);
  const n = networkById(ctx.params.id);
  if (!n) throw new ApiError(404, 'NETWORK_NOT_FOUND', 'الشبكة غير موجودة.');
  return n;
}

route('GET', '/platform/networks', (ctx) => {
  platformAdmin(ctx);
  return { networks: state.networks.map(platformNetworkView) };
});

route('POST', '/platform/networks', (ctx) => {
  platformAdmin(ctx);
  required(ctx.body, 'name', 'owner_phone', 'owner_password');
  const phone = normalizePhone(ctx.body.owner_phone);
  let owner = phone && state.users.find((u) => u.phone === phone);
  const existed = !!owner;
  if (!owner) owner = createUser(ctx.body.owner_phone, ctx.body.owner_password, ctx.body.owner_name, 'NETWORK_ADMIN');
  const slug = String(ctx.body.name).trim().toLowerCase().replace(/[^a-z0-9]+/g, '-').replace(/^-|-$/g, '') || newId('net');
  const network = {
    id: newId('net'), slug: networkBySlug(slug) ? `${slug}-${seq}` : slug, name: String(ctx.body.name).trim(),
    owner_user_id: owner.id, portal_host: ctx.body.portal_host || null, timezone: 'Asia/Aden', primary_color: '#7C5CFF',
    support_phone: owner.phone, support_text: 'الدعم الفني', status: 'active', created_at: nowMs(),
  };
  state.networks.push(network);
  return { network: { ...platformNetworkView(network), owner: { ...platformNetworkView(network).owner, existed } } };
});

route('PATCH', '/platform/networks/:id/status', (ctx) => {
  const n = platformNetwork(ctx);
  const status = String(ctx.body.status || '').toLowerCase();
  if (!['active', 'suspended'].includes(status)) throw new ApiError(422, 'VALIDATION_ERROR', 'حالة غير معروفة.');
  n.status = status;
  n.review_note = ctx.body.note ?? null;
  return { network: platformNetworkView(n) };
});

function deletionCounts(n) {
  const cards = state.cards.filter((c) => c.network_id === n.id);
  return {
    network: platformNetworkView(n),
    removes: {
      routers: state.routers.filter((r) => r.network_id === n.id).length, hotspot_cards: cards.length,
      cards_available: cards.filter((c) => c.status === 'available').length,
      pppoe_accounts: (state.pppoeAccounts || []).filter((a) => a.network_id === n.id).length,
    },
    keeps: { completed_orders: state.orders.filter((o) => o.network_id === n.id).length },
    blocks: { pending_topup_requests: 0 },
  };
}

route('GET', '/platform/networks/:id/deletion-preview', (ctx) => deletionCounts(platformNetwork(ctx)));

route('GET', '/platform/networks/:id/cards/export', (ctx) => {
  const n = platformNetwork(ctx);
  n.cards_exported_at = nowMs();
  return {
    network_name: n.name,
    cards: state.cards.filter((c) => c.network_id === n.id).map((c) => ({
      serial_number: c.id, username: c.username, password: c.password,
      package_name: state.packages.find((p) => p.id === c.package_id)?.name ?? '', status: c.status,
      created_at: iso(n.created_at), sold_at: iso(c.linked_at),
    })),
  };
});

// The typed slug must match; a network with unsold cards goes only once they were exported.
route('DELETE', '/platform/networks/:id', (ctx) => {
  const n = platformNetwork(ctx);
  if ((ctx.query.get('confirm') || '').trim().toLowerCase() !== n.slug) throw new ApiError(422, 'CONFIRM_MISMATCH', 'اكتب معرّف الشبكة كما هو للتأكيد.');
  const counts = deletionCounts(n);
  if (counts.removes.cards_available > 0 && !n.cards_exported_at) {
    throw new ApiError(409, 'CARDS_NOT_EXPORTED', 'صدّر كروت الشبكة قبل حذفها.');
  }
  state.networks = state.networks.filter((x) => x !== n);
  for (const key of ['routers', 'cards', 'packages', 'resellers']) state[key] = state[key].filter((x) => x.network_id !== n.id);
  return { deleted: true, removed: counts.removes };
});

// ─── Background jobs ─────────────────────────────────────────────────────────
// A platform admin's top-up alarm polls this: the requests still waiting, the server's time, and
// the requests made after `since` (the server time of the admin's last poll), with the events since
// then: each network that registered and waits for approval, each server error this stand-in logged.
route('GET', '/platform/topup-alerts', (ctx) => {
  if (!ctx.user.platform_admin) throw new ApiError(403, 'FORBIDDEN', 'هذه العملية لمشرفي المنصة فقط.');
  const since = ctx.query.get('since') ? Date.parse(ctx.query.get('since')) : null;
  const waiting = state.topups.filter((t) => t.status === 'pending');
  return {
    waiting_count: waiting.length, server_time: iso(nowMs()),
    new_requests: waiting.filter((t) => since != null && t.created_at > since).map((t) => ({
      id: t.id, request_number: t.request_number, amount: money(t.amount_minor),
      customer: state.users.find((u) => u.id === t.user_id)?.full_name ?? null, created_at: iso(t.created_at),
    })),
    events: since == null ? [] : [
      ...state.networks.filter((n) => n.status === 'pending' && n.created_at > since)
        .map((n) => ({ id: n.id, kind: 'network_request', message: `شبكة بانتظار الاعتماد: ${n.name}`, created_at: iso(n.created_at) })),
      ...serverLog.filter((r) => r.level === 'error' && Date.parse(r.last_at || r.at) > since)
        .map((r) => ({ id: r.id, kind: 'server_error', message: r.message, created_at: r.last_at || r.at })),
    ],
  };
});

// The portal monitor's low-balance alert for a card: it goes into the user's feed (and, with
// WhatsApp on, is counted as queued there); the answer carries the words the device shows.
route('POST', '/alerts/raise', (ctx) => {
  required(ctx.body, 'card_username', 'kind');
  const mb = (b) => `${Math.floor(Number(b) / (1024 * 1024))} ميجا`;
  const left = ctx.body.kind === 'data' ? `المتبقي ${mb(ctx.body.remaining_bytes)}` : `المتبقي ${ctx.body.remaining_days ?? 0} يوم`;
  const title = ctx.body.kind === 'data' ? 'البيانات قاربت على النفاد' : 'وقت الكرت قارب على الانتهاء';
  const body = `كرت ${ctx.body.card_username}${ctx.body.network_name ? ` في ${ctx.body.network_name}` : ''}: ${left}.`;
  const event = {
    id: newId('fd'), user_id: ctx.user.id, kind: 'usage_alert', title, body, network_id: ctx.body.network_id ?? null,
    package_id: null, created_at: nowMs(), payload: { card_username: ctx.body.card_username, kind: ctx.body.kind },
  };
  state.feed.push(event);
  return { raised: true, reason: null, alert_event_id: event.id, queued_count: ctx.body.whatsapp ? 1 : 0, title, body };
});

// Owner console (more): the network's location, the owner's alert settings, the stock report sent
// as a notice (in the app, and by WhatsApp when the owner chose it and saved a number).
route('GET', '/network-admin/location', (ctx) => locationView(ownerNetwork(ctx)));
route('PUT', '/network-admin/location', (ctx) => {
  const network = ownerNetwork(ctx);
  const gov = ctx.body.governorate_id ? state.governorates.find((g) => g.id === ctx.body.governorate_id) : null;
  if (ctx.body.governorate_id && !gov) throw new ApiError(422, 'VALIDATION_ERROR', 'المحافظة غير موجودة.');
  const dst = ctx.body.district_id ? state.districts.find((d) => d.id === ctx.body.district_id && d.governorate_id === gov?.id) : null;
  if (ctx.body.district_id && !dst) throw new ApiError(422, 'VALIDATION_ERROR', 'المديرية لا تتبع المحافظة المختارة.');
  const areas = Array.isArray(ctx.body.coverage_areas) ? ctx.body.coverage_areas.map((a) => String(a).trim()).filter(Boolean) : [];
  Object.assign(network, {
    governorate_id: gov?.id ?? null, governorate_name: gov?.name ?? null,
    district_id: dst?.id ?? null, district_name: dst?.name ?? null, coverage_areas: areas,
  });
  return locationView(network);
});
function locationView(n) {
  return {
    governorate_id: n.governorate_id ?? null, governorate_name: n.governorate_name ?? null,
    district_id: n.district_id ?? null, district_name: n.district_name ?? null, coverage_areas: n.coverage_areas ?? [],
  };
}

const OWNER_ALERT_DEFAULTS = {
  low_stock_enabled: true, default_threshold: 5, stock_report: 'weekly', report_weekday: 6, report_monthday: 1,
  report_hour: 9, monthly_summary: true, via_app: true, via_whatsapp: false, whatsapp_phone: null,
};
const ownerAlerts = (network) => network.alert_settings || (network.alert_settings = { ...OWNER_ALERT_DEFAULTS });
route('GET', '/network-admin/alert-settings', (ctx) => ownerAlerts(ownerNetwork(ctx)));
route('PUT', '/network-admin/alert-settings', (ctx) => {
  const settings = ownerAlerts(ownerNetwork(ctx));
  const b = ctx.body;
  const int = (k, lo, hi) => {
    const v = Number(b[k]);
    if (!Number.isInteger(v) || v < lo || v > hi) throw new ApiError(422, 'VALIDATION_ERROR', `${k} من ${lo} إلى ${hi}.`);
    return v;
  };
  if (b.stock_report !== undefined) {
    if (!['off', 'daily', 'weekly', 'monthly'].includes(b.stock_report)) throw new ApiError(422, 'VALIDATION_ERROR', 'تكرار التقرير غير معروف.');
    settings.stock_report = b.stock_report;
  }
  if (b.default_threshold !== undefined) settings.default_threshold = int('default_threshold', 0, 100000);
  if (b.report_weekday !== undefined) settings.report_weekday = int('report_weekday', 0, 6);
  if (b.report_monthday !== undefined) settings.report_monthday = int('report_monthday', 1, 28);
  if (b.report_hour !== undefined) settings.report_hour = int('report_hour', 0, 23);
  for (const k of ['low_stock_enabled', 'monthly_summary', 'via_app', 'via_whatsapp']) if (b[k] !== undefined) settings[k] = Boolean(b[k]);
  if (b.whatsapp_phone !== undefined) {
    const phone = String(b.whatsapp_phone ?? '').replace(/\s+/g, '');
    if (phone && !/^\+?\d{9,15}$/.test(phone)) throw new ApiError(422, 'VALIDATION_ERROR', 'رقم الواتساب غير صحيح.');
    settings.whatsapp_phone = phone || null;
  }
  return settings;
});
route('POST', '/network-admin/alert-settings/test', (ctx) => {
  const network = ownerNetwork(ctx);
  const settings = ownerAlerts(network);
  const packages = state.packages.filter((p) => p.network_id === network.id);
  const lines = packages.map((p) => `${p.name}: ${stockOf(p).length} كرت`);
  const channels = ['app'];
  let whatsappError = null;
  if (settings.via_whatsapp) {
    if (settings.whatsapp_phone) channels.push('whatsapp'); else whatsappError = 'ما في رقم واتساب محفوظ.';
  }
  const notice = { kind: 'stock_report', title: `تقرير المخزون: ${network.name}`, body: lines.join('\n'), channels, created_at: nowMs() };
  (network.notices || (network.notices = [])).push(notice);
  return { sent: true, channels, whatsapp_error: whatsappError };
});
route('GET', '/network-admin/notices', (ctx) => ({
  notices: (ownerNetwork(ctx).notices || []).slice().reverse().map((n) => ({ ...n, created_at: iso(n.created_at) })),
}));

// ─── Platform admin: users and networks ──────────────────────────────────────
// One account as the admin's sheet shows it: profile, wallet, cards, orders and payment devices.
function platformUserOf(ctx) {
  platformAdmin(ctx);
  const u = userById(ctx.params.id);
  if (!u || u.status === 'deleted') throw new ApiError(404, 'USER_NOT_FOUND', 'الحساب غير موجود.');
  return u;
}
function platformUserDetail(u) {
  const w = walletOf(u.id);
  return {
    user: {
      ...userView(u), role: String(u.role).toLowerCase(), platform_admin: u.platform_admin, verified: u.phone_verified,
      transfer_daily_limit: u.transfer_daily_limit ?? null, transfers_blocked: !!u.transfers_blocked,
      memberships: ownedBy(u).map((n) => ({ network_id: n.id, network_name: n.name })),
    },
    wallet: { balance: money(w ? w.balance_minor : 0), currency: w?.currency ?? 'YER' },
    cards: state.cards.filter((c) => c.owner_user_id === u.id).map((c) => ({
      card_id: c.id, username: c.username, network_name: networkById(c.network_id)?.name ?? null, status: c.status,
    })),
    orders: state.orders.filter((o) => o.user_id === u.id).map((o) => ({
      id: o.id, network_name: networkById(o.network_id)?.name ?? null, quantity: o.quantity,
      total_amount: money(o.unit_minor * o.quantity), status: o.status, created_at: iso(o.created_at),
    })),
    transactions: [],
    device_keys: state.deviceKeys.filter((k) => k.user_id === u.id && k.status !== 'revoked').map(deviceKeyView),
  };
}
const endSessions = (u) => state.sessions.filter((s) => s.user_id === u.id && !s.revoked_at).map((s) => { revokeSession(s); return s; }).length;

route('GET', '/platform/users/:id', (ctx) => platformUserDetail(platformUserOf(ctx)));

route('PATCH', '/platform/users/:id', (ctx) => {
  const u = platformUserOf(ctx);
  const b = ctx.body;
  if (b.full_name != null) u.full_name = String(b.full_name).trim() || null;
  if (b.role != null) {
    const role = String(b.role).toUpperCase();
    if (!['CUSTOMER', 'NETWORK_ADMIN'].includes(role)) throw new ApiError(422, 'VALIDATION_ERROR', 'نوع حساب غير معروف.');
    u.role = role;
  }
  if (b.governorate_id != null) {
    const g = govById(b.governorate_id);
    if (!g) throw new ApiError(422, 'VALIDATION_ERROR', 'المحافظة غير معروفة.');
    const d = state.districts.find((x) => x.id === b.district_id && x.governorate_id === g.id);
    Object.assign(u, { governorate_id: g.id, governorate_name: g.name, district_id: d?.id ?? null, district_name: d?.name ?? null });
  }
  return platformUserDetail(u);
});

route('POST', '/platform/users/:id/password', (ctx) => {
  const u = platformUserOf(ctx);
  if (String(ctx.body.password || '').length < 8) throw new ApiError(422, 'VALIDATION_ERROR', 'كلمة المرور 8 أحرف على الأقل.');
  u.password_hash = hashPassword(ctx.body.password);
  return { password_set: true, sessions_revoked: endSessions(u) };
});

route('POST', '/platform/users/:id/revoke-sessions', (ctx) => ({ sessions_revoked: endSessions(platformUserOf(ctx)) }));

route('POST', '/platform/users/:id/device-keys/reset', (ctx) => {
  const u = platformUserOf(ctx);
  state.deviceKeys.filter((k) => k.user_id === u.id).forEach((k) => { k.status = 'revoked'; });
  return {};
});

route('POST', '/platform/users/:id/device-keys/:key/remove', (ctx) => {
  const u = platformUserOf(ctx);
  const k = state.deviceKeys.find((x) => x.user_id === u.id && x.key_id === ctx.params.key && x.status !== 'revoked');
  if (!k) throw new ApiError(404, 'DEVICE_KEY_NOT_FOUND', 'الجهاز غير موجود.');
  k.status = 'revoked';
  return {};
});

// Owning a network: the owner of record moves to this user (or, taken back, stays unowned).
route('POST', '/platform/users/:id/membership', (ctx) => {
  const u = platformUserOf(ctx);
  const n = networkById(ctx.body.network_id);
  if (!n) throw new ApiError(404, 'NETWORK_NOT_FOUND', 'الشبكة غير موجودة.');
  const grant = !!ctx.body.grant;
  if (grant) { n.owner_user_id = u.id; if (u.role === 'CUSTOMER') u.role = 'NETWORK_ADMIN'; } else if (n.owner_user_id === u.id) n.owner_user_id = null;
  return { granted: grant };
});

route('POST', '/platform/users/:id/platform-admin', (ctx) => {
  const u = platformUserOf(ctx);
  if (u.id === ctx.user.id) throw new ApiError(422, 'SELF_CHANGE', 'ما تقدر تغيّر صلاحيتك بنفسك.');
  u.platform_admin = !!ctx.body.grant;
  return { platform_admin: u.platform_admin };
});

route('DELETE', '/platform/users/:id', (ctx) => {
  const u = platformUserOf(ctx);
  if (u.id === ctx.user.id) throw new ApiError(422, 'SELF_CHANGE', 'ما تقدر تحذف حسابك من هنا.');
  u.status = 'deleted';
  endSessions(u);
  return { deleted: true };
});

// A cash voucher: credit for money the admin received from the user, debit for money paid out.
route('POST', '/platform/users/:id/ledger', (ctx) => {
  const u = platformUserOf(ctx);
  const direction = ctx.body.direction;
  const amountMinor = toMinor(ctx.body.amount);
  const note = String(ctx.body.note || '').trim();
  if (!['credit', 'debit'].includes(direction)) throw new ApiError(422, 'VALIDATION_ERROR', 'اختر إيداع أو صرف.');
  if (!(amountMinor > 0)) throw new ApiError(422, 'VALIDATION_ERROR', 'اكتب مبلغاً أكبر من صفر.');
  if (note.length < 3) throw new ApiError(422, 'VALIDATION_ERROR', 'اكتب البيان.');
  const network = ctx.body.network_id ? networkById(ctx.body.network_id) : null;
  if (ctx.body.network_id && !network) throw new ApiError(404, 'NETWORK_NOT_FOUND', 'الشبكة غير موجودة.');
  const w = walletOf(u.id);
  if (direction === 'debit' && w.balance_minor < amountMinor) throw new ApiError(422, 'INSUFFICIENT_BALANCE', 'رصيده لا يكفي.');
  const row = post(w, direction, 'admin_adjustment', amountMinor, note, network ? network.id : null);
  return { balance_after: money(row.balance_after_minor), voucher: null };
});

route('PATCH', '/platform/users/:id/transfer-controls', (ctx) => {
  const u = platformUserOf(ctx);
  if (ctx.body.blocked != null) u.transfers_blocked = !!ctx.body.blocked;
  if (ctx.body.daily_limit != null) u.transfer_daily_limit = String(ctx.body.daily_limit).trim() ? Number(ctx.body.daily_limit) : null;
  return { user_id: u.id, account_no: walletOf(u.id)?.account_no ?? null, transfer_daily_limit: u.transfer_daily_limit ?? null, transfers_blocked: !!u.transfers_blocked };
});

// The platform's journal, or a user's wallet entries for the sheet's ledger (from/to are days in
// Aden, inclusive; q matches the person, the note or the entry's number), 50 a page.
route('GET', '/platform/accounting/journal', (ctx) => {
  platformAdmin(ctx);
  const q = ctx.query;
  const w = q.get('user_id') ? walletOf(q.get('user_id')) : null;
  const page = Math.max(1, Number(q.get('page')) || 1);
  const text = (q.get('q') || '').trim().toLowerCase();
  const rows = state.ledger.filter((t) => (!w || t.wallet_id === w.id)
    && (!q.get('from') || adenDay(t.created_at) >= q.get('from')) && (!q.get('to') || adenDay(t.created_at) <= q.get('to'))
    && (!q.get('direction') || t.direction === q.get('direction')) && (!q.get('type') || t.type === q.get('type')))
    .map(accEntryView).filter((e) => !text || [e.user_name, e.user_phone, e.user_account_no, e.note, String(e.entry_no)].some((v) => String(v ?? '').toLowerCase().includes(text)))
    .sort((a, b) => b.entry_no - a.entry_no);
  const credit = sumOf(rows.filter((e) => e.direction === 'credit'), (e) => toMinor(e.amount));
  const debit = sumOf(rows.filter((e) => e.direction === 'debit'), (e) => toMinor(e.amount));
  return {
    entries: rows.slice((page - 1) * 50, page * 50), totals: { credit: money(credit), debit: money(debit), net: money(credit - debit) },
    page, total: rows.length, total_pages: Math.max(1, Math.ceil(rows.length / 50)),
  };
});

// A network's steps before customers see it; the router and packages with stock are required.
function networkReadiness(n) {
  const items = [
    { key: 'router', label: 'ربط الراوتر', ok: state.routers.some((r) => r.network_id === n.id), required: true, hint: 'صاحب الشبكة يربطه من لوحته.' },
    { key: 'packages', label: 'باقات بكروت متوفرة', ok: state.packages.some((p) => p.network_id === n.id && stockOf(p).length > 0), required: true, hint: null },
    { key: 'portal', label: 'عنوان صفحة الدخول', ok: !!n.portal_host, required: true, hint: null },
    { key: 'location', label: 'المحافظة والمديرية', ok: !!n.district_name, required: false, hint: null },
  ];
  const missing = items.filter((i) => i.required && !i.ok).map((i) => i.label);
  const required = items.filter((i) => i.required);
  return { ready: missing.length === 0, done: required.filter((i) => i.ok).length, total: required.length, missing, items };
}

route('PATCH', '/platform/networks/:id/commission', (ctx) => {
  const n = platformNetwork(ctx);
  const p = Number(ctx.body.platform_percent);
  const c = Number(ctx.body.customer_discount_percent);
  if (ctx.body.platform_percent == null || ctx.body.customer_discount_percent == null || !(p >= 0) || !(c >= 0) || p + c > 50) {
    throw new ApiError(422, 'VALIDATION_ERROR', 'النسبتان لازم ما يزيد مجموعهما عن 50%.');
  }
  Object.assign(n, { platform_percent: p, customer_discount_percent: c });
  return { network: platformNetworkView(n) };
});

route('PATCH', '/platform/networks/:id/controls', (ctx) => {
  const n = platformNetwork(ctx);
  const b = ctx.body;
  const old = n.controls || { broadband_enabled: true, auth_system: 'user_manager' };
  if (b.auth_system != null && !['user_manager', 'external_radius', 'hotspot_local'].includes(b.auth_system)) {
    throw new ApiError(422, 'VALIDATION_ERROR', 'نظام غير معروف.');
  }
  n.controls = {
    card_sales_paused: !!b.card_sales_paused, subscriptions_paused: !!b.subscriptions_paused,
    broadband_enabled: b.broadband_enabled ?? old.broadband_enabled, auth_system: b.auth_system ?? old.auth_system,
    note: String(b.note || '').trim() || null, updated_at: iso(nowMs()),
  };
  return { network: platformNetworkView(n) };
});

route('PATCH', '/platform/networks/:id/details', (ctx) => {
  const n = platformNetwork(ctx);
  const b = ctx.body;
  if (b.name != null && !String(b.name).trim()) throw new ApiError(422, 'VALIDATION_ERROR', 'اكتب اسم الشبكة.');
  if (b.name != null) n.name = String(b.name).trim();
  if (b.name_en != null) n.name_en = String(b.name_en).trim() || null;
  if (b.portal_host != null) n.portal_host = String(b.portal_host).trim() || null;
  return { network: platformNetworkView(n) };
});

// The console's search: users by phone, name or account, top-up requests by number, networks by name or slug.
route('GET', '/platform/search', (ctx) => {
  platformAdmin(ctx);
  const q = (ctx.query.get('q') || '').trim().toLowerCase();
  if (q.length < 2) return { users: [], topups: [], networks: [] };
  const has = (...values) => values.some((v) => String(v ?? '').toLowerCase().includes(q));
  return {
    users: state.users.filter((u) => u.status !== 'deleted' && has(u.phone, u.full_name, walletOf(u.id)?.account_no)).slice(0, 10)
      .map((u) => ({ id: u.id, full_name: u.full_name, phone: u.phone, role: String(u.role).toLowerCase() })),
    topups: state.topups.filter((t) => has(t.request_number, userById(t.user_id)?.phone)).slice(0, 10).map((t) => ({
      id: t.id, request_number: t.request_number, status: t.status, user_name: userById(t.user_id)?.full_name ?? null,
      amount: money(t.amount_minor), created_at: iso(t.created_at),
    })),
    networks: state.networks.filter((n) => has(n.name, n.slug)).slice(0, 10).map((n) => ({ id: n.id, name: n.name, slug: n.slug, status: n.status })),
  };
});

// ─── Platform admin: top-up board settings ────────────────────────────────────
// The deposit methods customers pay into (the switched-off ones stay listed for the admin), their
// logos, and the support WhatsApp number the customer's top-up request offers.
const depositLogos = new WeakMap(); // method -> its logo's bytes
function depositMethod(ctx) {
  platformAdmin(ctx);
  const m = state.paymentMethods.find((x) => x.id === ctx.params.id);
  if (!m) throw new ApiError(404, 'METHOD_NOT_FOUND', 'طريقة الإيداع غير موجودة.');
  return m;
}
const DEPOSIT_FIELDS = ['name', 'account_label', 'account_number', 'bank_name', 'owner_name', 'whatsapp_number', 'instructions', 'card_color'];
function applyDepositFields(m, body) {
  for (const key of DEPOSIT_FIELDS) if (body[key] !== undefined) m[key] = String(body[key]).trim() || null;
  if (!m.name) throw new ApiError(422, 'VALIDATION_ERROR', 'اكتب اسم الطريقة.');
  if (!m.account_number) throw new ApiError(422, 'VALIDATION_ERROR', m.type === 'WHATSAPP' ? 'اكتب رقم الواتساب.' : 'اكتب رقم الحساب.');
  m.display_name = m.name;
  m.updated_at = iso(nowMs());
  return { payment_method: m };
}

route('GET', '/platform/deposit-methods', (ctx) => { platformAdmin(ctx); return { payment_methods: state.paymentMethods }; });

route('POST', '/platform/deposit-methods', (ctx) => {
  platformAdmin(ctx);
  const m = {
    id: newId('pm'), type: ctx.body.type === 'WHATSAPP' ? 'WHATSAPP' : 'BANK_ACCOUNT', logo_url: null,
    minimum_amount: null, maximum_amount: null, is_active: true,
  };
  const out = applyDepositFields(m, ctx.body);
  state.paymentMethods.push(m);
  return out;
});

route('PATCH', '/platform/deposit-methods/:id', (ctx) => applyDepositFields(depositMethod(ctx), ctx.body));

route('POST', '/platform/deposit-methods/:id/active', (ctx) => {
  const m = depositMethod(ctx);
  m.is_active = ctx.body.is_active === true;
  return { payment_method: m };
});

route('POST', '/platform/deposit-methods/:id/logo', (ctx) => {
  const m = depositMethod(ctx);
  const file = ctx.body.files?.logo;
  if (!file || file.bytes.length === 0) throw new ApiError(422, 'VALIDATION_ERROR', 'اختر صورة الشعار.');
  depositLogos.set(m, file.bytes);
  m.logo_url = `/platform/deposit-methods/${m.id}/logo`;
  return { payment_method: m };
});

// Any signed-in user reads a logo: the customers' /payment-methods hands its logo_url out.
route('GET', '/platform/deposit-methods/:id/logo', (ctx) => {
  const m = state.paymentMethods.find((x) => x.id === ctx.params.id);
  if (!m) throw new ApiError(404, 'METHOD_NOT_FOUND', 'طريقة الإيداع غير موجودة.');
  if (!depositLogos.has(m)) throw new ApiError(404, 'LOGO_NOT_FOUND', 'لا يوجد شعار.');
  return depositLogos.get(m);
});

route('GET', '/platform/support-settings', (ctx) => { platformAdmin(ctx); return { support_whatsapp: state.supportWhatsapp }; });

// A blank or missing number clears it.
route('POST', '/platform/support-settings', (ctx) => {
  platformAdmin(ctx);
  const n = String(ctx.body.support_whatsapp ?? '').replace(/[^\d+]/g, '');
  state.supportWhatsapp = n || null;
  return { support_whatsapp: state.supportWhatsapp };
});

// The usage monitor's report of a card it used: that card's use per app and per day, which the
// owner's card-usage page then shows. Only a holder of the card (its owner or a follower) reports.
route('POST', '/card-usage/report', (ctx) => {
  required(ctx.body, 'username');
  const card = state.cards.find((c) => c.username === String(ctx.body.username).trim()
    && (c.owner_user_id === ctx.user.id || state.cardHolders.get(c.id)?.has(ctx.user.id)));
  if (!card) throw new ApiError(404, 'NOT_FOUND', 'الكرت غير موجود.');
  card.app_usage = (ctx.body.apps || []).map((a) => ({
    package: a.package, label: a.label, download_bytes: String(a.download_bytes), upload_bytes: String(a.upload_bytes),
    total_bytes: String(Number(a.download_bytes) + Number(a.upload_bytes)),
  }));
  card.day_usage = (ctx.body.days || []).map((d) => ({ day: d.day, total_bytes: String(d.total_bytes) }));
  return { reported: true };
});

// Platform admin: owner messages and announcements, orders and ledger, wallet transfers, lockouts
// A notice in the feed of each of [userIds]; returns how many got it.
function notifyUsers(userIds, kind, title, body, networkId = null) {
  const t = nowMs();
  [...new Set(userIds)].forEach((id) => state.feed.push({
    id: newId('fd'), user_id: id, kind, title, body, network_id: networkId, package_id: null, created_at: t, payload: null,
  }));
  return new Set(userIds).size;
}

// An announcement reaches every account, or with network_id those who bought or hold a card there.
route('POST', '/platform/announcements', (ctx) => {
  platformAdmin(ctx);
  required(ctx.body, 'title', 'body');
  const network = ctx.body.network_id ? networkById(ctx.body.network_id) : null;
  if (ctx.body.network_id && !network) throw new ApiError(404, 'NETWORK_NOT_FOUND', 'الشبكة غير موجودة.');
  const users = state.users.filter((u) => u.status !== 'deleted' && (!network
    || state.cards.some((c) => c.network_id === network.id && c.owner_user_id === u.id)
    || state.orders.some((o) => o.network_id === network.id && o.user_id === u.id)));
  return { sent: notifyUsers(users.map((u) => u.id), 'platform_announcement', ctx.body.title, ctx.body.body, network?.id ?? null) };
});

// audience: all (every network's owner), active (owners of an active network) or network (network_id's owner).
// dry_run counts the owners without sending.
route('POST', '/platform/owner-messages', (ctx) => {
  platformAdmin(ctx);
  required(ctx.body, 'audience', 'title', 'body');
  const audience = ctx.body.audience;
  if (!['all', 'active', 'network'].includes(audience)) throw new ApiError(422, 'VALIDATION_ERROR', 'اختر الجمهور.');
  const networks = state.networks.filter((n) => n.owner_user_id && n.status !== 'deleted'
    && (audience !== 'active' || n.status === 'active') && (audience !== 'network' || n.id === ctx.body.network_id));
  if (audience === 'network' && networks.length === 0) throw new ApiError(404, 'NETWORK_NOT_FOUND', 'الشبكة غير موجودة.');
  const owners = [...new Set(networks.map((n) => n.owner_user_id))];
  const sent = ctx.body.dry_run ? 0 : notifyUsers(owners, 'platform_announcement', ctx.body.title, ctx.body.body);
  return { owners: owners.length, networks: networks.length, sent };
});

const pageOf = (rows, page, size) => rows.slice((page - 1) * size, page * size);

// The platform's orders, newest first, 20 a page; the totals are over the completed ones, the
// platform's share by each network's commission.
route('GET', '/platform/orders', (ctx) => {
  platformAdmin(ctx);
  const page = Math.max(1, Number(ctx.query.get('page')) || 1);
  const rows = [...state.orders].sort((a, b) => b.created_at - a.created_at);
  const done = rows.filter((o) => o.status === 'completed');
  const sales = done.reduce((s, o) => s + o.unit_minor * o.quantity, 0);
  const share = done.reduce((s, o) => s + Math.round(o.unit_minor * o.quantity
    * (networkById(o.network_id)?.platform_percent ?? RESELLER_TERMS.platform_percent) / 100), 0);
  return {
    orders: pageOf(rows, page, 20).map((o) => ({
      id: o.id, user_phone: userById(o.user_id)?.phone ?? null, network_name: networkById(o.network_id)?.name ?? null,
      package_name: state.packages.find((p) => p.id === o.package_id)?.name ?? null, quantity: o.quantity,
      total_amount: money(o.unit_minor * o.quantity), status: o.status, created_at: iso(o.created_at),
    })),
    totals: { completed_count: done.length, sales: money(sales), owner_share: money(sales - share), platform_share: money(share) },
    page, total_pages: Math.max(1, Math.ceil(rows.length / 20)),
  };
});

// Every wallet's entries, newest first, 30 a page.
route('GET', '/platform/ledger', (ctx) => {
  platformAdmin(ctx);
  const page = Math.max(1, Number(ctx.query.get('page')) || 1);
  const rows = [...state.ledger].sort((a, b) => b.created_at - a.created_at);
  return {
    transactions: pageOf(rows, page, 30).map((t) => {
      const w = state.wallets.find((x) => x.id === t.wallet_id);
      return { ...txView(t), user_phone: w ? userById(w.user_id)?.phone ?? null : null, network_name: networkById(t.ref)?.name ?? null };
    }),
    page, total: rows.length, total_pages: Math.max(1, Math.ceil(rows.length / 30)),
  };
});

// Wallet transfers: the platform's settings (kept in TRANSFER), the list and its search, a reversal.
Object.assign(TRANSFER, { enabled: true, new_account_limit_minor: 1000000, new_account_days: 7, pin_required_all: false });
const transferSettingsView = () => ({
  transfers_enabled: TRANSFER.enabled, min_amount: TRANSFER.min_minor / 100, daily_limit: TRANSFER.daily_limit_minor / 100,
  daily_count: TRANSFER.daily_count, new_account_limit: TRANSFER.new_account_limit_minor / 100,
  new_account_days: TRANSFER.new_account_days, fee_fixed: TRANSFER.fee_fixed_minor / 100, fee_percent: TRANSFER.fee_percent,
  pin_required_all: TRANSFER.pin_required_all,
});

// A quote obeys them: transfers stopped for all or for the sender, and the sender's own daily
// limit before the new accounts' limit before the platform's.
function checkTransferAllowed(user) {
  if (!TRANSFER.enabled) throw new ApiError(403, 'TRANSFERS_DISABLED', 'التحويل بين المحافظ موقوف حالياً.');
  if (user.transfers_blocked) throw new ApiError(403, 'TRANSFERS_BLOCKED', 'التحويل من حسابك موقوف.');
}
function transferLimitMinor(user) {
  if (user.transfer_daily_limit != null) return Math.round(user.transfer_daily_limit * 100);
  const isNew = nowMs() - user.created_at < TRANSFER.new_account_days * DAY * 1000;
  return isNew ? TRANSFER.new_account_limit_minor : TRANSFER.daily_limit_minor;
}

route('GET', '/platform/transfer-settings', (ctx) => { platformAdmin(ctx); return transferSettingsView(); });

// A field left out or blank keeps its value.
route('PATCH', '/platform/transfer-settings', (ctx) => {
  platformAdmin(ctx);
  const b = ctx.body;
  const number = (k) => (b[k] == null || String(b[k]).trim() === '' ? null : Number(b[k]));
  for (const k of ['min_amount', 'daily_limit', 'daily_count', 'new_account_limit', 'new_account_days', 'fee_fixed', 'fee_percent']) {
    if (number(k) != null && !(number(k) >= 0)) throw new ApiError(422, 'VALIDATION_ERROR', 'اكتب أرقاماً صحيحة.');
  }
  const set = (k, field, scale = 1) => { if (number(k) != null) TRANSFER[field] = Math.round(number(k) * scale); };
  set('min_amount', 'min_minor', 100); set('daily_limit', 'daily_limit_minor', 100); set('daily_count', 'daily_count');
  set('new_account_limit', 'new_account_limit_minor', 100); set('new_account_days', 'new_account_days');
  set('fee_fixed', 'fee_fixed_minor', 100);
  if (number('fee_percent') != null) TRANSFER.fee_percent = number('fee_percent');
  if (b.transfers_enabled != null) TRANSFER.enabled = !!b.transfers_enabled;
  if (b.pin_required_all != null) TRANSFER.pin_required_all = !!b.pin_required_all;
  return transferSettingsView();
});

// q matches a transfer's number, either account number or either party's name.
route('GET', '/platform/transfers', (ctx) => {
  platformAdmin(ctx);
  const q = (ctx.query.get('q') || '').trim();
  const rows = state.transfers.map(transferView).filter((t) => !q
    || [t.transfer_no, t.from_account_no, t.to_account_no, t.from_name, t.to_name].some((v) => String(v).includes(q)));
  return { transfers: rows.sort((a, b) => b.created_at.localeCompare(a.created_at)).slice(0, 50) };
});

// Takes the amount back from the receiver (whose balance must cover it) to the sender, and
// refunds the fee; the transfer stays, marked reversed with its reason.
route('POST', '/platform/transfers/:id/reverse', (ctx) => {
  platformAdmin(ctx);
  const t = state.transfers.find((x) => x.id === ctx.params.id || x.transfer_no === ctx.params.id);
  if (!t) throw new ApiError(404, 'TRANSFER_NOT_FOUND', 'التحويل غير موجود.');
  if (t.status !== 'completed') throw new ApiError(409, 'TRANSFER_REVERSED', 'هذا التحويل معكوس من قبل.');
  const reason = String(ctx.body.reason || '').trim();
  if (reason.length < 3) throw new ApiError(422, 'VALIDATION_ERROR', 'اكتب سبب العكس.');
  const from = state.wallets.find((w) => w.id === t.from_wallet_id);
  const to = state.wallets.find((w) => w.id === t.to_wallet_id);
  if (to.balance_minor < t.amount_minor) throw new ApiError(422, 'INSUFFICIENT_BALANCE', 'رصيد المستلم لا يكفي للعكس.');
  post(to, 'debit', 'transfer_reversal', t.amount_minor, `عكس ${t.transfer_no}`, t.id);
  post(from, 'credit', 'transfer_reversal', t.amount_minor, `عكس ${t.transfer_no}`, t.id);
  if (t.fee_minor > 0) post(from, 'credit', 'transfer_fee_refund', t.fee_minor, `رد عمولة ${t.transfer_no}`, t.id);
  Object.assign(t, { status: 'reversed', reverse_reason: reason });
  return { transfer: transferView(t) };
});

// Home-subscription lockouts: five wrong passwords in a row for a username on a network lock it
// for 15 minutes times its level; at level 3 it is barred until an admin lifts it.
const LOCKOUT_TRIES = 5;
const lockoutOf = (networkId, username) => state.subscriptionLockouts.find((l) => l.network_id === networkId && l.username === username);
function checkSubscriptionLockout(networkId, username) {
  const l = lockoutOf(networkId, username);
  if (l && (l.barred || (l.locked_until && l.locked_until > nowMs()))) {
    throw new ApiError(423, 'SUBSCRIPTION_LOCKED', 'الاشتراك موقوف مؤقتاً بعد محاولات خاطئة. حاول لاحقاً.');
  }
}
function noteSubscriptionFailure(ctx, networkId, username) {
  let l = lockoutOf(networkId, username);
  if (!l) {
    l = { id: newId('lck'), network_id: networkId, username, barred: false, locked_until: null, lockout_level: 0, failures: 0, total_failures: 0 };
    state.subscriptionLockouts.push(l);
  }
  Object.assign(l, { failures: l.failures + 1, total_failures: l.total_failures + 1, last_attempt_at: nowMs(), last_ip: ctx.req.socket.remoteAddress });
  if (l.failures >= LOCKOUT_TRIES) {
    l.lockout_level += 1;
    Object.assign(l, { failures: 0, barred: l.lockout_level >= 3, locked_until: nowMs() + l.lockout_level * 15 * 60 * 1000 });
  }
}

route('GET', '/platform/subscription-lockouts', (ctx) => {
  platformAdmin(ctx);
  return {
    locked: state.subscriptionLockouts.filter((l) => l.lockout_level > 0).map((l) => ({
      id: l.id, network_name: networkById(l.network_id)?.name ?? '', username: l.username, barred: l.barred,
      locked_until: iso(l.locked_until), lockout_level: l.lockout_level, total_failures: l.total_failures,
      last_attempt_at: iso(l.last_attempt_at), last_ip: l.last_ip ?? null,
    })),
  };
});

route('POST', '/platform/subscription-lockouts/:id/lift', (ctx) => {
  platformAdmin(ctx);
  const l = state.subscriptionLockouts.find((x) => x.id === ctx.params.id);
  if (!l) throw new ApiError(404, 'LOCKOUT_NOT_FOUND', 'الحظر غير موجود.');
  state.subscriptionLockouts.splice(state.subscriptionLockouts.indexOf(l), 1);
  return { lifted: true, username: l.username };
});

// Platform admin monitoring. The activity log is this stand-in's own request log, the server log the
// errors and warnings it prints, the live events are read from its requests (sign-ins, denials,
// admin and money operations), health and the server view take the figures of its own node process
// and of this machine (os, fs.statfs), sampled once a second. A requested restart or reboot is kept
// and runs its course in time (pending, running, done, or cancelled before it starts); the stand-in
// commands no machine, so nothing is restarted.
const os = require('os');
const dns = require('dns');
const WATCH_SECONDS = 300;
const requestLog = [];     // answered requests, oldest first
const serverLog = [];      // printed errors and warnings, repeats folded
const platformEvents = []; // events read from the requests, oldest first
const healthChecks = [];   // the watchdog's readings, oldest first
const livePoints = [];     // one sample a second, the last 150
const serverActionsList = [];
let logSeq = 0, eventSeq = 0;
const SEVERITIES = ['info', 'notice', 'warning', 'critical'];
const sinceMs = (seconds) => nowMs() - seconds * 1000;

for (const level of ['error', 'warn']) {
  const print = console[level].bind(console);
  console[level] = (...args) => {
    const error = args.find((a) => a instanceof Error);
    const message = error ? error.message : args.map(String).join(' ');
    const same = serverLog.find((r) => r.level === level && r.message === message);
    if (same) { same.count += 1; same.last_at = iso(nowMs()); } else {
      serverLog.push({ id: `log_${++logSeq}`, at: iso(nowMs()), last_at: null, level, source: 'api', context: null, message, detail: error ? error.stack : null, count: 1 });
    }
    print(...args);
  };
}

const hidden = (body) => {
  try {
    return JSON.stringify(JSON.parse(body), (k, v) => (/password|pin|code|secret|otp|token/i.test(k) && typeof v !== 'object' ? '***' : v));
  } catch { return null; }
};

function eventOf(e) {
  const p = e.route.slice(PREFIX.length);
  if (p === '/auth/login' && e.method === 'POST') {
    return e.status < 300 ? ['auth', 'info', 'auth.login', 'تسجيل دخول'] : ['auth', 'warning', 'auth.login_failed', 'محاولة دخول فاشلة'];
  }
  if (e.status >= 500) return ['server', 'critical', 'server.error', `خطأ في الخادم: ${e.method} ${p}`];
  if (e.status === 403) return ['security', 'warning', 'security.denied', `طلب مرفوض: ${e.method} ${p}`];
  if (e.status >= 300 || e.method === 'GET') return null;
  if (p.startsWith('/platform/')) return ['admin', 'notice', 'admin.action', `إجراء إداري: ${e.method} ${p}`];
  if (p.startsWith('/wallet')) return ['money', 'notice', 'money.operation', `عملية مالية: ${p}`];
  if (p.startsWith('/auth/register')) return ['account', 'info', 'account.created', 'حساب جديد'];
  return null;
}

function noteRequest(req, res, started, body, answer) {
  const url = new URL(req.url, 'http://127.0.0.1');
  const token = /^Bearer\s+(\S+)$/i.exec(req.headers.authorization || '');
  const info = token && state.accessTokens.get(token[1]);
  let asked = {};
  try { asked = JSON.parse(body) || {}; } catch { /* not JSON */ }
  const user = (info && userById(info.user_id)) || (asked.phone && state.users.find((u) => u.phone === normalizePhone(String(asked.phone)))) || null;
  let error = {};
  try { error = JSON.parse(String(answer)).error || {}; } catch { /* no error answer */ }
  const network = networkBySlug((req.headers['x-network-slug'] || '').trim());
  const status = res.statusCode;
  const entry = {
    id: `req_${requestLog.length + 1}`, at: iso(started), method: req.method, route: url.pathname, status,
    duration_ms: nowMs() - started,
    kind: status === 401 || status === 403 ? 'DENIED' : url.pathname.startsWith(PREFIX + '/auth/') ? 'AUTH' : req.method === 'GET' ? 'READ' : 'WRITE',
    user_id: user?.id ?? null, user_name: user?.full_name ?? null, network_id: network?.id ?? null, network_name: network?.name ?? null,
    ip: req.socket.remoteAddress || null, user_agent: req.headers['user-agent'] || null, app_version: req.headers['x-app-version'] || null,
    error_code: error.code || null, error_message: error.message || null, error_detail: null, request_body: body ? hidden(body) : null,
  };
  requestLog.push(entry);
  if (requestLog.length > 5000) requestLog.shift();
  const ev = eventOf(entry);
  if (!ev) return;
  const amount = Number(asked.amount);
  platformEvents.push({
    id: String(++eventSeq), at: entry.at, category: ev[0], severity: ev[1], action: ev[2], message: ev[3],
    user_id: entry.user_id, name: entry.user_name, phone: user?.phone ?? (asked.phone ? String(asked.phone) : null),
    account_no: user ? walletOf(user.id)?.account_no ?? null : null, ip: entry.ip, device: entry.user_agent,
    amount: Number.isFinite(amount) && asked.amount != null ? amount : null, count: 1, data: { route: entry.route, status: String(status) },
  });
}

// Runs for every request beside handle(): keeps the request's body and the error it was answered with.
function watchRequest(req, res) {
  if (req.headers['x-watchdog']) return;
  const started = nowMs();
  let body = '';
  let answer = null;
  if (!/multipart/i.test(req.headers['content-type'] || '')) req.on('data', (c) => { if (body.length < 4096) body += c; });
  const end = res.end;
  res.end = function (chunk, ...rest) {
    if (res.statusCode >= 400 && chunk) answer = chunk;
    return end.call(this, chunk, ...rest);
  };
  res.on('finish', () => noteRequest(req, res, started, body, answer));
}

// Bytes this process read and wrote on its sockets: closed ones summed, open ones read live.
const sockets = new Set();
const closedBytes = { rx: 0, tx: 0 };
function socketBytes() {
  let rx = closedBytes.rx, tx = closedBytes.tx;
  for (const s of sockets) { rx += s.bytesRead; tx += s.bytesWritten; }
  return { rx, tx };
}
setImmediate(() => {
  server.on('request', watchRequest);
  server.on('connection', (s) => {
    sockets.add(s);
    s.on('close', () => { closedBytes.rx += s.bytesRead; closedBytes.tx += s.bytesWritten; sockets.delete(s); });
  });
});

const cpuTimes = () => os.cpus().reduce((t, c) => {
  const all = Object.values(c.times).reduce((a, b) => a + b, 0);
  return { idle: t.idle + c.times.idle, all: t.all + all };
}, { idle: 0, all: 0 });
let lastSample = { at: process.hrtime.bigint(), cpu: process.cpuUsage(), host: cpuTimes(), net: socketBytes() };
let hostCpu = null;
const round1 = (v) => Math.round(v * 10) / 10;
const memUsedPct = () => round1(100 * (1 - os.freemem() / os.totalmem()));
function diskFigures() {
  try {
    const s = fs.statfsSync('/');
    return { total: s.blocks * s.bsize, free: s.bavail * s.bsize };
  } catch { return { total: null, free: null }; }
}

setInterval(() => {
  const now = { at: process.hrtime.bigint(), cpu: process.cpuUsage(lastSample.cpu), host: cpuTimes(), net: socketBytes() };
  const seconds = Number(now.at - lastSample.at) / 1e9;
  const all = now.host.all - lastSample.host.all;
  hostCpu = all > 0 ? round1(100 * (1 - (now.host.idle - lastSample.host.idle) / all)) : hostCpu;
  const answered = requestLog.filter((e) => Date.parse(e.at) >= nowMs() - seconds * 1000);
  livePoints.push({
    t: nowMs(), cpu: round1((100 * (now.cpu.user + now.cpu.system)) / 1e6 / seconds), mem_used_pct: memUsedPct(),
    load1: round1(os.loadavg()[0]), rx_bps: Math.round(((now.net.rx - lastSample.net.rx) * 8) / seconds),
    tx_bps: Math.round(((now.net.tx - lastSample.net.tx) * 8) / seconds), disk_read_bps: null, disk_write_bps: null,
    rps: round1(answered.length / seconds), eps: round1(answered.filter((e) => e.status >= 500).length / seconds),
    avg_ms: answered.length ? Math.round(answered.reduce((a, e) => a + e.duration_ms, 0) / answered.length) : null,
  });
  if (livePoints.length > 150) livePoints.shift();
  lastSample = { ...now, cpu: process.cpuUsage() };
}, 1000).unref();

// The watchdog: this stand-in asks its own health path over HTTP and looks names up, as a probe would.
function probe() {
  return new Promise((resolve) => {
    const req = http.get({ host: '127.0.0.1', port: PORT, path: PREFIX + '/app/health', headers: { 'x-watchdog': '1' }, timeout: 3000 }, (res) => {
      res.resume();
      resolve(res.statusCode === 200);
    });
    req.on('error', () => resolve(false));
    req.on('timeout', () => { req.destroy(); resolve(false); });
  });
}
async function watch() {
  const apiOk = await probe();
  const netOk = await new Promise((resolve) => dns.lookup('localhost', (e) => resolve(!e)));
  const disk = diskFigures();
  const check = {
    at: nowMs(), api_ok: apiOk, public_ok: apiOk, containers_ok: true, net_ok: netOk,
    disk_pct: disk.total ? Math.round(100 * (1 - disk.free / disk.total)) : null,
    mem_avail_pct: Math.round((100 * os.freemem()) / os.totalmem()), load1: round1(os.loadavg()[0]),
    detail: [apiOk ? null : 'الواجهة لا تجيب', netOk ? null : 'تعذر حل الأسماء'].filter(Boolean).join('; ') || null,
  };
  healthChecks.push(check);
  if (healthChecks.length > 7 * 24 * 12) healthChecks.shift();
  return check;
}
setInterval(watch, WATCH_SECONDS * 1000).unref();
const checkOk = (c) => c.api_ok && c.public_ok && c.containers_ok && c.net_ok;

route('GET', '/platform/activity', (ctx) => {
  platformAdmin(ctx);
  const minStatus = Number(ctx.query.get('min_status')) || 0;
  const kind = ctx.query.get('kind');
  const q = (ctx.query.get('q') || '').trim().toLowerCase();
  const limit = Math.min(Number(ctx.query.get('limit')) || 150, 500);
  return requestLog.filter((e) => e.status >= minStatus && (!kind || e.kind === kind)
    && (!q || [e.route, String(e.status), e.error_code, e.ip, e.user_id, e.user_name].some((v) => v && v.toLowerCase().includes(q))))
    .slice(-limit).reverse();
});

route('GET', '/platform/server-logs', (ctx) => {
  platformAdmin(ctx);
  const level = ctx.query.get('level');
  const q = (ctx.query.get('q') || '').trim().toLowerCase();
  const limit = Math.min(Number(ctx.query.get('limit')) || 150, 500);
  const day = serverLog.filter((r) => Date.parse(r.last_at || r.at) >= sinceMs(DAY));
  return {
    last_24h: { errors: day.filter((r) => r.level !== 'warn').length, warnings: day.filter((r) => r.level === 'warn').length },
    rows: serverLog.filter((r) => (!level || r.level === level) && (!q || `${r.message} ${r.context || ''}`.toLowerCase().includes(q)))
      .slice(-limit).reverse(),
  };
});

route('GET', '/platform/events', (ctx) => {
  platformAdmin(ctx);
  const p = (k) => ctx.query.get(k);
  const least = SEVERITIES.indexOf(p('severity'));
  const q = (p('q') || '').trim().toLowerCase();
  const limit = Math.min(Number(p('limit')) || 80, 400);
  const found = platformEvents.filter((e) => (!p('after') || Number(e.id) > Number(p('after')))
    && (!p('before') || Number(e.id) < Number(p('before'))) && (!p('category') || e.category === p('category'))
    && SEVERITIES.indexOf(e.severity) >= least && (!p('user_id') || e.user_id === p('user_id'))
    && (!q || [e.message, e.name, e.phone, e.account_no, e.ip, e.user_id].some((v) => v && v.toLowerCase().includes(q))));
  const events = found.slice(-limit).reverse();
  return { events, latest_id: events.length ? events[0].id : null };
});

route('GET', '/platform/events/summary', (ctx) => {
  platformAdmin(ctx);
  const day = platformEvents.filter((e) => Date.parse(e.at) >= sinceMs(DAY));
  const count = (list, key) => list.reduce((m, e) => ({ ...m, [e[key]]: (m[e[key]] || 0) + 1 }), {});
  const ips = count(day.filter((e) => SEVERITIES.indexOf(e.severity) >= 2 && e.ip), 'ip');
  return {
    severity: Object.fromEntries(SEVERITIES.map((s) => [s, day.filter((e) => e.severity === s).length])),
    categories: count(day, 'category'),
    top_ips: Object.entries(ips).sort((a, b) => b[1] - a[1]).slice(0, 10).map(([ip, n]) => ({ ip, count: n })),
    failed_logins: day.filter((e) => e.action === 'auth.login_failed').length,
  };
});

route('GET', '/platform/status', async (ctx) => {
  platformAdmin(ctx);
  const last = healthChecks[healthChecks.length - 1];
  const b = last && last.at >= sinceMs(60) ? last : await watch();
  const day = healthChecks.filter((c) => c.at >= sinceMs(DAY));
  const incidents = [];
  for (const c of healthChecks.filter((x) => x.at >= sinceMs(7 * DAY))) {
    const open = incidents[incidents.length - 1];
    if (checkOk(c)) { if (open) open.closed = true; continue; }
    if (open && !open.closed) { open.to = c.at; continue; }
    incidents.push({ from: c.at, to: c.at, kind: c.api_ok ? 'check' : 'gap', closed: false });
  }
  const hour = requestLog.filter((e) => Date.parse(e.at) >= sinceMs(HOUR));
  const started = process.hrtime.bigint();
  const users = new Set(requestLog.filter((e) => e.user_id && Date.parse(e.at) >= sinceMs(DAY)).map((e) => e.user_id));
  return {
    snapshot: { ...b, at: iso(b.at), age_seconds: Math.round((nowMs() - b.at) / 1000) },
    uptime_24h: round1((100 * day.filter(checkOk).length) / day.length),
    incidents: incidents.map((i) => ({ from: iso(i.from), to: iso(i.to), kind: i.kind, minutes: Math.max(1, Math.round((i.to - i.from) / 60000)) })),
    recent: healthChecks.filter((c) => c.at >= sinceMs(4 * HOUR)).map((c) => ({ at: iso(c.at), ok: checkOk(c) })),
    live: {
      events_1h: platformEvents.filter((e) => Date.parse(e.at) >= sinceMs(HOUR)).length,
      errors_1h: hour.filter((e) => e.status >= 500).length, denied_1h: hour.filter((e) => e.kind === 'DENIED').length,
      failed_logins_1h: platformEvents.filter((e) => e.action === 'auth.login_failed' && Date.parse(e.at) >= sinceMs(HOUR)).length,
      active_users_24h: users.size, pending_networks: state.networks.filter((n) => n.status === 'pending').length,
      db_ms: Math.round(Number(process.hrtime.bigint() - started) / 1e6),
    },
  };
});

route('GET', '/platform/server', (ctx) => {
  platformAdmin(ctx);
  const disk = diskFigures();
  const mem = process.memoryUsage();
  const hour = requestLog.filter((e) => Date.parse(e.at) >= sinceMs(HOUR));
  const tables = Object.entries(state).filter(([, v]) => Array.isArray(v))
    .map(([name, v]) => ({ name, bytes: Buffer.byteLength(JSON.stringify(v)) })).sort((a, b) => b.bytes - a.bytes);
  const watchdog = healthChecks[healthChecks.length - 1];
  return {
    at: iso(nowMs()),
    host: {
      hostname: os.hostname(), platform: `${os.type()} ${os.release()}`, uptime_seconds: Math.round(os.uptime()),
      cpu_model: os.cpus()[0]?.model ?? null, cpu_cores: os.cpus().length, cpu_percent: hostCpu,
      load: os.loadavg().map(round1), mem_total: os.totalmem(), mem_available: os.freemem(), disk_total: disk.total, disk_free: disk.free,
    },
    api: { uptime_seconds: Math.round(process.uptime()), started_at: iso(nowMs() - process.uptime() * 1000), node: process.version, rss: mem.rss, heap_used: mem.heapUsed },
    panel: { procs: 1, rss: mem.rss, cpu: livePoints[livePoints.length - 1]?.cpu ?? null },
    database: { size_bytes: tables.reduce((a, t) => a + t.bytes, 0), connections: sockets.size, active_queries: 0, longest_query_seconds: 0, tables: tables.slice(0, 6) },
    redis: null,
    traffic: {
      requests_5m: requestLog.filter((e) => Date.parse(e.at) >= sinceMs(300)).length, requests_1h: hour.length,
      errors_1h: hour.filter((e) => e.status >= 500).length,
      avg_ms_1h: hour.length ? Math.round(hour.reduce((a, e) => a + e.duration_ms, 0) / hour.length) : null,
    },
    watchdog: watchdog ? { at: iso(watchdog.at), api_ok: watchdog.api_ok, public_ok: watchdog.public_ok, containers_ok: watchdog.containers_ok, net_ok: watchdog.net_ok, detail: watchdog.detail } : null,
    series: healthChecks.filter((c) => c.at >= sinceMs(DAY)).map((c) => ({ at: iso(c.at), disk_pct: c.disk_pct, mem_used_pct: 100 - c.mem_avail_pct, load1: c.load1, ok: checkOk(c) })),
  };
});

route('GET', '/platform/server/live', (ctx) => {
  platformAdmin(ctx);
  const since = Number(ctx.query.get('since')) || 0;
  return {
    at: nowMs(), interfaces: { source: 'container', names: [`127.0.0.1:${PORT}`] }, cores: os.cpus().length,
    mem_total: os.totalmem(), points: livePoints.filter((p) => p.t > since),
  };
});

// A restart of the services takes 3 seconds here, a reboot 10; "tonight" is the next 03:00 in Aden (00:00 UTC).
const ACTION_LABELS = { restart_services: 'إعادة تشغيل الخدمات', reboot: 'إعادة تشغيل السيرفر' };
function serverActionView(a) {
  const now = nowMs();
  if (a.status === 'pending' && now >= a.run_at) a.status = 'running';
  if (a.status === 'running' && now >= a.run_at + (a.kind === 'reboot' ? 10 : 3) * 1000) {
    Object.assign(a, { status: 'done', finished_at: a.run_at + (a.kind === 'reboot' ? 10 : 3) * 1000, result: 'بديل محلي: سُجّلت ولم يُعَد تشغيل جهاز' });
  }
  return { ...a, run_at: iso(a.run_at), requested_at: iso(a.requested_at), finished_at: iso(a.finished_at) };
}
const tonight = () => { const d = new Date(nowMs()); d.setUTCHours(24, 0, 0, 0); return d.getTime(); };

route('GET', '/platform/server/actions', (ctx) => {
  platformAdmin(ctx);
  const seen = iso(nowMs());
  return {
    reboot_required: false, kernel: os.release(), host_seen_at: seen, tonight_at: iso(tonight()),
    hosts: [{ host: os.hostname(), seen_at: seen, reboot_required: false, kernel: os.release() }],
    actions: serverActionsList.map(serverActionView).reverse(),
  };
});

route('POST', '/platform/server/actions', (ctx) => {
  platformAdmin(ctx);
  required(ctx.body, 'kind', 'when');
  const { kind, when, host } = ctx.body;
  if (!ACTION_LABELS[kind] || !['now', 'tonight'].includes(when)) throw new ApiError(400, 'VALIDATION_ERROR', 'عملية أو توقيت غير معروف.');
  if (host && host !== os.hostname()) throw new ApiError(404, 'HOST_NOT_FOUND', 'الخادم غير معروف.');
  serverActionsList.forEach(serverActionView);
  if (serverActionsList.some((a) => a.status === 'pending' || a.status === 'running')) {
    throw new ApiError(409, 'ACTION_OPEN', 'توجد عملية لم تنتهِ بعد.');
  }
  const at = nowMs();
  const action = {
    id: newId('act'), kind, label: ACTION_LABELS[kind], host: os.hostname(), status: 'pending',
    run_at: when === 'now' ? at : tonight(), requested_at: at, finished_at: null, result: null, requested_by: ctx.user.full_name,
  };
  serverActionsList.push(action);
  return { ok: true, message: '', action: serverActionView(action) };
});

route('POST', '/platform/server/actions/:id/cancel', (ctx) => {
  platformAdmin(ctx);
  const action = serverActionsList.find((a) => a.id === ctx.params.id);
  if (!action) throw new ApiError(404, 'NOT_FOUND', 'العملية غير موجودة.');
  serverActionView(action);
  if (action.status !== 'pending' || action.run_at - nowMs() <= 5000) throw new ApiError(409, 'ACTION_STARTED', 'بدأت العملية أو انتهت ولا يمكن إلغاؤها.');
  Object.assign(action, { status: 'cancelled', finished_at: nowMs(), result: `ألغاها ${ctx.user.full_name}` });
  return { ok: true };
});

// Platform admin, banners and releases: the promo banners (uploaded images, shown to users on Home
// through /app/banners while active, in their order) and the Android releases the admin publishes.
// A release marked mandatory raises min_supported_code to its own version, so /app/releases/latest
// makes older apps update.
const bannerImages = new WeakMap(); // banner -> its image's bytes
const platformBanner = (ctx) => {
  platformAdmin(ctx);
  const b = state.banners.find((x) => x.id === ctx.params.id);
  if (!b) throw new ApiError(404, 'NOT_FOUND', 'الصورة غير موجودة.');
  return b;
};
const bannersInOrder = () => state.banners.slice().sort((a, b) => a.sort_order - b.sort_order);

route('GET', '/platform/banners', (ctx) => { platformAdmin(ctx); return { banners: bannersInOrder(), max_active: 10 }; });

route('POST', '/platform/banners', (ctx) => {
  platformAdmin(ctx);
  const file = ctx.body.files?.image;
  if (!file || file.bytes.length === 0) throw new ApiError(422, 'VALIDATION_ERROR', 'اختر صورة.');
  if (state.banners.filter((b) => b.is_active).length >= 10) throw new ApiError(422, 'LIMIT_REACHED', 'وصلت الحد الأقصى للصور المفعّلة.');
  const id = newId('bnr');
  const banner = {
    id, version: '1', title: ctx.body.fields?.title || null, link_url: ctx.body.fields?.link_url || null,
    sort_order: state.banners.reduce((m, b) => Math.max(m, b.sort_order + 1), 0),
    image_path: `${PREFIX}/app/banners/${id}/image`, is_active: true, size_bytes: file.bytes.length,
  };
  bannerImages.set(banner, file.bytes);
  state.banners.push(banner);
  return { banner };
});

route('POST', '/platform/banners/:id/active', (ctx) => {
  const b = platformBanner(ctx);
  if (ctx.body.active === true && !b.is_active && state.banners.filter((x) => x.is_active).length >= 10) {
    throw new ApiError(422, 'LIMIT_REACHED', 'وصلت الحد الأقصى للصور المفعّلة.');
  }
  b.is_active = ctx.body.active === true;
  return { banner: b };
});

// Swaps the banner with its neighbour above ("up") or below ("down"); at an end it stays.
route('POST', '/platform/banners/:id/move', (ctx) => {
  const b = platformBanner(ctx);
  const list = bannersInOrder();
  const other = list[list.indexOf(b) + (ctx.body.direction === 'up' ? -1 : 1)];
  if (other) [b.sort_order, other.sort_order] = [other.sort_order, b.sort_order];
  return { banner: b };
});

route('DELETE', '/platform/banners/:id', (ctx) => {
  const b = platformBanner(ctx);
  state.banners.splice(state.banners.indexOf(b), 1);
  return { deleted: true };
});

route('GET', '/app/banners/:id/image', (ctx) => {
  const b = state.banners.find((x) => x.id === ctx.params.id);
  if (!b || !bannerImages.has(b)) throw new ApiError(404, 'NOT_FOUND', 'الصورة غير موجودة.');
  return bannerImages.get(b);
}, { auth: false });

const releaseView = (r) => ({
  id: String(r.version_code), version_code: r.version_code, version_name: r.version_name,
  mandatory: r.min_supported_code >= r.version_code, notes: r.notes.join('\n'), size: r.size,
  published_at: r.published_at, announced_at: r.announced_at ?? null,
});
const platformRelease = (ctx) => {
  platformAdmin(ctx);
  const r = state.releases.find((x) => String(x.version_code) === ctx.params.id);
  if (!r) throw new ApiError(404, 'NOT_FOUND', 'الإصدار غير موجود.');
  return r;
};

route('GET', '/platform/app-releases', (ctx) => {
  platformAdmin(ctx);
  return { releases: state.releases.slice().sort((a, b) => b.version_code - a.version_code).map(releaseView) };
});

route('POST', '/platform/app-releases/:id/mandatory', (ctx) => {
  const r = platformRelease(ctx);
  r.min_supported_code = ctx.body.mandatory === true ? r.version_code : 0;
  return releaseView(r);
});

// Every active user gets the notice in their feed.
const announceRelease = (r) => {
  r.announced_at = iso(nowMs());
  const highlights = r.notes.slice(0, 3).join(' · ');
  state.users.filter((u) => u.status !== 'deleted').forEach((u) => state.feed.push({
    id: newId('fd'), user_id: u.id, kind: 'app_update', title: `تحديث جديد — الإصدار ${r.version_name}`,
    body: highlights, network_id: null, package_id: null, created_at: nowMs(),
    payload: { version_code: String(r.version_code), version_name: r.version_name },
  }));
};

route('POST', '/platform/app-releases/:id/announce', (ctx) => {
  const r = platformRelease(ctx);
  announceRelease(r);
  return releaseView(r);
});

route('POST', '/platform/app-releases/upload', (ctx) => {
  platformAdmin(ctx);
  const f = ctx.body.fields || {};
  const apk = ctx.body.files?.apk?.bytes;
  const code = Number(f.version_code);
  if (!apk || apk.length === 0) throw new ApiError(422, 'VALIDATION_ERROR', 'اختر ملف APK.');
  if (f.app_id !== 'com.velvinor.hotspot') throw new ApiError(422, 'WRONG_APP', 'الملف لتطبيق آخر.');
  if (!Number.isInteger(code) || state.releases.some((r) => r.version_code >= code)) {
    throw new ApiError(409, 'VERSION_EXISTS', 'رقم الإصدار لازم يكون أكبر من آخر إصدار منشور.');
  }
  const r = {
    version_code: code, version_name: f.version_name || String(code), min_supported_code: f.mandatory === 'true' ? code : 0,
    apk, apk_url: `${PREFIX}/app/releases/${code}/apk`, sha256: crypto.createHash('sha256').update(apk).digest('hex'),
    size: apk.length, notes: String(f.notes || '').split('\n').map((n) => n.trim()).filter(Boolean), published_at: iso(nowMs()),
  };
  state.releases.push(r);
  if (f.announce === 'true') announceRelease(r);
  return releaseView(r);
});

// ─── Platform admin: accounting and the platform's profit ────────────────────
// Entries the admin posts on a user's wallet (each kind's direction), their reversals and a user's
// settlement all go through post(), so they move the balance and leave ledger rows; the journal,
// summaries, position and statements are read from those rows and the completed orders. The
// platform earns its percent of each network's card sales and the charges, less the gifts.
const ACC_KINDS = { deposit: 'credit', gift: 'credit', withdrawal: 'debit', payout: 'debit', charge: 'debit' };
const ACC_LABELS = {
  admin_adjustment: 'سند إداري', topup: 'شحن', transfer_in: 'تحويل وارد', transfer_out: 'تحويل صادر', purchase: 'شراء',
  deposit: 'إيداع نقدي', withdrawal: 'سحب نقدي', payout: 'صرف أرباح شبكة', gift: 'هدية / تعويض', charge: 'رسوم',
  settlement: 'تسوية', reversal: 'عكس قيد', subscription_renewal: 'تجديد اشتراك',
};
const ACC_CASH_IN = ['topup', 'deposit'];
const ACC_CASH_OUT = ['withdrawal', 'payout', 'settlement'];
const signed = (t) => (t.direction === 'credit' ? t.amount_minor : -t.amount_minor);
const sumOf = (rows, f = (t) => t.amount_minor) => rows.reduce((s, t) => s + f(t), 0);
const inDays = (ms, from, to) => (!from || adenDay(ms) >= from) && (!to || adenDay(ms) <= to);
const entryNo = (t) => state.ledger.indexOf(t) + 1;

function accEntryView(t) {
  const w = state.wallets.find((x) => x.id === t.wallet_id);
  const user = w ? userById(w.user_id) : null;
  const net = networkById(t.ref);
  const of = t.reversal_of ? state.ledger.find((x) => x.id === t.reversal_of) : null;
  const by = t.reversed_by ? state.ledger.find((x) => x.id === t.reversed_by) : null;
  return {
    id: t.id, entry_no: entryNo(t), created_at: iso(t.created_at), type: t.type, type_label: ACC_LABELS[t.type] || t.type,
    direction: t.direction, amount: money(t.amount_minor), balance_after: money(t.balance_after_minor),
    status: by ? 'reversed' : 'posted', user_id: user?.id ?? null, user_name: user?.full_name ?? null,
    user_phone: user?.phone ?? null, user_account_no: w?.account_no ?? null, network_id: net?.id ?? null,
    network_name: net?.name ?? null, note: t.note, channel: t.channel ?? null, actor: t.actor ?? null,
    reference_label: of ? `عكس القيد #${entryNo(of)}` : null, reversed_by_no: by ? entryNo(by) : null,
    reversal_of_no: of ? entryNo(of) : null, can_reverse: !by && !of && t.type in ACC_KINDS,
  };
}

// Completed orders' sales and the platform's share of them, per network.
function salesOf(n, from, to) {
  const orders = state.orders.filter((o) => o.status === 'completed' && (!n || o.network_id === n.id) && inDays(o.completed_at, from, to));
  let sales = 0, platform = 0;
  orders.forEach((o) => {
    const total = o.unit_minor * o.quantity;
    sales += total;
    platform += Math.round(total * (networkById(o.network_id)?.platform_percent ?? RESELLER_TERMS.platform_percent) / 100);
  });
  return { orders, sales, platform };
}
// A reversed entry counts for nothing (its reversal stands beside it).
const rowsOfType = (types, from, to) => state.ledger.filter((t) => types.includes(t.type) && !t.reversed_by && inDays(t.created_at, from, to));

function profitView() {
  const p = state.platformProfit;
  const earnedBetween = (from) => salesOf(null, from).platform + sumOf(rowsOfType(['charge'], from)) - sumOf(rowsOfType(['gift'], from));
  const live = p.withdrawals.filter((w) => !w.cancelled_at);
  const earned = p.opening_minor + earnedBetween(null);
  const withdrawn = sumOf(live);
  const monthFrom = adenDay(nowMs()).slice(0, 8) + '01';
  const owed = sumOf(state.wallets, (w) => w.balance_minor);
  return {
    earned: money(earned), withdrawn: money(withdrawn), available: money(earned - withdrawn),
    cash_on_hand: money(owed + earned - withdrawn),
    month: { from: monthFrom, earned: money(earnedBetween(monthFrom)), withdrawn: money(sumOf(live.filter((w) => adenDay(w.created_at) >= monthFrom))) },
    withdrawals: [...p.withdrawals].sort((a, b) => b.created_at - a.created_at).map((w) => ({
      id: w.id, amount: money(w.amount_minor), channel: w.channel, note: w.note, created_at: iso(w.created_at),
      created_by: w.created_by, cancelled_at: iso(w.cancelled_at), cancel_reason: w.cancel_reason,
    })),
  };
}

function accUser(ctx, id) {
  platformAdmin(ctx);
  const u = userById(id);
  if (!u || u.status === 'deleted') throw new ApiError(404, 'USER_NOT_FOUND', 'الحساب غير موجود.');
  return u;
}
const reasonOf = (body) => {
  const reason = String(body.reason || '').trim();
  if (reason.length < 3) throw new ApiError(422, 'VALIDATION_ERROR', 'اكتب السبب.');
  return reason;
};
// One entry on the user's wallet; a debit can't take the wallet below zero.
function postEntry(ctx, u, direction, type, amountMinor, note, extra = {}) {
  const w = walletOf(u.id);
  if (direction === 'debit' && w.balance_minor < amountMinor) throw new ApiError(422, 'INSUFFICIENT_BALANCE', `رصيده ${money(w.balance_minor)} لا يكفي.`);
  return Object.assign(post(w, direction, type, amountMinor, note, extra.network_id ?? null), { channel: extra.channel ?? null, actor: ctx.user.full_name, reversal_of: extra.reversal_of ?? null });
}

route('POST', '/platform/accounting/entries', (ctx) => {
  const u = accUser(ctx, ctx.body.user_id);
  const direction = ACC_KINDS[ctx.body.kind];
  if (!direction) throw new ApiError(422, 'VALIDATION_ERROR', 'نوع القيد غير معروف.');
  const amountMinor = toMinor(ctx.body.amount);
  if (!(amountMinor > 0)) throw new ApiError(422, 'VALIDATION_ERROR', 'اكتب مبلغاً أكبر من صفر.');
  const reason = reasonOf(ctx.body);
  const network = ctx.body.network_id ? networkById(ctx.body.network_id) : null;
  if (ctx.body.kind === 'payout' && !network) throw new ApiError(422, 'VALIDATION_ERROR', 'اختر الشبكة.');
  return accEntryView(postEntry(ctx, u, direction, ctx.body.kind, amountMinor, reason, { channel: ctx.body.channel, network_id: network?.id }));
});

route('POST', '/platform/accounting/entries/:id/reverse', (ctx) => {
  platformAdmin(ctx);
  const t = state.ledger.find((x) => x.id === ctx.params.id);
  if (!t) throw new ApiError(404, 'ENTRY_NOT_FOUND', 'القيد غير موجود.');
  if (!accEntryView(t).can_reverse) throw new ApiError(409, 'NOT_REVERSIBLE', 'هذا القيد لا يُعكس.');
  const reason = reasonOf(ctx.body);
  const owner = userById(state.wallets.find((w) => w.id === t.wallet_id).user_id);
  const back = postEntry(ctx, owner, t.direction === 'credit' ? 'debit' : 'credit', 'reversal', t.amount_minor, reason, { channel: t.channel, network_id: t.ref, reversal_of: t.id });
  t.reversed_by = back.id;
  return accEntryView(back);
});

// Settling pays the user's whole balance out.
route('POST', '/platform/accounting/settle/:id', (ctx) => {
  const u = accUser(ctx, ctx.params.id);
  const reason = reasonOf(ctx.body);
  const w = walletOf(u.id);
  if (w.balance_minor <= 0) throw new ApiError(422, 'NOTHING_TO_SETTLE', 'ما في رصيد لتسويته.');
  return accEntryView(postEntry(ctx, u, 'debit', 'settlement', w.balance_minor, reason));
});

route('GET', '/platform/accounting/summary', (ctx) => {
  platformAdmin(ctx);
  const from = ctx.query.get('from'), to = ctx.query.get('to');
  const rows = state.ledger.filter((t) => inDays(t.created_at, from, to));
  const cashIn = sumOf(rows.filter((t) => ACC_CASH_IN.includes(t.type)));
  const cashOut = sumOf(rows.filter((t) => ACC_CASH_OUT.includes(t.type)));
  const { sales, platform } = salesOf(null, from, to);
  const gifts = sumOf(rowsOfType(['gift'], from, to)), charges = sumOf(rowsOfType(['charge'], from, to));
  const byType = {}, byMethod = {}, daily = {};
  rows.forEach((t) => {
    (byType[t.type] ||= []).push(t);
    if (t.channel) (byMethod[t.channel] ||= []).push(t);
    const d = (daily[adenDay(t.created_at)] ||= { topups: 0, out: 0 });
    if (ACC_CASH_IN.includes(t.type)) d.topups += t.amount_minor;
    if (ACC_CASH_OUT.includes(t.type)) d.out += t.amount_minor;
  });
  return {
    period: { from, to }, cash: { in: money(cashIn), out: money(cashOut), net: money(cashIn - cashOut) },
    platform: { margin: money(platform), gifts: money(gifts), charges: money(charges), net: money(platform + charges - gifts) },
    sections: [
      { title: 'حركة المحافظ', lines: Object.entries(byType).map(([type, list]) => ({ label: ACC_LABELS[type] || type, amount: money(sumOf(list)), count: list.length })) },
      { title: 'المبيعات', lines: [{ label: 'مبيعات الكروت', amount: money(sales), emphasis: true }, { label: 'حصة المنصة', amount: money(platform) }] },
    ],
    by_method: Object.entries(byMethod).map(([method, list]) => ({ method, amount: money(sumOf(list)), count: list.length })),
    daily: Object.entries(daily).sort().reverse().map(([day, d]) => ({ day, topups: money(d.topups), sales: money(salesOf(null, day, day).sales), margin: money(salesOf(null, day, day).platform), out: money(d.out) })),
  };
});

route('GET', '/platform/accounting/position', (ctx) => {
  platformAdmin(ctx);
  const isOwner = (w) => userById(w.user_id)?.role === 'NETWORK_ADMIN';
  const customers = sumOf(state.wallets.filter((w) => !isOwner(w)), (w) => w.balance_minor);
  const owners = sumOf(state.wallets.filter(isOwner), (w) => w.balance_minor);
  const kept = toMinor(profitView().available);
  const all = (type) => money(sumOf(rowsOfType([type])));
  const { sales, platform } = salesOf(null);
  // A wallet with entries must hold what its entries add up to.
  const checked = state.wallets.filter((w) => state.ledger.some((t) => t.wallet_id === w.id));
  const issues = checked.map((w) => ({ w, diff: w.balance_minor - sumOf(state.ledger.filter((t) => t.wallet_id === w.id), signed) }))
    .filter((x) => x.diff !== 0).map(({ w, diff }) => ({ user_id: w.user_id, name: userById(w.user_id)?.full_name ?? null, problem: 'الرصيد لا يطابق القيود', difference: money(diff) }));
  return {
    as_of: iso(nowMs()), expected_cash: money(customers + owners + kept), liabilities: money(customers + owners),
    owed_to_customers: money(customers), owed_to_owners: money(owners), platform_kept: money(kept),
    breakdown: [
      { label: 'أرصدة الزبائن', amount: money(customers), hint: 'في محافظهم' },
      { label: 'أرصدة أصحاب الشبكات', amount: money(owners), hint: null },
      { label: 'أرباح المنصة المتبقية', amount: money(kept), hint: null },
    ],
    all_time: { topups: money(sumOf(rowsOfType(ACC_CASH_IN))), withdrawals: all('withdrawal'), payouts: all('payout'), sales: money(sales), owner_earnings: money(sales - platform), refunds: all('reversal'), gifts: all('gift'), charges: all('charge') },
    integrity: { ok: issues.length === 0, wallets_checked: checked.length, issues },
  };
});

function networkTotals(n, from, to) {
  const { orders, sales, platform } = salesOf(n, from, to);
  const paid = sumOf(rowsOfType(['payout'], from, to).filter((t) => t.ref === n.id));
  return { sales: money(sales), orders: orders.length, owner_share: money(sales - platform), platform_share: money(platform), refunds: '0.00', paid_out: money(paid), buyers: new Set(orders.map((o) => o.user_id)).size, average_order: orders.length ? money(Math.round(sales / orders.length)) : null, from, to };
}

route('GET', '/platform/accounting/networks', (ctx) => {
  platformAdmin(ctx);
  return {
    networks: state.networks.map((n) => {
      const t = networkTotals(n, ctx.query.get('from'), ctx.query.get('to'));
      const owner = userById(n.owner_user_id);
      return { id: n.id, name: n.name, owner_id: owner?.id ?? null, owner_name: owner?.full_name ?? null, sales: t.sales, orders: t.orders, owner_earned: t.owner_share, platform_margin: t.platform_share, paid_out: t.paid_out, owner_balance: money(owner ? walletOf(owner.id).balance_minor : 0), payout_account: null };
    }),
  };
});

// A network's finance over from..to (days, either may be absent) and fixed windows: its sales,
// shares and payouts. The platform admin asks for any network, its owner for the session's.
function networkFinance(n, from, to) {
  const owner = userById(n.owner_user_id);
  const today = adenDay(nowMs()), yesterday = adenDay(nowMs() - DAY * 1000);
  const monthStart = today.slice(0, 8) + '01';
  const lastMonthStart = adenDay(Date.parse(monthStart) - DAY * 1000).slice(0, 8) + '01';
  const { orders, sales } = salesOf(n, from, to);
  const byPkg = {};
  orders.forEach((o) => { const p = (byPkg[o.package_id] ||= { cards: 0, orders: 0, amount: 0 }); p.cards += o.quantity; p.orders += 1; p.amount += o.unit_minor * o.quantity; });
  return {
    network: { id: n.id }, owner: owner ? { id: owner.id, name: owner.full_name, phone: owner.phone, balance: money(walletOf(owner.id).balance_minor) } : null,
    today: networkTotals(n, today, today), yesterday: networkTotals(n, yesterday, yesterday), this_month: networkTotals(n, monthStart, today),
    last_month: networkTotals(n, lastMonthStart, adenDay(Date.parse(monthStart) - DAY * 1000)), all_time: networkTotals(n), period: networkTotals(n, from, to),
    by_package: Object.entries(byPkg).map(([id, p]) => ({ name: state.packages.find((x) => x.id === id)?.name ?? id, cards: p.cards, orders: p.orders, amount: money(p.amount), owner_share: money(p.amount), share_of_sales: sales ? Math.round(p.amount * 100 / sales) : 0 })),
    daily: [...new Set(orders.map((o) => adenDay(o.completed_at)))].sort().reverse().map((day) => ({ day, sales: money(salesOf(n, day, day).sales), orders: salesOf(n, day, day).orders.length })),
    payouts: rowsOfType(['payout']).filter((t) => t.ref === n.id).map((t) => ({ entry_no: entryNo(t), amount: money(t.amount_minor), channel: t.channel ?? null, note: t.note, created_at: iso(t.created_at) })),
    platform_percent: n.platform_percent ?? RESELLER_TERMS.platform_percent,
  };
}

route('GET', '/platform/accounting/networks/:id/finance', (ctx) => {
  platformAdmin(ctx);
  const n = networkById(ctx.params.id);
  if (!n) throw new ApiError(404, 'NETWORK_NOT_FOUND', 'الشبكة غير موجودة.');
  return networkFinance(n, ctx.query.get('from'), ctx.query.get('to'));
});

route('GET', '/network-admin/finance', (ctx) => networkFinance(ownerNetwork(ctx), ctx.query.get('from'), ctx.query.get('to')));

// A user's statement: the balance before the period, its entries and the balance after.
route('GET', '/platform/accounting/statement/:id', (ctx) => {
  const u = accUser(ctx, ctx.params.id);
  const w = walletOf(u.id);
  const from = ctx.query.get('from'), to = ctx.query.get('to');
  const mine = state.ledger.filter((t) => t.wallet_id === w.id);
  const opening = w.balance_minor - sumOf(mine.filter((t) => !from || adenDay(t.created_at) >= from), signed);
  const rows = mine.filter((t) => inDays(t.created_at, from, to));
  const credit = sumOf(rows.filter((t) => t.direction === 'credit')), debit = sumOf(rows.filter((t) => t.direction === 'debit'));
  return {
    user: { id: u.id, name: u.full_name, phone: u.phone, account_no: w.account_no, role: u.role, balance: money(w.balance_minor) },
    opening_balance: money(opening), total_credit: money(credit), total_debit: money(debit), closing_balance: money(opening + credit - debit),
    entries: rows.sort((a, b) => a.created_at - b.created_at).map(accEntryView),
  };
});

route('GET', '/platform/accounting/profit', (ctx) => { platformAdmin(ctx); return profitView(); });

route('POST', '/platform/accounting/profit/withdrawals', (ctx) => {
  platformAdmin(ctx);
  const amountMinor = toMinor(ctx.body.amount);
  if (!(amountMinor > 0)) throw new ApiError(422, 'VALIDATION_ERROR', 'اكتب مبلغاً أكبر من صفر.');
  if (amountMinor > toMinor(profitView().available)) throw new ApiError(422, 'INSUFFICIENT_PROFIT', 'أكثر من المتاح.');
  state.platformProfit.withdrawals.push({
    id: newId('pwd'), amount_minor: amountMinor, channel: String(ctx.body.channel || '').trim() || null,
    note: String(ctx.body.note || '').trim() || null, created_at: nowMs(), created_by: ctx.user.full_name, cancelled_at: null, cancel_reason: null,
  });
  return { ...profitView(), message: `تم تسجيل سحب ${money(amountMinor)} من أرباح المنصة.` };
});

route('POST', '/platform/accounting/profit/withdrawals/:id/cancel', (ctx) => {
  platformAdmin(ctx);
  const w = state.platformProfit.withdrawals.find((x) => x.id === ctx.params.id);
  if (!w) throw new ApiError(404, 'WITHDRAWAL_NOT_FOUND', 'السحب غير موجود.');
  if (w.cancelled_at) throw new ApiError(409, 'ALREADY_CANCELLED', 'هذا السحب ملغي من قبل.');
  Object.assign(w, { cancelled_at: nowMs(), cancel_reason: reasonOf(ctx.body) });
  return profitView();
});

async function handle(req, res) {
  const url = new URL(req.url, 'http://127.0.0.1');
  // The connectivity check (generate_204) that the app's probes make here: the internet is open.
  if (url.pathname === '/generate_204') return res.writeHead(204).end();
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
