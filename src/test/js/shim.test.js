// The passkey shim in a vm context with a fake navigator and __peelrPasskey channel.
const test = require('node:test');
const assert = require('node:assert');
const fs = require('node:fs');
const vm = require('node:vm');

function load() {
  const sent = [], listeners = [];
  const ctx = {
    btoa, atob, DOMException, Uint8Array, ArrayBuffer,
    navigator: { credentials: { create: () => 'native create', get: () => 'native get' } },
    __peelrPasskey: { postMessage: (m) => sent.push(JSON.parse(m)), addEventListener: (t, f) => listeners.push(f) },
  };
  ctx.globalThis = ctx;
  vm.runInNewContext(fs.readFileSync(__dirname + '/../../main/assets/passkey/peelr-passkey-shim.js', 'utf8'), ctx);
  const reply = (m) => listeners.forEach((f) => f({ data: JSON.stringify(m) }));
  return { creds: ctx.navigator.credentials, sent, reply };
}

test('create posts JSON options and turns the reply into a credential', async () => {
  const { creds, sent, reply } = load();
  assert.strictEqual(creds.get({ password: true }), 'native get');
  const p = creds.create({ publicKey: { challenge: new Uint8Array([251, 255]).buffer, rp: { id: 'example.org' },
    user: { id: new Uint8Array([1, 2, 3]), name: 'ann' }, extensions: { prf: { eval: { first: new Uint8Array([0]) } } } } });
  assert.deepStrictEqual(sent[0], { id: '1', op: 'create', options: { challenge: '-_8', rp: { id: 'example.org' },
    user: { id: 'AQID', name: 'ann' }, extensions: { prf: { eval: { first: 'AA' } } } } });
  const json = { id: 'AQID', rawId: 'AQID', type: 'public-key', authenticatorAttachment: 'platform',
    response: { clientDataJSON: 'e30', attestationObject: 'oA', authenticatorData: 'AQ', publicKey: 'BA',
      publicKeyAlgorithm: -7, transports: ['internal'] },
    clientExtensionResults: { prf: { enabled: true, results: { first: 'Bw' } } } };
  reply({ id: '1', ok: true, credential: json });
  const c = await p;
  assert.deepStrictEqual([...new Uint8Array(c.rawId)], [1, 2, 3]);
  assert.strictEqual(new TextDecoder().decode(c.response.clientDataJSON), '{}');
  assert.deepStrictEqual([...new Uint8Array(c.response.getPublicKey())], [4]);
  assert.deepStrictEqual([...new Uint8Array(c.response.getAuthenticatorData())], [1]);
  assert.deepStrictEqual([...c.response.getTransports()], ['internal']);
  assert.strictEqual(c.response.getPublicKeyAlgorithm(), -7);
  assert.deepStrictEqual([...new Uint8Array(c.getClientExtensionResults().prf.results.first)], [7]);
  assert.strictEqual(c.getClientExtensionResults().prf.enabled, true);
  assert.strictEqual(JSON.stringify(c.toJSON()), JSON.stringify(json));
});

test('get: an error reply rejects with that DOMException; abort sends cancel', async () => {
  const { creds, sent, reply } = load();
  const p = creds.get({ publicKey: { challenge: new Uint8Array([1]), rpId: 'example.org' } });
  reply({ id: '1', ok: false, error: { name: 'NotAllowedError', message: 'no passkey' } });
  await assert.rejects(p, (e) => e instanceof DOMException && e.name === 'NotAllowedError' && e.message === 'no passkey');
  const ac = new AbortController();
  const q = creds.get({ publicKey: { challenge: new Uint8Array([1]) }, signal: ac.signal });
  ac.abort();
  await assert.rejects(q, (e) => e.name === 'AbortError');
  assert.deepStrictEqual(sent.map((m) => m.op), ['get', 'get', 'cancel']);
  reply({ id: '2', ok: true, credential: {} });
  await assert.rejects(creds.get({ publicKey: {}, signal: AbortSignal.abort() }), (e) => e.name === 'AbortError');
  assert.strictEqual(sent.length, 3);
});
