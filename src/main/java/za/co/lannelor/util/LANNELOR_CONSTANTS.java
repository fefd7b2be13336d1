/*
 * Shared fixed values for the app: request timeouts, server error status and type strings,
 * broadcast action names, asset type names, database versions, cache key names and a few string
 * tokens. It holds no state and no methods.
 */
package za.co.lannelor.util;

public class LANNELOR_CONSTANTS {

	/**
	 * Timeouts are plain ints with no unit stated here. The bookmark and highlight group below, at
	 * 600000, is five times TIMEOUT_REQUEST_ASSETS.
	 */
	public static final int TIMEOUT_REQUEST_APPLICATION_PROPERTIES = 20000;
	public static final int TIMEOUT_REQUEST_BOTTOM_TOOLBAR_ITEMS = 20000;
	public static final int TIMEOUT_GET_LICENCE_KEY = 20000;
	public static final int TIMEOUT_SYNC_BOOKMARK = 20000;
	public static final int TIMEOUT_SYNC_NOTE = 20000;
	public static final int TIMEOUT_SYNC_HIGHLIGHT = 20000;
	public static final int TIMEOUT_SYNC_PURCHASES = 60000;
	public static final int TIMEOUT_REQUEST_ASSETS = 120000;
	public static final int TIMEOUT_SIGNIN = 60000;
	public static final int TIMEOUT_REDEEM_VOUCHER = 60000;
	
	public static final int TIMEOUT_GET_ASSET_BOOKMARKS = 600000;
	public static final int TIMEOUT_GET_ALL_BOOKMARKS = 600000;
	public static final int TIMEOUT_SYNC_ASSET_BOOKMARKS = 600000;
	public static final int TIMEOUT_SYNC_ALL_BOOKMARKS = 600000;
	
	public static final int TIMEOUT_GET_ASSET_HIGHLIGHTS = 600000;
	public static final int TIMEOUT_GET_ALL_HIGHLIGHTS = 600000;
	public static final int TIMEOUT_SYNC_ASSET_HIGHLIGHTS = 600000;
	public static final int TIMEOUT_SYNC_ALL_HIGHLIGHTS = 600000;
	
	public static final int NOTIFICATION_ID_DOWNLOAD_COMPLETE = 1;
	
	//Digital Rights Management errorCodes
	public static final String DRM_ERROR_403_STATUS = "FORBIDDEN";
	/**
	 * Error types listed under the FORBIDDEN status string above; the 500 group below holds only
	 * INVALID_AUTH_TOKEN.
	 */
	public static final String DRM_ERROR_403_TYPE_ASSET_NOT_FOUND = "ASSET_NOT_FOUND";
	public static final String DRM_ERROR_403_TYPE_DEVICE_LIMIT_EXCEEDED = "DEVICE_LIMIT_EXCEEDED";
	public static final String DRM_ERROR_403_TYPE_NOT_ENTITLED = "NOT_ENTITLED";
	public static final String DRM_ERROR_403_TYPE_LICENSE_PERIOD_EXPIRED = "LICENSE_PERIOD_EXPIRED";
	public static final String DRM_ERROR_403_TYPE_INCOMPATIBLE_DEVICE_APPLICATION_VERSION = "INCOMPATIBLE_DEVICE_APPLICATION_VERSION";
	
	//Digital Rights Management errorCodes
	public static final String DRM_ERROR_500_STATUS = "INTERNAL_SERVER_ERROR";
	public static final String DRM_ERROR_500_TYPE_INVALID_AUTH_TOKEN = "INVALID_AUTH_TOKEN";
	
	/**
	 * Two download states numbered 1 and 2; no meaning is assigned to zero here.
	 */
	public static final int DOWNLOAD_STATUS_RUNNING = 1;
	public static final int DOWNLOAD_STATUS_PAUSED = 2;
	
	/**
	 * Each ".id" constant is its action name with ".id" added, giving a separate key. Bookmarks
	 * and highlights have created and deleted actions, while notes have only a created action.
	 */
	public static final String BROADCAST_ACTION_BOOKMARK_CREATED = "broadcast.action.bookmark.created";
	public static final String BROADCAST_ACTION_BOOKMARK_DELETED = "broadcast.action.bookmark.deleted";
	public static final String BROADCAST_ACTION_BOOKMARK_CREATED_ID = "broadcast.action.bookmark.created.id";
	public static final String BROADCAST_ACTION_BOOKMARK_DELETED_ID = "broadcast.action.bookmark.deleted.id";
	
	public static final String BROADCAST_ACTION_NOTE_CREATED = "broadcast.action.note.created";
	public static final String BROADCAST_ACTION_NOTE_CREATED_ID = "broadcast.action.note.created.id";
	
	public static final String BROADCAST_ACTION_HIGHLIGHT_CREATED = "broadcast.action.highlight.created";
	public static final String BROADCAST_ACTION_HIGHLIGHT_DELETED = "broadcast.action.highlight.deleted";
	public static final String BROADCAST_ACTION_HIGHLIGHT_CREATED_ID = "broadcast.action.highlight.created.id";
	public static final String BROADCAST_ACTION_HIGHLIGHT_DELETED_ID = "broadcast.action.highlight.deleted.id";
	
	public static final String SUCCESS = "SUCCESS";
	public static final String FAILURE = "FAILURE";
	
	public static final String DEVICE_PLATFORM = "android";
	
	public static final String LICENCE_KEY_EXPIRED = "licence.key.expired";
	public static final String LICENCE_KEY_EXPIRED_ASSET_ID = "licence.key.expired.asset.id";
	
	public static final String ASSET_TYPE_SNAP = "snap";
	public static final String ASSET_TYPE_PDF = "pdf";
	public static final String ASSET_TYPE_EPUB = "epub";
	/**
	 * Audio and video asset types are given as the file extensions "mp3" and "mp4".
	 */
	public static final String ASSET_TYPE_AUDIO = "mp3";
	public static final String ASSET_TYPE_VIDEO = "mp4";
	
	/**
	 * Both versions currently hold the same number but are separate constants, so each can change
	 * on its own.
	 */
	public static final int DATABASE_VERSION = 11;
	public static final int USER_DATABASE_VERSION = 11;
	
	public static final String APP_MODE_STORE = "store";
	public static final String APP_MODE_READER = "reader";
	
	public static final String LICENSE_KEY_EXPIRY_NEVER = "never";
	
	public static final String DASH_ESCAPE = "ds_";
	public static final String FORWARD_SLASH_ESCAPE = "fs_";
	
	public static final String SNAPPBOX_IP_ADDRESS_ID = "snappbox";
	
	public static final String GET_ALL_BOOKMARKS_ETAG = "GET_ALL_BOOKMARKS_ETAG";
	/**
	 * The per-asset ETag keys end with an underscore, as does PREFIX_JACKET_IMAGE_ETAG, while the
	 * two all-item keys do not.
	 */
	public static final String GET_ASSET_BOOKMARKS_ETAG = "GET_ASSET_BOOKMARKS_ETAG_";
	public static final String GET_ALL_HIGHLIGHTS_ETAG = "GET_ALL_HIGHLIGHTS_ETAG";
	public static final String GET_ASSET_HIGHLIGHTS_ETAG = "GET_ASSET_HIGHLIGHTS_ETAG_";
	
	public static final String PREFIX_JACKET_IMAGE_ETAG = "JACKET_IMAGE_";
	
	public static final String TAG_KEEP_SCREEN_ON = "LannelorWakeLock";
	
	public static final String CONTENT_PDF = "content.pdf";
	
	/**
	 * At 999999 items per page, any set of highlights smaller than that fits in one page.
	 */
	public static final int HIGHLIGHTS_SYNCHRONISATION_PAGE_SIZE = 999999;
}
