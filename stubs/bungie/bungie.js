// Stand-in for the Bungie API at https://www.bungie.net/platform (bungie/Endpoint, DestinyService,
// UserService): its four calls answered from players.json in Bungie's envelope, display names
// matched without regard to case; emblem, background and activity image paths get a tiny picture.
const players = require('./players.json');
const PNG = Buffer.from('iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAIAAACQd1PeAAAADElEQVR4nGNwcEgAAAGkAOEb8OSJAAAAAElFTkSuQmCC', 'base64');

const envelope = (ErrorCode, ErrorStatus, Message, Response) =>
  ({ Response, ErrorCode, ThrottleSeconds: 0, ErrorStatus, Message, MessageData: {} });
const ok = (response) => envelope(1, 'Success', 'Ok', response);
const NOT_FOUND = envelope(1601, 'DestinyAccountNotFound', 'We were unable to find your Destiny account information.');
const byId = (id) => players.find(p => p.membershipId === id);
const lower = (s) => decodeURIComponent(s).toLowerCase();

module.exports = (req, res) => {
  let r;
  const m = (re) => (r = req.path.match(re));
  // Typed as bytes: the JVM hands image/* content back as an image producer, not the stream a device gives.
  if (m(/\.(png|jpg)$/i)) return res.type('application/octet-stream').send(PNG);
  if (m(/^\/platform\/destiny\/(\d+)\/Stats\/GetMembershipIdByDisplayName\/([^/]+)\/?$/i)) {
    const p = players.find(p => p.membershipType == r[1] && p.displayName.toLowerCase() === lower(r[2]));
    return res.json(p ? ok(p.membershipId) : NOT_FOUND);
  }
  if (m(/^\/platform\/user\/GetBungieAccount\/(\d+)\/(\d+)\/?$/i)) {
    const p = byId(r[1]);
    if (!p) return res.json(NOT_FOUND);
    const userInfo = { membershipType: p.membershipType, membershipId: p.membershipId, displayName: p.displayName };
    const characters = p.characters.map(({ stats, ...c }) => c);
    return res.json(ok({ destinyAccounts: [{ userInfo, characters }], bungieNetUser: { displayName: p.displayName } }));
  }
  if (m(/^\/platform\/user\/SearchUsers\/?$/i)) {
    const q = (req.query.q || '').toLowerCase();
    return res.json(ok(players.filter(p => p.displayName.toLowerCase().includes(q))
      .map(p => ({ membershipId: p.membershipId, displayName: p.displayName }))));
  }
  if (m(/^\/platform\/Stats\/(\d+)\/(\d+)\/(\d+)\/?$/i)) {
    const c = byId(r[2]) && byId(r[2]).characters.find(c => c.characterId === r[3]);
    return res.json(c ? ok(c.stats) : NOT_FOUND);
  }
  res.status(404).json(envelope(2, 'UnhandledException', 'No such call'));
};
