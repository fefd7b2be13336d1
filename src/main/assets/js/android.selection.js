/*
 * Text selection on a page of the Android reader. The app calls android.selection.startTouch with
 * each touch-down point, longTouch to select the word under the last one, setStartPos and
 * setEndPos when a selection handle is dropped, and clearSelection to end the selection. Points
 * are viewport coordinates in CSS px. Each change goes to the app through
 * TextSelection.selectionChanged: the serialized range, the text, the text just before and after
 * it, the handle and menu bounds (JSON {left, top, right, bottom} in page coordinates) and the
 * start and end offsets that window.drawhighlight takes. A long touch off the text ends the
 * selection through TextSelection.endSelectionMode. On load the page's width goes to
 * TextSelection.setContentWidth, which sizes the layer of the handles.
 */
var android = android || {};

android.selection = (function () {
	'use strict';

	// Size of the selection handle images (dp, so CSS px at zoom 1). The start handle hangs above
	// and left of the selection, so the point it marks is its bottom right corner.
	var HANDLE_SIZE = 24;
	// How far inside a line a handle's point is taken, so it falls on the line's text
	var EDGE = 4;
	// Characters of text sent with a selection from before and after it
	var CONTEXT_LENGTH = 50;

	var touchX = 0;
	var touchY = 0;
	var range = null;

	function error(e) {
		TextSelection.jsError(String(e && e.message ? e.message : e));
	}

	function bounds(rect) {
		return JSON.stringify({
			left: Math.round(rect.left + window.pageXOffset),
			top: Math.round(rect.top + window.pageYOffset),
			right: Math.round(rect.right + window.pageXOffset),
			bottom: Math.round(rect.bottom + window.pageYOffset)
		});
	}

	// Shows the selection and sends it to the app
	function changed() {
		var selection = window.getSelection();
		selection.removeAllRanges();
		selection.addRange(range);

		var rects = range.getClientRects();
		var whole = range.getBoundingClientRect();
		var first = rects.length > 0 ? rects[0] : whole;
		var last = rects.length > 0 ? rects[rects.length - 1] : whole;
		var handleBounds = bounds({ left: first.left, top: first.top, right: last.right, bottom: last.bottom });

		var start = HighlightSelection.offsetOf(range.startContainer, range.startOffset);
		var end = HighlightSelection.offsetOf(range.endContainer, range.endOffset);
		var text = HighlightSelection.bodyText();

		rangy.init();
		var rangyRange = rangy.createRange();
		rangyRange.setStart(range.startContainer, range.startOffset);
		rangyRange.setEnd(range.endContainer, range.endOffset);

		TextSelection.selectionChanged(rangy.serializeRange(rangyRange, true, document.body), range.toString(),
				text.substring(Math.max(0, start - CONTEXT_LENGTH), start), text.substring(end, end + CONTEXT_LENGTH),
				handleBounds, bounds(whole), start, end);
	}

	function startTouch(x, y) {
		touchX = x;
		touchY = y;
	}

	// Selects the word under the last touch
	function longTouch() {
		try {
			var caret = document.caretRangeFromPoint(touchX, touchY);
			if (!caret || caret.startContainer.nodeType !== Node.TEXT_NODE) {
				TextSelection.endSelectionMode();
				return;
			}

			var node = caret.startContainer;
			var start = caret.startOffset;
			var end = start;
			while (start > 0 && /\S/.test(node.data.charAt(start - 1))) {
				start--;
			}
			while (end < node.data.length && /\S/.test(node.data.charAt(end))) {
				end++;
			}
			if (start === end) {
				TextSelection.endSelectionMode();
				return;
			}

			range = document.createRange();
			range.setStart(node, start);
			range.setEnd(node, end);
			changed();
		} catch (e) {
			error(e);
		}
	}

	// A drop that would put the start after the end, or the end before the start, keeps the
	// selection as it was; either way the app is sent the selection, which puts the handles back
	// on it.
	function setStartPos(x, y) {
		try {
			if (!range) {
				return;
			}
			var caret = document.caretRangeFromPoint(x + HANDLE_SIZE, y + HANDLE_SIZE + EDGE);
			if (caret && range.comparePoint(caret.startContainer, caret.startOffset) < 1
					&& !(caret.startContainer === range.endContainer && caret.startOffset === range.endOffset)) {
				range.setStart(caret.startContainer, caret.startOffset);
			}
			changed();
		} catch (e) {
			error(e);
		}
	}

	function setEndPos(x, y) {
		try {
			if (!range) {
				return;
			}
			var caret = document.caretRangeFromPoint(x, y - EDGE);
			if (caret && range.comparePoint(caret.startContainer, caret.startOffset) > -1
					&& !(caret.startContainer === range.startContainer && caret.startOffset === range.startOffset)) {
				range.setEnd(caret.startContainer, caret.startOffset);
			}
			changed();
		} catch (e) {
			error(e);
		}
	}

	function clearSelection() {
		range = null;
		window.getSelection().removeAllRanges();
	}

	window.addEventListener('load', function () {
		TextSelection.setContentWidth(document.documentElement.scrollWidth);
	}, false);

	return {
		startTouch: startTouch,
		longTouch: longTouch,
		setStartPos: setStartPos,
		setEndPos: setEndPos,
		clearSelection: clearSelection
	};
})();
