// The page's only way to the app is TelrezaNative.dispatch; each reply arrives through
// window.nativeResult with the id it was sent with.
var calls = 0, pending = {};

function call(action, body, done) {
  var id = 'p' + (++calls);
  pending[id] = done;
  TelrezaNative.dispatch(id, action, JSON.stringify(body || {}));
}

function show(target, value) {
  document.getElementById(target).textContent = typeof value === 'string' ? value : JSON.stringify(value, null, 2);
}

window.nativeResult = function (id, response) {
  var done = pending[id];
  delete pending[id];
  if (done) done(response);
};

window.syncStatus = function () { call('status', {}, function (r) { show('sync', r); }); };
window.securityChanged = function () { call('securityStatus', {}, function (r) { show('security', r); }); };
window.printerChanged = function (status, token) { show('printer', 'Job ' + token + ': ' + status); };

function showHash() { show('hash', location.hash ? 'Opened at ' + location.hash : ''); }
window.addEventListener('hashchange', showHash);

document.addEventListener('DOMContentLoaded', function () {
  showHash();
  document.getElementById('call').addEventListener('submit', function (event) {
    event.preventDefault();
    var body;
    try { body = JSON.parse(document.getElementById('body').value || '{}'); }
    catch (e) { show('reply', 'The body is not JSON: ' + e.message); return; }
    call(document.getElementById('action').value, body, function (r) { show('reply', r); });
  });
  // A picked file is put into the body as base64 with its MIME type, ready for "upload".
  document.getElementById('file').addEventListener('change', function (event) {
    var file = event.target.files[0];
    if (!file) return;
    var reader = new FileReader();
    reader.onload = function () {
      var body;
      try { body = JSON.parse(document.getElementById('body').value || '{}'); } catch (e) { body = {}; }
      body.mime = file.type;
      body.base64 = reader.result.substring(reader.result.indexOf(',') + 1);
      document.getElementById('action').value = 'upload';
      document.getElementById('body').value = JSON.stringify(body);
    };
    reader.readAsDataURL(file);
  });
  window.syncStatus();
  window.securityChanged();
});
