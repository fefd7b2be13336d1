/*
 * Android platform file for lannelor.js: gives it the reader's bridge, the LannelorAPI object that
 * the app adds to every web view, and starts it once the page has loaded. Script errors go to the
 * app's log through LannelorAPI.jsError.
 */
(function () {
	'use strict';

	window.onerror = function (message, source, line) {
		LannelorAPI.jsError(message + ' (' + source + ':' + line + ')');
	};

	var host = {
		initData: function () {
			return JSON.parse(LannelorAPI.getJavascriptInitData());
		},
		isFixedLayout: function () {
			return LannelorAPI.isFixedLayout();
		},
		isPreviousPage: function () {
			return LannelorAPI.isPreviousPage();
		},
		currentPage: function () {
			return LannelorAPI.getCurrentPage();
		},
		// In the order the reader takes them: page count, current page and its offset (CSS px)
		report: function (pageCount, page, offset) {
			LannelorAPI.injectReflowable(pageCount, page, offset);
		},
		nextPage: function () {
			LannelorAPI.nextPage();
		},
		previousPage: function () {
			LannelorAPI.previousPage();
		},
		toggleToolBar: function () {
			LannelorAPI.toggleToolBar();
		},
		error: function (e) {
			LannelorAPI.jsError(String(e && e.message ? e.message : e));
		}
	};

	window.addEventListener('load', function () {
		Lannelor.start(host);
	}, false);
})();
