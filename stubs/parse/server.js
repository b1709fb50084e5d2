// Stand-in for the app's outside servers on this machine: one HTTPS server on 127.0.0.1:443 that
// routes by Host: api.parse.com (and localhost) -> Parse backend (parse-server at /1),
// www.bungie.net -> Bungie API stand-in, account.xbox.com and login.live.com -> Xbox Live stand-in.
// Run from stubs/.run (certificate, files and the mail record live there); see stubs/start.
const fs = require('fs');
const https = require('https');
const express = require('express');
const { ParseServer } = require('parse-server');
const FSFilesAdapter = require('@parse/fs-files-adapter');
const bungie = require('../bungie/bungie');
const xbl = require('../xbl/xbl');
const seed = require('./seed');

const api = new ParseServer({
  appId: 'YOUR_PARSE_DEV_APP_ID', // global/ParseApp.Development
  clientKey: 'YOUR_PARSE_DEV_CLIENT_KEY',
  masterKey: 'stub-master-key',
  maintenanceKey: 'stub-maintenance-key',
  databaseURI: 'postgres://parse:parse@127.0.0.1:5432/parse',
  cloud: __dirname + '/cloud/main.js',
  serverURL: 'https://api.parse.com/1',
  publicServerURL: 'https://api.parse.com/1',
  appName: 'Parse stand-in',
  filesAdapter: new FSFilesAdapter(),
  enforcePrivateUsers: false,
  allowClientClassCreation: true,
  allowCustomObjectId: true, // the seed keeps fixed ids; clients still get generated ones
  // Records each mail (password reset) as a JSON line for the tests to read.
  emailAdapter: { sendMail: async (mail) => fs.appendFileSync('mail.jsonl', JSON.stringify(mail) + '\n') },
});

(async () => {
  await api.start();
  const app = express(), form = express.urlencoded({ extended: false });
  app.use((req, res, next) => {
    if (req.hostname === 'www.bungie.net') return bungie(req, res);
    if (req.hostname === 'account.xbox.com' || req.hostname === 'login.live.com') return form(req, res, () => xbl(req, res));
    next();
  });
  app.use('/1', api.app); // api.app also routes the server's own Parse calls (seed, cloud code) directly
  await seed();
  https.createServer({ key: fs.readFileSync('key.pem'), cert: fs.readFileSync('cert.pem') }, app)
    .listen(443, '127.0.0.1', () => console.log('stand-ins listening on https://127.0.0.1:443'));
})();
