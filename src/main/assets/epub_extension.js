var lastParagraph = null;

function wrapper() {
    return document.getElementById('wrapper') || document.body;
}

function paragraphOf(node) {
    while (node && !(node.getAttribute && node.getAttribute('data-id'))) {
        node = node.parentNode;
    }
    return node;
}

function paragraphInfo(paragraph, text) {
    return JSON.stringify({hash: paragraph.getAttribute('data-id'), text: text || paragraph.textContent});
}

function SetFontSize(size) {
    document.body.style.fontSize = size;
}

function wrapperScrollWidth() {
    return wrapper().scrollWidth;
}

function gotoPage(page) {
    window.scrollTo(page * window.innerWidth, 0);
}

function elementInfo(hash) {
    var paragraph = document.querySelector('[data-id="' + hash + '"]');
    var offset = paragraph ? paragraph.getBoundingClientRect().left + window.pageXOffset : 0;
    return JSON.stringify({hash: hash, offset: Math.round(offset)});
}

function gotoBookmark(offset) {
    return Math.floor(offset / window.innerWidth);
}

// The first paragraph that shows on the current page.
function addBookmark() {
    var paragraphs = document.querySelectorAll('[data-id]');
    for (var i = 0; i < paragraphs.length; i++) {
        var rect = paragraphs[i].getBoundingClientRect();
        if (rect.right > 0 && rect.left < window.innerWidth) {
            return paragraphInfo(paragraphs[i]);
        }
    }
    return '';
}

// Keeps the paragraph last tapped; a tap on a link is left to the link. A question link within
// the page is sent as a navigation the reader sees.
document.addEventListener('click', function (event) {
    var node = event.target;
    while (node && node.tagName !== 'A') {
        node = node.parentNode;
    }
    lastParagraph = node ? null : paragraphOf(event.target);
    var href = node ? node.getAttribute('href') || '' : '';
    if (href.indexOf('#question') === 0) {
        event.preventDefault();
        window.location.href = 'question:/' + href;
    }
}, true);

// Hands the selected text, or else the paragraph last tapped, to the reader.
function onParagraphClick() {
    var selection = window.getSelection();
    var text = selection ? selection.toString() : '';
    var paragraph = text ? paragraphOf(selection.anchorNode) : lastParagraph;
    lastParagraph = null;
    if (paragraph) {
        window.location.href = 'selection://' + encodeURIComponent(paragraphInfo(paragraph, text));
    }
}
