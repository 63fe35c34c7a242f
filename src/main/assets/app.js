'use strict';
// The page of Forma: every job goes through the native bridge window.FormaAndroid.
var bridge = window.FormaAndroid;
var EMPTY = '{"version":1,"routines":[],"history":[]}';
var TYPES = ['start', 'stop', 'complete', 'rest', 'pauseRest', 'resumeRest', 'extendRest', 'endRest'];
var pendingAccount = null;
function $(id) { return document.getElementById(id); }
function stored() { return bridge.readState() || EMPTY; }
function show(text) { $('modal-text').textContent = text; if (!$('modal').open) $('modal').showModal(); }

// The diary with its active workout and that workout's control block, each null when missing.
function parse(raw) {
  var state = JSON.parse(raw), active = state.active || null;
  return { state: state, active: active, control: active && active.control || null };
}

function load() {
  var raw = stored(), diary = parse(raw), control = diary.control || {};
  $('diary').value = raw;
  var set = diary.active && (diary.active.sets || []).filter(function (s) { return s.id === control.setId; })[0];
  $('current-set').textContent = set ? set.exerciseId + ' · ' + set.weight + ' kg × ' + set.reps : 'nessuna';
  $('animation-name').textContent = set ? set.exerciseId : '';
  $('phase').textContent = control.phase || '-';
  $('watch').textContent = bridge.watchStatus();
}

// Built as WorkoutProtocol.command builds it.
function command(type) {
  var diary = parse(stored()), active = diary.active, control = diary.control;
  return {
    protocol: 1, id: crypto.randomUUID(), type: type,
    sessionId: active ? active.id || '' : '',
    stateVersion: diary.state._nativeRevision || 0,
    setId: control ? control.setId || '' : '',
    restId: control && control.rest ? control.rest.id || '' : '',
    createdAt: Date.now()
  };
}

TYPES.forEach(function (type) {
  var button = document.createElement('button');
  button.textContent = type;
  button.addEventListener('click', function () {
    var reply = JSON.parse(bridge.workoutCommand(JSON.stringify(command(type))));
    $('ack').textContent = reply.ackMessage || 'Comando non inviato';
    load();
  });
  $('commands').appendChild(button);
  $('commands').appendChild(document.createTextNode(' '));
});

$('save').addEventListener('click', function () {
  $('diary-status').textContent = bridge.writeState($('diary').value) ? 'Salvato' : 'Non salvato';
  load();
});
$('current-set').addEventListener('click', function () { if ($('animation-name').textContent) $('exercise-animation').showModal(); });
$('animation-close').addEventListener('click', function () { $('exercise-animation').close(); });
$('modal-close').addEventListener('click', function () { $('modal').close(); });
$('refresh').addEventListener('click', function () { bridge.refreshWatch(); });
$('send').addEventListener('click', function () {
  pendingAccount = crypto.randomUUID();
  bridge.accountRequest(pendingAccount, $('route').value, $('body').value.trim());
});
$('backup').addEventListener('click', function () { bridge.saveBackup(stored()); });

window.addEventListener('forma-account-response', function (event) {
  if (event.detail.id === pendingAccount) show(JSON.stringify(event.detail.response, null, 2));
});
window.addEventListener('forma-backup-result', function (event) {
  var text = { saved: 'Backup salvato', cancelled: 'Backup annullato', error: 'Backup non riuscito' }[event.detail];
  $('backup-status').textContent = text;
  show(text);
});
window.addEventListener('forma-native-state', load);
load();
