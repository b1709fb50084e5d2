// Stand-in data for the Parse backend: at every start, creates the seed.json objects that are not
// there yet (activities, their meta, news; fixed ids) and sets the config requiredVersionCode.
const data = require('./seed.json');
const POINTERS = { activityMeta: 'ActivityMeta', parent: 'Activity' };
const ptr = (cls, id) => Object.assign(new Parse.Object(cls), { id });

module.exports = async () => {
  const opts = { useMasterKey: true };
  Parse.allowCustomObjectId = true;
  for (const cls of ['ActivityMeta', 'Activity', 'News']) {
    const have = (await new Parse.Query(cls).find(opts)).map(o => o.id);
    const add = data[cls].filter(f => !have.includes(f.objectId)).map(({ objectId, ...f }) => {
      for (const k in POINTERS) if (f[k]) f[k] = ptr(POINTERS[k], f[k]);
      return Object.assign(new Parse.Object(cls, f), { id: objectId });
    });
    await Parse.Object.saveAll(add, opts);
  }
  Parse.allowCustomObjectId = false;
  await Parse.Config.save(data.config);
};
