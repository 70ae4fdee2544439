// Runs src/main/assets/download-hook.js in Node with a stand-in page: node --test src/test/js
const test = require('node:test');
const assert = require('node:assert');
const fs = require('node:fs');
const vm = require('node:vm');

test('download-hook.js posts the files that the page makes to CutsaDownload', async () => {
    const posted = [], fetched = [];
    const page = {
        URL, location: {href: 'https://dompetku.example/pay', origin: 'https://dompetku.example'},
        CutsaDownload: {postMessage: message => posted.push(JSON.parse(message))},
        document: {addEventListener: (type, listener) => { page.onclick = listener; }},
        fetch: url => {
            fetched.push(url);
            return Promise.resolve(new Response(new Blob(['QRIS'], {type: 'image/png'})));
        },
        FileReader: class {
            readAsDataURL(blob) {
                blob.arrayBuffer().then(bytes => {
                    this.result = 'data:' + blob.type + ';base64,' + Buffer.from(bytes).toString('base64');
                    this.onload();
                });
            }
        }
    };
    page.window = page;
    vm.createContext(page);
    const script = fs.readFileSync(__dirname + '/../../main/assets/download-hook.js', 'utf8');
    vm.runInContext(script, page);
    const save = page.cutsaSaveDownload, onclick = page.onclick;
    vm.runInContext(script, page);
    assert.strictEqual(page.cutsaSaveDownload, save);
    assert.strictEqual(page.onclick, onclick);

    save('https://cdn.example/akun.hc', 'akun.hc');
    save('/files/akun.hc', 'akun.hc');
    let prevented = 0;
    const click = href => onclick({
        target: {closest: () => ({href, getAttribute: () => ''})}, preventDefault: () => prevented++
    });
    click('https://dompetku.example/qris.png');
    click('blob:https://dompetku.example/1f2e');
    await new Promise(resolve => setTimeout(resolve, 50));
    assert.deepStrictEqual(fetched, ['https://dompetku.example/files/akun.hc', 'blob:https://dompetku.example/1f2e']);
    assert.strictEqual(prevented, 1);
    assert.deepStrictEqual(posted, [{data: 'data:image/png;base64,UVJJUw==', name: 'akun.hc'},
        {data: 'data:image/png;base64,UVJJUw==', name: ''}]);
});
