/*
 * Declares a cache that lists its string keys, loads a Page for a key (throwing CacheException on
 * failure) and returns an untyped snapshot; instances come from a Factory given a Context, config
 * and logger.
 */
package app.cache;

import android.content.Context;

import common.CacheException;
import common.InitException;
import common.Logger;

import java.util.Set;

public interface ContentCache {
    Set<String> keys();

    Page loadPage(String key) throws CacheException;

    Object snapshot();

    /**
     * 內容快取工廠介面，用來建立實際的 ContentCache 實作。
     */
    interface Factory {
        ContentCache create(
                final Context context,
                final CacheConfig config,
                final Logger logger
        ) throws InitException;
    }
}
