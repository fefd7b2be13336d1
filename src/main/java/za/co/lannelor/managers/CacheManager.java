package za.co.lannelor.managers;

import android.util.LruCache;

import nl.siegmann.epublib.domain.Book;

/**
 * Keeps the most recently opened ePub books, keyed by product id, so that reopening a book does
 * not read it again.
 */
public class CacheManager {

    /**
     * The number of books kept.
     */
    private static final int CACHE_SIZE = 5;

    private static CacheManager cacheManager;

    private LruCache<String, Book> cache = new LruCache<String, Book>(CACHE_SIZE);

    public static synchronized CacheManager cacheManager() {
        if (cacheManager == null) {
            cacheManager = new CacheManager();
        }
        return cacheManager;
    }

    /**
     * Null when the book is not cached.
     */
    public Book getFromCache(String productId) {
        return cache.get(productId);
    }

    public void addToCache(String productId, Book book) {
        cache.put(productId, book);
    }

    public LruCache<String, Book> getCache() {
        return cache;
    }

    /**
     * Drops the least recently used books until at most maxSize remain.
     */
    public void trimCacheToSize(int maxSize) {
        cache.trimToSize(maxSize);
    }
}
