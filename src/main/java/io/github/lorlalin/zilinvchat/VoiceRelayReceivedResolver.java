/*
 * Finds the local audio file behind a voice message object by searching the app's storage for a
 * file whose name contains the message's storage key. resolve checks the message through
 * reflective field reads, then scans a fixed list of roots with scan. scan recurses only through
 * directories likely to hold voice data and tests files with matchesFile. All roots share one
 * entry budget, one visited-path set and one deadline, so the whole search stops after 18000
 * listed entries or about 2.8 seconds.
 */
package io.github.lorlalin.zilinvchat;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

final class VoiceRelayReceivedResolver {
    private static final String TAG = "ZilinVchat";
    /**
     * Total directory entries that scan may list across all roots; each child listed costs one.
     */
    private static final int MAX_ENTRIES = 18000;
    private static final long DEADLINE_MS = 2800L;
    /**
     * Expected leading bytes of a matching file, compared byte for byte in matchesFile.
     */
    private static final byte[] HEADER = {2, '#', '!', 'S', 'I', 'L', 'K', '_', 'V', '3'};

    private VoiceRelayReceivedResolver() {
    }

    /**
     * Accepts only messages whose field_type is 34 and field_isSend is 0 or 1. The trimmed key
     * must be 6 to 180 characters and contain no ".." or "/", so it names a single file rather
     * than a path.
     */
    static File resolve(Context context, Object message) {
        if (context == null || message == null
                || !numEquals(message, "field_type", 34)
                || !validDirection(message)) {
            return null;
        }
        Object value = field(message, "field_imgPath");
        if (!(value instanceof String)) {
            return null;
        }
        String key = ((String) value).trim();
        if (key.length() < 6 || key.length() > 180 || key.contains("..") || key.contains("/")) {
            return null;
        }
        // The deadline is in nanoTime units, which are monotonic, so wall-clock changes do not
        // shorten or extend the search.
        long deadline = System.nanoTime() + DEADLINE_MS * 1_000_000L;
        try {
            File direct = new File(key);
            if (direct.isAbsolute() && matchesFile(direct, key)) {
                return direct;
            }
            File files = context.getFilesDir();
            File dataDir = files.getParentFile();
            if (dataDir == null) {
                return null;
            }
            // Roots are searched in this order, and the first one that yields a match wins.
            // getExternalFilesDir may return null, which scan treats as a missing directory.
            File[] roots = new File[] {
                    new File(dataDir, "MicroMsg"),
                    new File(dataDir, "files/MicroMsg"),
                    new File(dataDir, "files"),
                    new File(dataDir, "cache/MicroMsg"),
                    context.getExternalFilesDir(null)
            };
            HashSet<String> visited = new HashSet<>();
            // A one-element array, so that the recursive scan calls decrement one shared count.
            int[] remaining = {MAX_ENTRIES};
            for (File root : roots) {
                File match = scan(root, key, 0, false, deadline, remaining, visited);
                if (match != null) {
                    Log.i(TAG, "VOICE_NATIVE_SOURCE status=resolved_by_storage_key");
                    return match;
                }
                if (System.nanoTime() > deadline || remaining[0] <= 0) {
                    break;
                }
            }
        } catch (Throwable error) {
            Log.w(TAG, "VOICE_NATIVE_SOURCE status=resolver_failed kind="
                    + error.getClass().getSimpleName());
        }
        Log.i(TAG, "VOICE_NATIVE_SOURCE status=not_found_without_playback");
        return null;
    }

    /**
     * Depth-first search that returns the first matching file. Directories deeper than 9 are never
     * entered, and outside a voice directory the search stops beyond depth 4. Once a directory
     * named voice, voice2 or voice3 is reached, everything beneath it counts as voice. For
     * example, root MicroMsg (depth 0), then a 32-hex-digit child (1), then voice2 (2) lets files
     * from depth 2 down to 9 be tested.
     */
    private static File scan(File dir, String key, int depth, boolean inVoice,
                             long deadline, int[] remaining, Set<String> visited) {
        if (dir == null || !dir.isDirectory() || depth > 9
                || remaining[0] <= 0 || System.nanoTime() > deadline) {
            return null;
        }
        String name = dir.getName().toLowerCase(Locale.ROOT);
        boolean voice = inVoice || name.equals("voice")
                || name.equals("voice2") || name.equals("voice3");
        if (!voice && depth > 4) {
            return null;
        }
        // Absolute paths already scanned are skipped, so a directory reachable from two roots,
        // such as files and files/MicroMsg, is listed only once.
        if (!visited.add(dir.getAbsolutePath())) {
            return null;
        }
        File[] children = dir.listFiles();
        if (children == null) {
            return null;
        }
        for (File child : children) {
            remaining[0]--;
            if (remaining[0] <= 0 || System.nanoTime() > deadline) {
                return null;
            }
            if (child.isFile()) {
                // Files are tested only inside voice directories; files elsewhere use up budget
                // but never match.
                if (voice && matchesFile(child, key)) {
                    return child;
                }
                continue;
            }
            if (!child.isDirectory()) {
                continue;
            }
            String childName = child.getName();
            String childLower = childName.toLowerCase(Locale.ROOT);
            // && binds tighter than ||, so inside a voice tree every subdirectory is followed.
            // Outside one, only these names are followed, and only up to depth 4.
            boolean branch = voice || depth <= 4 && (childLower.startsWith("voice")
                    || childLower.equals("micromsg") || childName.matches("[0-9a-fA-F]{32}")
                    || childLower.equals("files"));
            if (!branch) {
                continue;
            }
            File nested = scan(child, key, depth + 1, voice,
                    deadline, remaining, visited);
            if (nested != null) {
                return nested;
            }
        }
        return null;
    }

    /**
     * A file matches when it is readable and 16 bytes to 8 MiB long, its name ends in .amr in any
     * case and contains the key exactly, and its first bytes equal HEADER. A single read that
     * returns fewer bytes than HEADER counts as no match.
     */
    private static boolean matchesFile(File file, String key) {
        try {
            if (!file.isFile() || !file.canRead() || file.length() < 16L
                    || file.length() > 8 * 1024 * 1024) {
                return false;
            }
            String lower = file.getName().toLowerCase(Locale.ROOT);
            if (!lower.endsWith(".amr") || !file.getName().contains(key)) {
                return false;
            }
            byte[] actual = new byte[HEADER.length];
            try (FileInputStream input = new FileInputStream(file)) {
                if (input.read(actual) != actual.length) {
                    return false;
                }
                for (int index = 0; index < HEADER.length; index++) {
                    if (actual[index] != HEADER[index]) {
                        return false;
                    }
                }
                return true;
            }
        } catch (Throwable ignored) {
            return false;
        }
    }

    private static boolean validDirection(Object value) {
        Object direction = field(value, "field_isSend");
        return direction instanceof Number
                && (((Number) direction).intValue() == 0
                || ((Number) direction).intValue() == 1);
    }

    private static boolean numEquals(Object source, String name, int expected) {
        Object value = field(source, name);
        return value instanceof Number && ((Number) value).intValue() == expected;
    }

    /**
     * Reads a field from the first class in the hierarchy that declares it. NoSuchFieldException
     * moves to the superclass, and any other failure gives null.
     */
    private static Object field(Object source, String name) {
        Class<?> type = source == null ? null : source.getClass();
        while (type != null && type != Object.class) {
            try {
                Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                return field.get(source);
            } catch (NoSuchFieldException ignored) {
                type = type.getSuperclass();
            } catch (Throwable ignored) {
                return null;
            }
        }
        return null;
    }
}
