// Installed by IxdaRiaDownloads in pages of https://dompetku.example, at document start and again
// after each load. It hands the files that the page makes to the app through CutsaDownload.
(function () {
    // The script can run twice in one page; the second run leaves the page as it is.
    if (window.cutsaSaveDownload) return;

    /**
     * Fetches a blob:, data: or same-origin URL and posts its bytes as a base64 data URL, with the
     * file name, to the app.
     */
    window.cutsaSaveDownload = function (url, name) {
        var target = new URL(url, location.href);
        if (target.protocol !== 'blob:' && target.protocol !== 'data:'
            && target.origin !== location.origin) return;
        fetch(target.href).then(function (response) {
            if (!response.ok) throw new Error('HTTP ' + response.status);
            return response.blob();
        }).then(function (blob) {
            var reader = new FileReader();
            reader.onload = function () {
                CutsaDownload.postMessage(JSON.stringify({data: reader.result, name: name || ''}));
            };
            reader.readAsDataURL(blob);
        });
    };

    // A download link to a blob: or data: URL is saved by the app instead of leaving the page.
    document.addEventListener('click', function (event) {
        var link = event.target.closest ? event.target.closest('a[download]') : null;
        if (!link || !/^(blob|data):/.test(link.href)) return;
        event.preventDefault();
        window.cutsaSaveDownload(link.href, link.getAttribute('download'));
    }, true);
})();
