/*
 * Builds resolver objects through their public no-argument constructor and caches one instance per
 * class, so every later lookup for that class returns the same shared object.
 */
package io.github.syvovel.execlhelper.resolver;

import java.lang.reflect.Constructor;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 单元格写入器工厂类
 */
public class CellResolverFactory {

    private static Map<Class, Object> resolverCache = new ConcurrentHashMap<>();

    public static <T> T getInstance(Class<T> clazz) throws Exception {
        Object o = resolverCache.get(clazz);
        if (null != o) {
            return (T) o;
        }
        // This is a double-checked lookup: callers for the same class lock on its Class object,
        // and the re-read inside the lock keeps a second instance from being built.
        synchronized (clazz) {
            o = resolverCache.get(clazz);
            if (null != o) {
                return (T) o;
            }
            Constructor<T> constructor = clazz.getConstructor();
            o = constructor.newInstance();
            resolverCache.put(clazz, o);
            return (T) o;
        }
    }
}
