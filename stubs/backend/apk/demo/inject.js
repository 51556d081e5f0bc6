(function(){
  // inject.js dari server (versi 1): satu tombol WhatsApp melayang di kanan bawah.
  var old = document.getElementById('__gvp_btns__');
  if (old) old.remove();
  var a = document.createElement('a');
  a.id = '__gvp_btns__';
  a.href = 'https://wa.me/6281200000000';
  a.textContent = 'Chat';
  a.style.cssText = 'position:fixed;right:16px;bottom:16px;z-index:2147483647;padding:10px 16px;'
    + 'background:#16a34a;color:#fff;border-radius:24px;font:14px sans-serif;text-decoration:none';
  document.body.appendChild(a);
})();
