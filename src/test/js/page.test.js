const test = require('node:test');
const assert = require('node:assert');
const fs = require('node:fs');
const path = require('node:path');
const { JSDOM } = require('jsdom');

const html = fs.readFileSync(path.join(__dirname, '../../main/assets/index.html'), 'utf8');

test('page: add, refuse empty, tick, reload on refused save', (ctx) => {
  let stored = '', accept = true;
  const calls = [];
  const bridge = {
    load: () => (calls.push(['load']), stored),
    save: j => (calls.push(['save', j]), accept && (stored = j), accept),
    haptic: k => calls.push(['haptic', k]),
  };
  const dom = new JSDOM(html, {
    runScripts: 'dangerously',
    url: 'https://appassets.androidplatform.net/assets/index.html',
    beforeParse: w => { w.SuiSuiAndroid = bridge; },
  });
  ctx.after(() => dom.window.close());
  const $ = id => dom.window.document.getElementById(id);
  const count = n => calls.filter(c => c[0] === n).length;
  const lastSave = () => JSON.parse(calls.filter(c => c[0] === 'save').at(-1)[1]);
  const add = title => { $('title').value = title; $('addBtn').click(); };

  add('   ');
  assert.equal(count('save'), 0);
  assert.ok(!$('toast').hidden && $('toast').textContent.length > 0);

  add('Buy milk');
  let s = lastSave();
  assert.equal(s.rev, 1);
  assert.equal(s.tasks.length, 1);
  const task = s.tasks[0];
  assert.equal(task.title, 'Buy milk');
  assert.equal(task.done, false);
  assert.match($('list').textContent, /Buy milk/);

  $('list').querySelector('input[type=checkbox]').click();
  s = lastSave();
  assert.equal(s.rev, 2);
  assert.equal(s.tasks[0].done, true);
  assert.ok(s.tasks[0].completedAt > 0);
  assert.deepEqual(s.log, [{ id: task.id, title: 'Buy milk', group: 'work', at: s.tasks[0].completedAt, min: 0 }]);
  assert.ok(calls.some(c => c[0] === 'haptic' && c[1] === 'done'));
  assert.match($('done').textContent, /Buy milk/);

  stored = JSON.stringify({ rev: 9, day: s.day, settings: { lang: 'en' },
    tasks: [{ id: 'x', title: 'From store', done: false }], log: [], archive: [] });
  accept = false;
  const loads = count('load');
  add('Lost');
  assert.equal(count('load'), loads + 1);
  assert.match($('list').textContent, /From store/);
  assert.doesNotMatch($('list').textContent, /Lost/);
});
