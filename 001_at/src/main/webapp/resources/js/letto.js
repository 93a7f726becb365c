/* Page functions that the beans call through PrimeFaces.current().executeScript(...) */
function openDialog(name) { if (PF(name)) PF(name).show(); }
function questListEventEnd() { }
function field(id) { return document.getElementById(id) || document.querySelector('[id$="' + id + '"]'); }
function setEditorValue(id, value) { var f = field(id); if (f) f.value = value; }
function setAceEditorValue(id, value) { setEditorValue(id, value); }
function enableEditor(enabled) { }
function openHelpInBrowser(topic) { window.open('help.jsf?topic=' + encodeURIComponent(topic), '_blank'); }
function insertWord(id, word, select) {
    var f = field(id);
    if (!f) return;
    var pos = f.selectionStart || f.value.length;
    f.value = f.value.substring(0, pos) + word + f.value.substring(f.selectionEnd || pos);
    if (select) f.setSelectionRange(pos, pos + word.length);
}
function replaceWord(id, word, select) {
    var f = field(id);
    if (!f) return;
    var start = f.selectionStart || 0, end = f.selectionEnd || 0;
    f.value = f.value.substring(0, start) + word + f.value.substring(end);
    if (select) f.setSelectionRange(start, start + word.length);
}
function insIMG_Tag(name, id) { insertWord(id, '<img src="' + name + '"/>', false); }
function delImageTag() { }
function scroll() { window.scrollTo(0, document.body.scrollHeight); }
function fullscreen() { if (document.documentElement.requestFullscreen) document.documentElement.requestFullscreen(); }
function stopStream() { }
var MathJax = window.MathJax || { Hub: { Queue: function () { } } };
