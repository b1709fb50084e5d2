// Stand-in for the Parse backend's cloud code: the functions the app calls (model/Fireteam,
// model/FireteamMemberRating), with the error texts of global/ParseApi.Error.
const MASTER = { useMasterKey: true };
const fail = (msg) => { throw new Parse.Error(Parse.Error.SCRIPT_FAILED, msg); };
const ptr = (cls, id) => Object.assign(new Parse.Object(cls), { id });
const same = (a, b) => a && b && a.id === b.id;
// Calls that change a fireteam run one at a time (Fireteam.create adds reserved guardians in
// parallel), so each counts seats from what the one before saved.
let queue = Promise.resolve();
const define = (name, fn) => Parse.Cloud.define(name, (req) => (queue = queue.catch(() => {}).then(() => fn(req))));
const given = (o) => Object.fromEntries(Object.entries(o).filter(([, v]) => v != null)); // unset params stay unset

function me(req) {
  if (!req.user) fail('User authentication failed');
  return req.user.fetch(MASTER);
}

async function get(cls, id, msg) {
  if (!id) fail('Missing or invalid parameters');
  try { return await new Parse.Query(cls).get(id, MASTER); } catch (e) { return fail(msg); }
}

async function fireteam(id, open) {
  if (!id) fail('Missing or invalid parameters');
  const f = await new Parse.Query('Fireteam').include('guardians').get(id, MASTER).catch(() => fail('Fireteam not found'));
  if (open && f.get('state') === 'disbanded') fail('Fireteam is disbanded');
  return f;
}

// Seats not taken by members or waitlist reservations; waitlistCount counts waitlisted guardians,
// which the app subtracts itself while the fireteam is inactive.
function recount(f) {
  const w = f.get('waitlist') || [];
  f.set('waitlistCount', w.length);
  f.set('seatsAvailable', f.get('maxSize') - f.get('guardians').length - w.reduce((n, e) => n + e.reserved, 0));
}
const free = (f) => f.get('seatsAvailable') - (f.get('waitlist') || []).length;

// Puts the guardian and one reserved guardian per companion into the fireteam (user: its owner).
async function seat(f, user, guardian, reserved) {
  if (f.get('guardians').length + 1 + reserved > f.get('maxSize')) fail('Fireteam is full');
  const friends = [];
  for (let i = 0; i < reserved; i++) friends.push(new Parse.Object('Guardian', { klass: 'Reserved', active: true, friendOf: guardian }));
  await Parse.Object.saveAll(friends, MASTER);
  f.set('guardians', [...f.get('guardians'), guardian, ...friends]);
  if (user) f.add('membersLog', { user, guardian, reserved });
}

// Saves the fireteam (and the users now in it) and returns it with what the app reads at once.
async function save(f, ...users) {
  recount(f);
  await f.save(null, MASTER);
  await Parse.Object.saveAll(users.filter(u => u).map(u => u.set('activeFireteam', f)), MASTER);
  return new Parse.Query('Fireteam').include(['activity.activityMeta', 'activity.parent', 'leader',
    'guardians.parent', 'guardians.friendOf.parent', 'waitlist.user', 'waitlist.guardian.parent',
    'membersLog.user', 'membersLog.guardian']).get(f.id, MASTER);
}

// "Any Level" is the app's name for no difficulty (Fireteam.getDifficulty), which it sends back on joins.
function match(q, p) {
  if (p.difficulty === 'Any Level') q.doesNotExist('difficulty');
  else if (p.difficulty) q.equalTo('difficulty', p.difficulty);
  if (p.checkpoint) q.equalTo('checkpoint', p.checkpoint);
  return q;
}

async function ownGuardian(user, id) {
  const g = id && await new Parse.Query('Guardian').equalTo('parent', user).get(id, MASTER).catch(() => null);
  return g || fail('Guardian not found');
}

// Joins an active fireteam with room, else waits on a forming (matchmade) one.
define('fireteam_join', async (req) => {
  const p = req.params, user = await me(req), companions = p.companions || 0;
  const activity = await get('Activity', p.activityId, 'Missing or invalid parameters');
  const guardian = await ownGuardian(user, p.guardianId);
  const base = () => match(new Parse.Query('Fireteam').equalTo('activity', activity)
    .equalTo('console', user.get('console')).ascending('createdAt'), p);
  const open = await base().equalTo('state', 'active').greaterThanOrEqualTo('seatsAvailable', 1 + companions).first(MASTER);
  if (open) {
    await seat(open, user, guardian, companions);
    return save(open, user);
  }
  let f = (await base().containedIn('state', ['inactive', 'pending']).find(MASTER)).find(x => free(x) >= 1 + companions);
  if (!f) {
    f = new Parse.Object('Fireteam', given({ activity, console: user.get('console'), state: 'inactive', matchmade: true,
      maxSize: activity.get('size'), guardians: [], waitlist: [], membersLog: [],
      difficulty: p.difficulty === 'Any Level' ? null : p.difficulty, checkpoint: p.checkpoint }));
  }
  f.add('waitlist', { user, guardian, reserved: companions });
  if (f.get('waitlist').length > 1) f.set('state', 'pending');
  return save(f);
});

define('fireteam_confirm_join', async (req) => {
  const user = await me(req), f = await fireteam(req.params.fireteamId, true);
  const w = f.get('waitlist') || [], entry = w.find(e => same(e.user, user));
  if (!entry) fail('Guardian is not in waitlist');
  await seat(f, user, entry.guardian, entry.reserved);
  f.set('waitlist', w.filter(e => e !== entry));
  if (!f.get('leader')) f.set('leader', user);
  if (!f.get('waitlist').length) f.set('state', 'active');
  return save(f, user);
});

define('fireteam_deny_join', async (req) => {
  const user = await me(req), f = await fireteam(req.params.fireteamId);
  const w = (f.get('waitlist') || []).filter(e => !same(e.user, user));
  if (w.length === (f.get('waitlist') || []).length) fail('Guardian is not in waitlist');
  f.set('waitlist', w);
  const members = f.get('guardians').length;
  if (!members && !w.length) f.set('state', 'disbanded');
  else if (!members && w.length === 1) f.set('state', 'inactive');
  else if (members && !w.length) f.set('state', 'active');
  return save(f);
});

define('fireteam_create', async (req) => {
  const p = req.params, user = await me(req);
  const activity = await get('Activity', p.activityId, 'Missing or invalid parameters');
  const guardian = await new Parse.Query('Guardian').equalTo('parent', user).equalTo('active', true)
    .descending('powerLevel').first(MASTER) || fail('Guardian not found');
  const f = new Parse.Object('Fireteam', given({ activity, console: user.get('console'), state: 'active', matchmade: false,
    leader: user, maxSize: activity.get('size'), guardians: [], waitlist: [], membersLog: [],
    difficulty: p.difficulty, checkpoint: p.checkpoint, minLevel: p.minimumLevel, description: p.description }));
  await seat(f, user, guardian, 0);
  return save(f, user);
});

define('fireteam_add_guardian', async (req) => {
  await me(req);
  const f = await fireteam(req.params.fireteamId, true);
  const g = await get('Guardian', req.params.guardianId, 'Guardian not found');
  if (free(f) < 1) fail('Fireteam is full');
  const parent = g.get('parent') && await g.get('parent').fetch(MASTER);
  await seat(f, parent, g, 0);
  return save(f, parent);
});

// Removing a member drops its reserved guardians and clears its user's activeFireteam; the leader
// leaving disbands a fireteam that is not matchmade and hands a matchmade one on.
define('fireteam_remove_guardian', async (req) => {
  await me(req);
  const f = await fireteam(req.params.fireteamId);
  const g = f.get('guardians').find(x => x.id === req.params.guardianId) || fail('Guardian not found');
  const rest = f.get('guardians').filter(x => x !== g && !same(x.get('friendOf'), g));
  f.set('guardians', rest);
  const parent = g.get('parent');
  const leaving = same(parent, f.get('leader'));
  const members = rest.filter(x => x.get('parent'));
  const cleared = parent ? [parent] : [];
  if (leaving && f.get('matchmade') && members.length) f.set('leader', members[0].get('parent'));
  else if (leaving || (parent && !members.length)) {
    f.set('state', 'disbanded');
    cleared.push(...members.map(x => x.get('parent')));
  }
  const users = await Parse.Object.fetchAll(cleared, MASTER);
  for (const u of users) if (same(u.get('activeFireteam'), f)) u.unset('activeFireteam');
  await Parse.Object.saveAll(users, MASTER);
  return save(f);
});

define('fireteam_add_reserved_guardian', async (req) => {
  await me(req);
  const f = await fireteam(req.params.fireteamId, true);
  if (free(f) < 1) fail('Fireteam is full');
  const g = new Parse.Object('Guardian', { klass: req.params.klass, active: true });
  if (parseInt(req.params.level)) g.set('powerLevel', parseInt(req.params.level));
  await g.save(null, MASTER);
  f.add('guardians', g);
  return save(f);
});

Parse.Cloud.define('rating_save_all', async (req) => {
  await me(req);
  const f = await fireteam(req.params.fireteamId);
  const ratings = Object.entries(req.params.ratings || {}).map(([id, rating]) => new Parse.Object('FireteamMemberRating',
    { activity: f.get('activity'), member: ptr('_User', id), rating, fireteam: f }));
  await Parse.Object.saveAll(ratings, MASTER);
  return ratings.length;
});
