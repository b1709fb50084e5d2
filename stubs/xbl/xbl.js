// Stand-in for the Xbox Live web pages that service/XBLConnection and ui/XboxLiveLoginActivity use:
// account.xbox.com/Messages, account.xbox.com/en-US/Messages/Send and login.live.com/logout.srf.
// Sign-in is not rebuilt: a GET on account.xbox.com without a known session cookie is the sign-in
// page and sets a new session cookie XBLSession. With that cookie, /Messages holds the
// __RequestVerificationToken input, and a send carrying the token answers 200 and is recorded as a
// JSON line {recipients, message} in xbl.jsonl (working directory: stubs/.run). Logout ends the session.
const fs = require('fs');
const crypto = require('crypto');
const sessions = new Map(); // session id -> verification token
const page = (body) => `<!DOCTYPE html><html><body>${body}</body></html>`;

module.exports = (req, res) => {
  const cookie = (req.headers.cookie || '').match(/(?:^|;\s*)XBLSession=([^;]+)/);
  const token = cookie && sessions.get(cookie[1]);
  const body = req.body || {};
  if (req.hostname === 'login.live.com') {
    if (req.path !== '/logout.srf') return res.sendStatus(404);
    if (cookie) sessions.delete(cookie[1]);
    return res.send(page('Signed out'));
  }
  if (req.method === 'POST' && req.path === '/en-US/Messages/Send') {
    if (!token || body.__RequestVerificationToken !== token) return res.sendStatus(403);
    fs.appendFileSync('xbl.jsonl', JSON.stringify({ recipients: body.recipients, message: body.message }) + '\n');
    return res.json({ success: true });
  }
  if (req.method !== 'GET') return res.sendStatus(404);
  if (!token) {
    const id = crypto.randomBytes(16).toString('hex');
    sessions.set(id, crypto.randomBytes(16).toString('hex'));
    res.set('Set-Cookie', `XBLSession=${id}; Path=/; Secure; HttpOnly`);
    return res.send(page('Signed in to Xbox Live'));
  }
  if (req.path !== '/Messages') return res.send(page('Xbox Live'));
  res.send(page(`<form method="post" action="/en-US/Messages/Send">
<input name="__RequestVerificationToken" type="hidden" value="${token}">
<input name="recipients"><textarea name="message"></textarea></form>`));
};
