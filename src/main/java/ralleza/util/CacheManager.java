package ralleza.util;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 缓存管理器, 最多保留capacity项, 超出时丢弃最久未使用的项, 线程安全
 *
 * @param <T> 缓存项类型
 */
public class CacheManager<T> {

    /**
     * 缓存项加载器
     *
     * @param <T> 缓存项类型
     */
    public interface ItemLoader<T> {

        /**
         * 加载缓存项
         *
         * @param key 键
         * @return 缓存项
         * @throws Exception 异常
         */
        T load(String key) throws Exception;
    }

    private final Map<String, T> map;

    private CacheManager(final int capacity) {
        map = new LinkedHashMap<String, T>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, T> eldest) {
                return size() > capacity;
            }
        };
    }

    public static <T> CacheManager<T> newMgr(int capacity) {
        return new CacheManager<T>(capacity);
    }

    /**
     * 获取缓存项, 不存在时用加载器加载并缓存
     *
     * @param key    键
     * @param loader 加载器
     * @return 缓存项
     * @throws Exception 加载异常
     */
    public T get(String key, ItemLoader<T> loader) throws Exception {
        T item;
        synchronized (map) {
            item = map.get(key);
        }
        if (item == null) {
            item = loader.load(key);
            cache(key, item);
        }
        return item;
    }

    /**
     * 缓存一项
     *
     * @param key  键
     * @param item 缓存项
     */
    public void cache(String key, T item) {
        synchronized (map) {
            map.put(key, item);
        }
    }
}
