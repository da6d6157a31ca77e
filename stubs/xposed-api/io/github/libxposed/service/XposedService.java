/*
 * Stand-in for the hook framework's service API (libxposed service): the settings app's handle on
 * the framework. Remote preferences live in memory, one store per group, shared in the process by
 * this service side and the module side, as the framework shares them between the two.
 */
package io.github.libxposed.service;

import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Hands out one in-memory store per group name, made on first request and shared by every caller
 * in the process.
 */
public class XposedService {
    private static final Map<String, RemotePreferences> GROUPS = new ConcurrentHashMap<>();

    public SharedPreferences getRemotePreferences(String group) {
        return GROUPS.computeIfAbsent(group, name -> new RemotePreferences());
    }

    private static final class RemotePreferences implements SharedPreferences {
        private final Map<String, Object> values = new HashMap<>();

        private synchronized Object get(String key, Object defaultValue) {
            return values.containsKey(key) ? values.get(key) : defaultValue;
        }

        @Override public synchronized Map<String, ?> getAll() { return new HashMap<>(values); }
        @Override public String getString(String key, String defaultValue) { return (String) get(key, defaultValue); }
        @SuppressWarnings("unchecked")
        @Override public Set<String> getStringSet(String key, Set<String> defaultValues) { return (Set<String>) get(key, defaultValues); }
        @Override public int getInt(String key, int defaultValue) { return (Integer) get(key, defaultValue); }
        @Override public long getLong(String key, long defaultValue) { return (Long) get(key, defaultValue); }
        @Override public float getFloat(String key, float defaultValue) { return (Float) get(key, defaultValue); }
        @Override public boolean getBoolean(String key, boolean defaultValue) { return (Boolean) get(key, defaultValue); }
        @Override public synchronized boolean contains(String key) { return values.containsKey(key); }
        @Override public Editor edit() { return new RemoteEditor(); }
        // Nobody in the project listens for remote changes.
        @Override public void registerOnSharedPreferenceChangeListener(OnSharedPreferenceChangeListener listener) { }
        @Override public void unregisterOnSharedPreferenceChangeListener(OnSharedPreferenceChangeListener listener) { }

        /** Collects changes and writes them at commit, removals and clear first, as Android does. */
        private final class RemoteEditor implements Editor {
            private final Map<String, Object> changes = new HashMap<>();
            private final Set<String> removals = new HashSet<>();
            private boolean clear;

            private Editor put(String key, Object value) { changes.put(key, value); return this; }
            @Override public Editor putString(String key, String value) { return put(key, value); }
            @Override public Editor putStringSet(String key, Set<String> values) { return put(key, values == null ? null : new HashSet<>(values)); }
            @Override public Editor putInt(String key, int value) { return put(key, value); }
            @Override public Editor putLong(String key, long value) { return put(key, value); }
            @Override public Editor putFloat(String key, float value) { return put(key, value); }
            @Override public Editor putBoolean(String key, boolean value) { return put(key, value); }
            @Override public Editor remove(String key) { removals.add(key); return this; }
            @Override public Editor clear() { clear = true; return this; }
            @Override public void apply() { commit(); }

            @Override
            public boolean commit() {
                synchronized (RemotePreferences.this) {
                    if (clear) values.clear();
                    for (String key : removals) values.remove(key);
                    for (Map.Entry<String, Object> entry : changes.entrySet()) {
                        if (entry.getValue() == null) values.remove(entry.getKey());
                        else values.put(entry.getKey(), entry.getValue());
                    }
                }
                // Always reports success, since nothing goes to disk; Android's commit returns
                // false when its disk write fails.
                return true;
            }
        }
    }
}
