/*
 * Lannelor page script, shared by the platforms. A reflowable chapter is laid out in CSS columns,
 * one page wide each, and shown a page at a time by scrolling the window (Lannelor.pageTo), each
 * move reported to the app. Taps near the left and right edges turn the page and a tap in the
 * middle shows or hides the toolbar. The script reaches the app only through the host object that
 * the platform file (os/android.js) passes to Lannelor.start.
 */
var Lannelor = (function () {
	'use strict';

	// Space between two columns, half of it at each side of a page (CSS px)
	var GAP = 20;
	// Share of the page width at each side where a tap turns the page
	var TAP_ZONE = 0.2;

	var host = null;
	var reflowable = false;
	var pageWidth = 0;
	var pageCount = 0;
	var page = 0;

	function setStyle(element, styles) {
		for (var name in styles) {
			if (styles.hasOwnProperty(name)) {
				element.style.setProperty(name, styles[name], 'important');
			}
		}
	}

	function paginate() {
		var data = host.initData();
		var html = document.documentElement;
		var body = document.body;
		var pageHeight = data.viewHeight || window.innerHeight;
		var target;

		pageWidth = data.viewWidth || window.innerWidth;

		html.className += ' lannelor-reflowable';
		setStyle(body, {
			'margin': '0',
			'padding': '0 ' + (GAP / 2) + 'px',
			'box-sizing': 'content-box',
			'width': (pageWidth - GAP) + 'px',
			'height': pageHeight + 'px',
			'-webkit-column-width': (pageWidth - GAP) + 'px',
			'column-width': (pageWidth - GAP) + 'px',
			'-webkit-column-gap': GAP + 'px',
			'column-gap': GAP + 'px',
			'-webkit-column-fill': 'auto',
			'column-fill': 'auto'
		});

		pageCount = Math.max(1, Math.ceil(Math.max(html.scrollWidth, body.scrollWidth) / pageWidth));

		// Coming back from the next chapter opens the last page, a link to an anchor opens the
		// anchor's page, and otherwise the app's current page opens (as after a font size change)
		var anchor = location.hash ? document.getElementById(decodeURIComponent(location.hash.substring(1))) : null;
		if (host.isPreviousPage()) {
			target = pageCount - 1;
		} else if (anchor) {
			target = Math.floor((anchor.getBoundingClientRect().left + window.pageXOffset) / pageWidth);
		} else {
			target = host.currentPage();
		}

		pageTo(target);
	}

	function pageTo(n) {
		if (!reflowable) {
			return;
		}

		page = Math.max(0, Math.min(pageCount - 1, n));
		window.scrollTo(page * pageWidth, 0);
		host.report(pageCount, page, page * pageWidth);
	}

	function onClick(event) {
		var target = event.target;

		// Links, media and form controls keep their taps, and a tap on a selection only ends it
		if ((target.closest && target.closest('a, video, audio, input, button, select, textarea')) || String(window.getSelection()) !== '') {
			return;
		}

		if (event.clientX < window.innerWidth * TAP_ZONE) {
			host.previousPage();
		} else if (event.clientX > window.innerWidth * (1 - TAP_ZONE)) {
			host.nextPage();
		} else {
			host.toggleToolBar();
		}
	}

	function start(platformHost) {
		host = platformHost;

		try {
			reflowable = !host.isFixedLayout();
			if (reflowable) {
				paginate();
			}
			document.addEventListener('click', onClick, false);
		} catch (e) {
			host.error(e);
		}
	}

	return {
		start: start,
		pageTo: pageTo
	};
})();
