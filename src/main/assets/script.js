// The editor page's script (TemplateHelper's header loads it after jQuery). ScriptActivity calls
// these functions through the web view; the page tells the app of changes and taps through
// JSInterface.send(msg, json).

var styles = ['SceneHeading', 'Action', 'Character', 'Parenthetical', 'Dialogue', 'Transition', 'Shot'];
// the style of the paragraph that Enter makes; the others keep theirs
var nextStyles = { SceneHeading: 'Action', Character: 'Dialogue', Parenthetical: 'Dialogue', Dialogue: 'Action', Transition: 'SceneHeading' };
var notePattern = /<note\b[^>]*>([\s\S]*?)<\/note>/;
var inlineEditing = false;
var lastPara = null;

function send(msg, data) {
    if (window.JSInterface) {
        JSInterface.send(msg, JSON.stringify(data || {}));
    }
}

function paragraphs() {
    return $('.script p').not('#start, #end');
}

// the paragraph at the cursor, or else the one last tapped
function currentParagraph() {
    var sel = window.getSelection();
    if (sel.rangeCount > 0) {
        var p = $(sel.anchorNode).closest('p');
        if (p.length && paragraphs().index(p) >= 0) {
            lastPara = p[0];
        }
    }
    return lastPara;
}

// an empty paragraph keeps a <br> so that it has a line to put the cursor on
function fill(p) {
    if ($(p).text() === '' && $(p).find('img').length === 0) {
        $(p).html('<br>');
    }
}

function placeCursor(node, offset) {
    var range = document.createRange();
    range.setStart(node, offset);
    range.collapse(true);
    var sel = window.getSelection();
    sel.removeAllRanges();
    sel.addRange(range);
}

// as DocumentUtil.urlEncode and urlDecode do
function urlEncode(s) {
    return encodeURIComponent(s).replace(/[!'()~]/g, function (c) {
        return '%' + c.charCodeAt(0).toString(16).toUpperCase();
    });
}

function urlDecode(s) {
    try {
        return decodeURIComponent(s.replace(/\+/g, ' '));
    } catch (e) {
        return s;
    }
}

function escapeXml(s) {
    return s.replace(/&/g, '&amp;').replace(/</g, '&lt;').replace(/>/g, '&gt;').replace(/"/g, '&quot;');
}

function unescapeXml(s) {
    return s.replace(/&lt;/g, '<').replace(/&gt;/g, '>').replace(/&quot;/g, '"').replace(/&amp;/g, '&');
}

function initPlatform(platform) {
    $('html').attr('data-platform', platform);
}

function setPageColor(color) {
    $('html').css('background-color', color);
}

function setScriptFont(font, bold) {
    $('#scriptfont').remove();
    $('<style id="scriptfont"></style>').text(
        "@font-face { font-family: 'ScriptFont'; src: url('fonts/" + font + ".ttf'); }\n" +
        ".script { font-family: 'ScriptFont', monospace; }\n" +
        (bold ? '.script p.SceneHeading { font-weight: bold; }\n' : '')).appendTo('head');
}

function setInlineEditing(on) {
    inlineEditing = on;
    $('.script').attr('contenteditable', on ? 'true' : 'false');
}

// 13 (Enter): a new paragraph after the current one, holding the text after the cursor;
// 9 (Tab): the current paragraph takes the next element style
function processKeyCode(code) {
    var p = currentParagraph();
    if (!p) {
        return;
    }
    var style = '';
    $.each(styles, function (i, s) {
        if ($(p).hasClass(s)) {
            style = s;
        }
    });
    if (code == 13) {
        var newPara = $('<p></p>').addClass(nextStyles[style] || p.className);
        var sel = window.getSelection();
        if (sel.rangeCount > 0 && p.contains(sel.anchorNode)) {
            var range = sel.getRangeAt(0);
            range.deleteContents();
            range.setEnd(p, p.childNodes.length);
            newPara.append(range.extractContents());
        }
        $(p).after(newPara);
        fill(p);
        fill(newPara[0]);
        lastPara = newPara[0];
        placeCursor(newPara[0], 0);
    } else if (code == 9) {
        var next = styles[(styles.indexOf(style) + 1) % styles.length];
        $(p).removeClass(styles.join(' ')).addClass(next).removeAttr('data-customstyle');
    } else {
        return;
    }
    send('change');
}

// the page as it is saved to <name>.html
function getHtml() {
    var head = $('head').clone();
    head.find('#scriptfont').remove();
    var body = $('body').clone();
    body.css('opacity', '0.0');
    body.find('[contenteditable]').removeAttr('contenteditable');
    body.find('p').each(function () {
        if ($(this).html() === '<br>') {
            $(this).empty();
        }
    });
    return '<html>\n' + head[0].outerHTML + '\n' + body[0].outerHTML + '\n</html>\n';
}

function insertText(text) {
    var p = currentParagraph();
    if (!p) {
        return;
    }
    if ($(p).text() === '') {
        $(p).children('br').remove();
    }
    var node = document.createTextNode(text);
    var sel = window.getSelection();
    if (sel.rangeCount > 0 && p.contains(sel.anchorNode)) {
        var range = sel.getRangeAt(0);
        range.deleteContents();
        range.insertNode(node);
    } else {
        p.appendChild(node);
    }
    placeCursor(node, text.length);
}

// a paragraph's note is a note element in its data-markdata
function getNote() {
    var p = currentParagraph();
    var m = p ? notePattern.exec(urlDecode($(p).attr('data-markdata') || '')) : null;
    return m ? unescapeXml(m[1]) : '';
}

function setNote(text) {
    var p = currentParagraph();
    if (!p) {
        return;
    }
    var marks = urlDecode($(p).attr('data-markdata') || '').replace(notePattern, '');
    if (text) {
        marks += '<note>' + escapeXml(text) + '</note>';
    }
    if (marks) {
        $(p).attr('data-markdata', urlEncode(marks));
    } else {
        $(p).removeAttr('data-markdata');
    }
}

function replaceParagraph(index, text) {
    var p = paragraphs().eq(index);
    p.text(text);
    fill(p[0]);
}

$(document).on('input', '.script', function () {
    send('change');
});

// taps: the current paragraph, and element editing when editing isn't in place
$(document).on('click', '.script p', function () {
    var index = paragraphs().index(this);
    if (index < 0) {
        return;
    }
    lastPara = this;
    if (!inlineEditing) {
        send('tap', { index: index, text: $(this).text() });
    }
});
