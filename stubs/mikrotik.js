// Stand-in for a MikroTik router (a device that can't be had here): a plain RouterOS API server
// in Node.js (no packages) that keeps a small router in memory. It speaks the API's
// length-prefixed words on a port of this machine, takes /login (plain, or the MD5 challenge of
// older RouterOS), answers print/add/set/remove/enable/disable on its menus, and runs
// /system/script sources line by line, so a link script changes the hotspot, users, files,
// firewall and tunnel that later prints read. A tunnel added with connect-to/port dials the
// platform there over HTTP (POST /api/v1/provisioning/tunnel), standing in for the SSTP link.
//   node stubs/mikrotik.js --port 8729 [--user admin] [--password secret]   (or ROUTER_PORT, ROUTER_USER, ROUTER_PASSWORD)
'use strict';
const net = require('net');
const http = require('http');
const crypto = require('crypto');

const arg = (name) => { const i = process.argv.indexOf(`--${name}`); return i > 0 ? process.argv[i + 1] : undefined; };
const PORT = Number(arg('port') || process.env.ROUTER_PORT || 8729);
const USER = arg('user') || process.env.ROUTER_USER || 'admin';
const PASSWORD = arg('password') ?? process.env.ROUTER_PASSWORD ?? 'admin';

// ─── The router's menus ──────────────────────────────────────────────────────
let nextId = 1;
const row = (fields) => ({ '.id': `*${(nextId++).toString(16).toUpperCase()}`, ...fields });
const menus = {
  '/system/resource': [row({ version: '6.49.10 (long-term)', 'board-name': 'hAP ac2', 'architecture-name': 'arm', uptime: '3d4h10m' })],
  '/system/package': [row({ name: 'routeros-arm', version: '6.49.10', disabled: 'false' }), row({ name: 'user-manager', version: '6.49.10', disabled: 'false' })],
  '/system/script': [],
  '/ip/service': [row({ name: 'api', port: String(PORT), disabled: 'false' }), row({ name: 'ftp', port: '21', disabled: 'true' }), row({ name: 'winbox', port: '8291', disabled: 'false' })],
  '/ip/hotspot': [row({ name: 'hotspot1', interface: 'bridge-hotspot', profile: 'hsprof1', disabled: 'false' })],
  '/ip/hotspot/profile': [
    row({ name: 'default', 'hotspot-address': '', 'dns-name': '', 'use-radius': 'no' }),
    row({ name: 'hsprof1', 'hotspot-address': '10.5.50.1', 'dns-name': 'login.wifi', 'use-radius': 'yes', 'html-directory': 'hotspot' }),
  ],
  '/ip/address': [row({ address: '10.5.50.1/24', interface: 'bridge-hotspot' }), row({ address: '192.168.1.20/24', interface: 'ether1' })],
  '/radius': [row({ service: 'hotspot', address: '127.0.0.1', secret: 'local', disabled: 'false' })],
  '/file': [row({ name: 'hotspot', type: 'directory' }), row({ name: 'hotspot/login.html', type: '.html file' }), row({ name: 'hotspot/status.html', type: '.html file' })],
  '/user': [row({ name: USER, group: 'full', disabled: 'false' })],
  '/interface/sstp-client': [],
  '/tool/user-manager/router': [],
  '/ip/firewall/filter': [row({ chain: 'input', action: 'accept', 'connection-state': 'established,related', comment: 'defconf: accept established' })],
};
const passwords = new Map([[USER, PASSWORD]]);

class Trap extends Error {}

const find = (menu, ref) => menus[menu].find((r) => r['.id'] === ref || r.name === ref);

// One command on a menu: the last word of [path] is the command, the rest names the menu.
function execute(path, attrs, query) {
  const cut = path.lastIndexOf('/');
  const menu = path.slice(0, cut);
  const cmd = path.slice(cut + 1);
  if (menu === '/system/backup' && cmd === 'save') {
    menus['/file'].push(row({ name: `${attrs.name || 'backup'}.backup`, type: 'backup' }));
    return [];
  }
  if (menu === '/system/script' && cmd === 'run') {
    const script = find(menu, attrs.number ?? attrs['.id']);
    if (!script) throw new Trap('no such item');
    runScript(script.source || '');
    return [];
  }
  const rows = menus[menu];
  if (!rows) throw new Trap('no such command prefix');
  switch (cmd) {
    case 'print':
      return rows.filter((r) => Object.entries(query).every(([k, v]) => (r[k] ?? '') === v))
        .map((r) => { const out = { ...r }; delete out.password; return out; });
    case 'add': {
      if (attrs.name && rows.some((r) => r.name === attrs.name)) throw new Trap('failure: already have such name');
      const added = row({ disabled: 'false', ...attrs });
      rows.push(added);
      if (menu === '/user' && attrs.password !== undefined) passwords.set(attrs.name, attrs.password);
      if (menu === '/interface/sstp-client' && added.disabled !== 'true') dial(added);
      return { ret: added['.id'] };
    }
    case 'set': case 'enable': case 'disable': case 'remove': {
      const refs = String(attrs['.id'] ?? attrs.numbers ?? '').split(',').filter(Boolean);
      if (refs.length === 0) throw new Trap('missing value for numbers');
      for (const ref of refs) {
        const target = find(menu, ref);
        if (!target) throw new Trap('no such item');
        if (cmd === 'remove') rows.splice(rows.indexOf(target), 1);
        else if (cmd === 'set') Object.assign(target, Object.fromEntries(Object.entries(attrs).filter(([k]) => k !== '.id' && k !== 'numbers')));
        else target.disabled = cmd === 'disable' ? 'true' : 'false';
      }
      return [];
    }
    default:
      throw new Trap('no such command');
  }
}

// ─── Scripts: "/menu path command key=value key=\"quoted value\"" lines ──────
function runScript(source) {
  let menu = '';
  for (const raw of source.split(/\r?\n/)) {
    const line = raw.trim();
    if (!line || line.startsWith('#') || line.startsWith(':')) continue; // comments, :log, :delay
    const words = line.match(/(?:[^\s"]+|"(?:[^"\\]|\\.)*")+/g) || [];
    const pathWords = [];
    while (words.length && !words[0].includes('=')) pathWords.push(words.shift());
    if (pathWords.length && pathWords[0].startsWith('/')) menu = '';
    const parts = pathWords.join(' ').replace(/^\//, '').split(/\s+/).filter(Boolean);
    const cmd = parts.pop();
    const attrs = Object.fromEntries(words.map((w) => {
      const eq = w.indexOf('=');
      return [w.slice(0, eq), w.slice(eq + 1).replace(/^"(.*)"$/, '$1').replace(/\\"/g, '"')];
    }));
    const target = '/' + [menu, ...parts].filter(Boolean).join('/');
    try {
      execute(`${target}/${cmd}`, attrs, {});
    } catch (e) {
      throw new Trap(`script error: ${e.message} (line: ${line})`);
    }
  }
}

// The tunnel: the router reports to the platform at connect-to:port with the tunnel's account; the
// platform's answer may carry files to put on the router (the portal's identification file).
function dial(client) {
  if (!client['connect-to']) return;
  const body = JSON.stringify({ user: client.user, password: client.password, name: client.name });
  const req = http.request({
    host: client['connect-to'], port: Number(client.port || 443), method: 'POST', path: '/api/v1/provisioning/tunnel',
    headers: { 'Content-Type': 'application/json', 'Content-Length': Buffer.byteLength(body) },
  }, (res) => {
    let text = '';
    res.on('data', (c) => { text += c; });
    res.on('end', () => {
      const answer = (() => { try { return JSON.parse(text); } catch { return {}; } })();
      client.running = answer.success ? 'true' : 'false';
      for (const f of answer.data?.files || []) {
        menus['/file'] = menus['/file'].filter((x) => x.name !== f.name);
        menus['/file'].push(row({ name: f.name, type: 'file', contents: f.contents }));
      }
    });
  });
  req.on('error', () => { client.running = 'false'; });
  req.end(body);
}

// ─── The API's framing: length-prefixed words, sentences ending in an empty word ──
function encodeLength(n) {
  if (n < 0x80) return Buffer.from([n]);
  if (n < 0x4000) return Buffer.from([(n >> 8) | 0x80, n & 0xff]);
  if (n < 0x200000) return Buffer.from([(n >> 16) | 0xc0, (n >> 8) & 0xff, n & 0xff]);
  if (n < 0x10000000) return Buffer.from([(n >>> 24) | 0xe0, (n >> 16) & 0xff, (n >> 8) & 0xff, n & 0xff]);
  return Buffer.from([0xf0, (n >>> 24) & 0xff, (n >> 16) & 0xff, (n >> 8) & 0xff, n & 0xff]);
}

function sentence(words) {
  return Buffer.concat([...words.flatMap((w) => { const b = Buffer.from(w, 'utf8'); return [encodeLength(b.length), b]; }), Buffer.from([0])]);
}

// Splits [buf] into whole sentences; returns them and the bytes of an unfinished one.
function readSentences(buf) {
  const out = [];
  let start = 0;
  let pos = 0;
  let words = [];
  while (pos < buf.length) {
    const b = buf[pos];
    const size = (b & 0x80) === 0 ? 1 : (b & 0xc0) === 0x80 ? 2 : (b & 0xe0) === 0xc0 ? 3 : (b & 0xf0) === 0xe0 ? 4 : 5;
    if (pos + size > buf.length) break;
    let len = size === 5 ? buf.readUInt32BE(pos + 1) : b & [0, 0x7f, 0x3f, 0x1f, 0x0f][size];
    for (let i = 1; i < size && size < 5; i += 1) len = len * 256 + buf[pos + i];
    if (pos + size + len > buf.length) break;
    const word = buf.toString('utf8', pos + size, pos + size + len);
    pos += size + len;
    if (len === 0) { out.push(words); words = []; start = pos; } else words.push(word);
  }
  return { out, rest: buf.subarray(start) };
}

// ─── Connections ─────────────────────────────────────────────────────────────
function serve(socket) {
  let pending = Buffer.alloc(0);
  let user = null;
  let challenge = null;
  const reply = (...sentences) => socket.write(Buffer.concat(sentences.map(sentence)));
  socket.on('error', () => {});
  socket.on('data', (chunk) => {
    const { out, rest } = readSentences(Buffer.concat([pending, chunk]));
    pending = Buffer.from(rest);
    for (const words of out) {
      const [path, ...args] = words;
      const attrs = {};
      const query = {};
      let tag = null;
      for (const w of args) {
        if (w.startsWith('=')) { const eq = w.indexOf('=', 1); attrs[w.slice(1, eq)] = w.slice(eq + 1); }
        else if (w.startsWith('?')) { const eq = w.indexOf('='); query[w.slice(1, eq)] = w.slice(eq + 1); }
        else if (w.startsWith('.tag=')) tag = w.slice(5);
      }
      const tagged = (ws) => (tag ? [...ws, `.tag=${tag}`] : ws);
      try {
        if (path === '/quit') { reply(['!fatal', 'session terminated on request']); socket.end(); continue; }
        if (path === '/login') {
          if (attrs.name === undefined) {
            challenge = crypto.randomBytes(16);
            reply(tagged(['!done', `=ret=${challenge.toString('hex')}`]));
            continue;
          }
          const known = passwords.get(attrs.name);
          const ok = known !== undefined && (attrs.response !== undefined
            ? challenge && attrs.response === '00' + crypto.createHash('md5').update(Buffer.concat([Buffer.from([0]), Buffer.from(known, 'utf8'), challenge])).digest('hex')
            : attrs.password === known);
          if (!ok) throw new Trap('invalid user name or password (6)');
          user = attrs.name;
          reply(tagged(['!done']));
          continue;
        }
        if (!user) throw new Trap('not logged in');
        const result = execute(path, attrs, query);
        const rows = Array.isArray(result) ? result : [];
        const done = Array.isArray(result) ? [] : Object.entries(result).map(([k, v]) => `=${k}=${v}`);
        reply(...rows.map((r) => tagged(['!re', ...Object.entries(r).map(([k, v]) => `=${k}=${v}`)])), tagged(['!done', ...done]));
      } catch (e) {
        if (!(e instanceof Trap)) console.error(e);
        // The app's client ends a command at its !trap, so no !done follows here.
        reply(tagged(['!trap', `=message=${e.message}`]));
      }
    }
  });
}

net.createServer(serve).listen(PORT, '127.0.0.1', () => console.log(`router listening on 127.0.0.1:${PORT}`));
