/*
 * Highlights on a page. The app draws each stored highlight with window.drawhighlight and the
 * chosen search hit with window.highlightsearchresult. A highlight is a link whose href holds
 * highlight-<id>, so a tap on it reaches the app, which offers its menu for that highlight.
 * Positions are character offsets in the text of the page's body; HighlightSelection counts them,
 * and the selection script (android.selection.js) uses it for the same count.
 */
var HighlightSelection = (function () {
	'use strict';

	// The body's text nodes in document order
	function textNodes() {
		var nodes = [];
		var walker = document.createTreeWalker(document.body, NodeFilter.SHOW_TEXT, null, false);
		while (walker.nextNode()) {
			nodes.push(walker.currentNode);
		}
		return nodes;
	}

	function bodyText() {
		var range = document.createRange();
		range.selectNodeContents(document.body);
		return range.toString();
	}

	// The offset in the body's text of a position (a node and an offset in it)
	function offsetOf(node, offset) {
		var range = document.createRange();
		range.selectNodeContents(document.body);
		range.setEnd(node, offset);
		return range.toString().length;
	}

	// A range over the body's text from offset start to offset end, or null past the text's end
	function rangeOf(start, end) {
		var nodes = textNodes();
		var range = document.createRange();
		var count = 0;
		var started = false;

		for (var i = 0; i < nodes.length; i++) {
			var length = nodes[i].length;
			if (!started && start <= count + length) {
				range.setStart(nodes[i], start - count);
				started = true;
			}
			if (started && end <= count + length) {
				range.setEnd(nodes[i], end - count);
				return range;
			}
			count += length;
		}
		return null;
	}

	// Colours come as hex codes with or without the #
	function cssColor(color) {
		return /^[0-9a-f]{3}([0-9a-f]{3})?$/i.test(color) ? '#' + color : color;
	}

	// Wraps the range's text in elements made by rangy's class applier
	function wrap(range, className, options) {
		rangy.init();
		var rangyRange = rangy.createRange();
		rangyRange.setStart(range.startContainer, range.startOffset);
		rangyRange.setEnd(range.endContainer, range.endOffset);
		rangy.createClassApplier(className, options).applyToRange(rangyRange);
	}

	function drawHighlight(id, color, start, end, hasNotes) {
		var range = rangeOf(start, end);
		if (range) {
			wrap(range, 'lannelor-highlight-' + id, {
				elementTagName: 'a',
				elementAttributes: { href: 'highlight-' + id },
				elementProperties: {
					className: hasNotes ? 'lannelor-note' : 'lannelor-highlight',
					style: { backgroundColor: cssColor(color) }
				}
			});
		}
	}

	// Marks every place the text occurs, regardless of case and of the spacing between its words
	function highlightSearchResult(text, color) {
		var pattern = new RegExp(text.replace(/[.*+?^${}()|[\]\\]/g, '\\$&').replace(/\s+/g, '\\s*'), 'gi');
		var whole = bodyText();
		var hits = [];
		var match;

		while ((match = pattern.exec(whole)) !== null && match[0].length > 0) {
			hits.push([match.index, match.index + match[0].length]);
		}

		// The offsets stay valid as text is wrapped, so each range is found afresh
		for (var i = 0; i < hits.length; i++) {
			wrap(rangeOf(hits[i][0], hits[i][1]), 'lannelor-search', {
				elementTagName: 'span',
				elementProperties: { style: { backgroundColor: cssColor(color) } }
			});
		}
	}

	window.drawhighlight = drawHighlight;
	window.highlightsearchresult = highlightSearchResult;

	return {
		bodyText: bodyText,
		offsetOf: offsetOf
	};
})();
