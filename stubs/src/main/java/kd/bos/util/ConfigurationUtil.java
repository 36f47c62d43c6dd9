// Stand-in for the host platform: the configuration centre, on System properties; a change made here reaches its observers.
package kd.bos.util;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

public class ConfigurationUtil {
    private static final Map<String, List<Consumer<String>>> OBSERVERS = new ConcurrentHashMap<>();

    public static String getString(String key, String defaultValue) {
        return System.getProperty(key, defaultValue);
    }

    public static void setString(String key, String value) {
        System.setProperty(key, value);
        OBSERVERS.getOrDefault(key, List.of()).forEach(listener -> listener.accept(value));
    }

    public static void observeString(String key, String defaultValue, Consumer<String> listener) {
        OBSERVERS.computeIfAbsent(key, k -> new CopyOnWriteArrayList<>()).add(listener);
    }
}
