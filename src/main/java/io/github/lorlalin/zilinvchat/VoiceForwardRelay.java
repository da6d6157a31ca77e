package io.github.lorlalin.zilinvchat;

import android.os.SystemClock;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.Locale;

final class VoiceForwardRelay {
    private static final String TAG = "ZilinVchat";
    private static final long TTL_MS = 120_000;
    private static final long MAX_FILE = 8L * 1024L * 1024L;
    private static final byte[] SILK = {'#', '!', 'S', 'I', 'L', 'K', '_', 'V', '3'};

    private static File armedSource;
    private static String armedKind;
    private static long armedAt;
    private static String armedTarget;
    private static boolean nativeMode;
    private static int armedCount;
    private static int attempted;
    private static int substituted;

    private VoiceForwardRelay() {
    }

    static synchronized String arm(File source) {
        String kind = silkKind(source);
        if (kind == null) { Log.w(TAG, "VOICE_RELAY_ARM status=reject reason=source_not_silk_or_unreadable"); return "无法读取所选语音。请先播放收到的语音，再长按选择转发"; }
        armedSource = source;
        armedKind = kind;
        armedAt = SystemClock.elapsedRealtime();
        armedTarget = null;
        nativeMode = false;
        armedCount++;
        Log.i(TAG, "VOICE_RELAY_ARM status=ready ttlSec=120 sourceKind=" + kind + " sourceValid=true sequential=" + armedCount);
        return "已准备：请进入目标聊天，发送一条时长接近的占位语音";
    }

    static synchronized String armForNative(File source, String target) {
        if (target == null || target.isEmpty()) return "无效的收件人";
        int arms = armedCount;
        String status = arm(source);
        if (armedCount != arms) { armedTarget = target; nativeMode = true; } else cancelNative();
        return status;
    }

    static synchronized boolean isNativeArmed() {
        return nativeMode && armedSource != null;
    }

    static synchronized void cancelNative() {
        if (nativeMode) { armedSource = null; armedKind = null; armedTarget = null; armedAt = 0L; nativeMode = false; }
    }

    static synchronized boolean onNativeVoiceSend(Object request, File outgoing) {
        File source = armedSource;
        if (source == null) return false;
        if (nativeMode) {
            if (armedTarget == null || !armedTarget.equals(stringField(request, "a"))) { info("VOICE_RELAY_SEND status=skipped reason=recipient_mismatch"); return false; }
        }
        String expectedKind = armedKind;
        long age = SystemClock.elapsedRealtime() - armedAt;
        armedSource = null; armedKind = null; armedAt = 0L; armedTarget = null; nativeMode = false;
        attempted++;
        if (age < 0 || age > TTL_MS) { info("VOICE_RELAY_SEND status=skipped reason=expired"); return false; }
        String sourceKind = silkKind(source);
        String outgoingKind = silkKind(outgoing);
        if (sourceKind == null || outgoingKind == null) { info("VOICE_RELAY_SEND status=skipped reason=invalid_voice_container sourceKind=" + printableKind(sourceKind) + " outgoingKind=" + printableKind(outgoingKind)); return false; }
        if (!sourceKind.equals(outgoingKind) || !sourceKind.equals(expectedKind)) { info("VOICE_RELAY_SEND status=skipped reason=container_kind_mismatch sourceKind=" + sourceKind + " outgoingKind=" + outgoingKind); return false; }
        String token = stringField(request, "b");
        if (token == null || token.length() < 4 || outgoing == null || !fileStem(outgoing).endsWith(token)) { info("VOICE_RELAY_SEND status=skipped reason=record_token_mismatch"); return false; }
        try {
            if (source.getCanonicalFile().equals(outgoing.getCanonicalFile())) { info("VOICE_RELAY_SEND status=skipped reason=same_file"); return false; }
            long sourceLength = source.length();
            if (sourceLength < 16 || sourceLength > MAX_FILE) { info("VOICE_RELAY_SEND status=skipped reason=source_size"); return false; }
            replaceWithBackup(source, outgoing);
            substituted++;
            info("VOICE_RELAY_SEND status=payload_substituted sourceKind=" + sourceKind + " outgoingKind=" + outgoingKind + " bytesBucket=" + bucket(sourceLength) + " nativeFlowContinues=true outCount=" + substituted);
            return true;
        } catch (Throwable error) { Log.e(TAG, "VOICE_RELAY_SEND status=failed kind=" + error.getClass().getSimpleName()); return false; }
    }

    static synchronized void summary() { info("VOICE_RELAY_SUMMARY arms=" + armedCount + " attempts=" + attempted + " substituted=" + substituted + " pending=" + (armedSource != null)); }

    private static void replaceWithBackup(File source, File outgoing) throws IOException {
        File parent = outgoing.getParentFile();
        if (parent == null || !parent.isDirectory()) throw new IOException("missing_parent");
        String token = Long.toHexString(System.nanoTime());
        File staged = new File(parent, ".zilin_voice_staged_" + token + ".amr");
        File backup = new File(parent, ".zilin_voice_backup_" + token + ".amr");
        boolean backupCreated = false;
        // The backup is left on disk when restoring it fails, so the original recording is not lost.
        boolean keepBackup = false;
        try {
            transfer(source, staged);
            if (staged.length() != source.length() || !validSilk(staged)) throw new IOException("stage_incomplete");
            transfer(outgoing, backup);
            if (backup.length() != outgoing.length() || !validSilk(backup)) throw new IOException("backup_incomplete");
            backupCreated = true;
            transfer(staged, outgoing);
            if (outgoing.length() != staged.length() || !validSilk(outgoing)) throw new IOException("replacement_incomplete");
        } catch (IOException | RuntimeException error) {
            if (backupCreated) {
                try { transfer(backup, outgoing); }
                catch (Throwable restoreError) { Log.e(TAG, "VOICE_RELAY_RESTORE status=failed kind=" + restoreError.getClass().getSimpleName()); keepBackup = true; }
            }
            throw error;
        } finally {
            if (!staged.delete() && staged.exists()) staged.deleteOnExit();
            if (!keepBackup && !backup.delete() && backup.exists()) backup.deleteOnExit();
        }
    }

    private static void transfer(File source, File destination) throws IOException {
        byte[] buffer = new byte[32 * 1024];
        try (InputStream input = new FileInputStream(source); FileOutputStream output = new FileOutputStream(destination, false)) {
            long copied = 0;
            for (int count; (count = input.read(buffer)) != -1; ) {
                copied += count;
                if (copied > MAX_FILE) throw new IOException("oversize");
                output.write(buffer, 0, count);
            }
            output.getFD().sync();
        }
    }

    private static boolean validSilk(File file) { return silkKind(file) != null; }

    // Detects a SILK header either at offset 0 or after a leading 0x02 byte.
    private static String silkKind(File file) {
        if (file == null || !file.isFile() || !file.canRead() || file.length() < 16 || file.length() > MAX_FILE) return null;
        String name = file.getName().toLowerCase(Locale.ROOT);
        if (!name.endsWith(".amr")) return null;
        byte[] header = new byte[SILK.length + 1];
        try (FileInputStream input = new FileInputStream(file)) {
            int read = 0;
            while (read < header.length) {
                int count = input.read(header, read, header.length - read);
                if (count < 0) break;
                if (count == 0) break;
                read += count;
            }
            boolean prefixed = read >= header.length && (header[0] & 0xff) == 0x02;
            boolean raw = true;
            for (int i = 0; i < SILK.length; i++) {
                if (header[i] != SILK[i]) raw = false;
                if (prefixed && header[i + 1] != SILK[i]) prefixed = false;
            }
            if (prefixed) return "silk_prefixed";
            return raw ? "silk" : null;
        } catch (Throwable ignored) { return null; }
    }

    private static String printableKind(String value) { return value == null ? "invalid" : value; }

    private static String stringField(Object owner, String name) {
        for (Class<?> current = owner == null ? null : owner.getClass(); current != null && current != Object.class; current = current.getSuperclass()) {
            try { Field field = current.getDeclaredField(name); field.setAccessible(true); Object value = field.get(owner); return value instanceof String ? (String) value : null; }
            catch (NoSuchFieldException ignored) { } catch (Throwable ignored) { return null; }
        }
        return null;
    }

    private static String fileStem(File file) {
        String name = file.getName(); int dot = name.lastIndexOf('.'); return dot > 0 ? name.substring(0, dot) : name;
    }

    private static String bucket(long bytes) { if (bytes < 1024) return "under1k"; if (bytes < 64 * 1024) return "1kto64k"; if (bytes < 1024 * 1024) return "64kto1m"; return "1mplus"; }
    private static void info(String message) { Log.i(TAG, message); }
}
