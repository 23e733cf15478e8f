'use strict';
// 显示各输入框收到的文件名，以及原生侧发来的导入状态。
const line = document.getElementById('import-status');
const messages = {
  error: '导入失败',
  cancelled: '已取消导入',
  limit: '一次最多导入 128 个文件',
  empty: '没有可导入的播放包'
};
for (const input of document.querySelectorAll('input[type=file]')) {
  input.addEventListener('change', () => {
    const names = Array.from(input.files, file => file.name);
    if (names.length > 0) line.textContent = '已导入：' + names.join('、');
    input.value = '';
  });
}
window.addEventListener('podo-native-import-status', event => {
  line.textContent = messages[event.detail] || event.detail;
});
