// Peelr in-app passkeys, injected at document start (InAppPasskeys.install). A publicKey request
// to navigator.credentials.create/get goes to the app over the __peelrPasskey channel as
// {id, op, options} with the options in their JSON form (binary as base64url, as PasskeyJson
// reads them); the request's abort signal sends {op: "cancel"}. The reply
// {id, ok, credential | error: {name, message}} becomes a credential or an error.
(() => {
  const ch = globalThis.__peelrPasskey, cc = globalThis.navigator && navigator.credentials;
  if (!ch || !cc) return;
  const b64 = (v) => {
    const u = v instanceof ArrayBuffer ? new Uint8Array(v) : new Uint8Array(v.buffer, v.byteOffset, v.byteLength);
    let s = '';
    for (const c of u) s += String.fromCharCode(c);
    return btoa(s).replace(/\+/g, '-').replace(/\//g, '_').replace(/=+$/, '');
  };
  const bin = (s) => Uint8Array.from(atob(s.replace(/-/g, '+').replace(/_/g, '/')), (c) => c.charCodeAt(0)).buffer;
  const json = (v) => v instanceof ArrayBuffer || ArrayBuffer.isView(v) ? b64(v)
    : Array.isArray(v) ? v.map(json)
    : v && typeof v === 'object' ? Object.fromEntries(Object.entries(v).map(([k, x]) => [k, json(x)])) : v;
  const credential = (c) => {
    const r = c.response, response = {}, ext = JSON.parse(JSON.stringify(c.clientExtensionResults || {}));
    for (const k of ['clientDataJSON', 'attestationObject', 'authenticatorData', 'signature', 'userHandle'])
      if (r[k] != null) response[k] = bin(r[k]);
    if (r.attestationObject) Object.assign(response, {
      getTransports: () => (r.transports || []).slice(),
      getPublicKey: () => bin(r.publicKey),
      getPublicKeyAlgorithm: () => r.publicKeyAlgorithm,
      getAuthenticatorData: () => bin(r.authenticatorData),
    });
    const res = ext.prf && ext.prf.results;
    if (res) for (const k in res) res[k] = bin(res[k]);
    const out = { id: c.id, rawId: bin(c.rawId), type: c.type, authenticatorAttachment: c.authenticatorAttachment,
      response, getClientExtensionResults: () => ext, toJSON: () => c };
    return globalThis.PublicKeyCredential ? Object.setPrototypeOf(out, PublicKeyCredential.prototype) : out;
  };
  const error = (e) => e.name === 'TypeError' ? new TypeError(e.message) : new DOMException(e.message, e.name);
  const waiting = new Map();
  let n = 0;
  ch.addEventListener('message', (e) => {
    const m = JSON.parse(e.data), w = waiting.get(m.id);
    if (!w) return;
    waiting.delete(m.id);
    if (m.ok) w.resolve(credential(m.credential)); else w.reject(error(m.error));
  });
  const ask = (op, orig) => function (o) {
    if (!o || !o.publicKey) return orig.call(cc, o);
    const s = o.signal, aborted = () => s.reason || new DOMException('The operation was aborted.', 'AbortError');
    if (s && s.aborted) return Promise.reject(aborted());
    const id = String(++n);
    return new Promise((resolve, reject) => {
      waiting.set(id, { resolve, reject });
      if (s) s.addEventListener('abort', () => {
        if (!waiting.delete(id)) return;
        ch.postMessage(JSON.stringify({ op: 'cancel' }));
        reject(aborted());
      });
      ch.postMessage(JSON.stringify({ id, op, options: json(o.publicKey) }));
    });
  };
  cc.create = ask('create', cc.create);
  cc.get = ask('get', cc.get);
})();
