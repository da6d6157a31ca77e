package io.github.lorlalin.zilinvchat;
import android.app.Activity;
import java.lang.reflect.Method;
import java.util.function.Consumer;
// TEMPORARY SKELETON - to be replaced
final class AntiRevokeNativeNotice {
    enum Direction { SELF, PEER, UNKNOWN }
    static final class RevokeEvent {
        final Direction direction; final String reason;
        RevokeEvent(Direction direction, String reason) { this.direction = direction; this.reason = reason; }
        static RevokeEvent unknown(String reason) { return new RevokeEvent(Direction.UNKNOWN, reason); }
    }
    static RevokeEvent classify(Object[] args) { return RevokeEvent.unknown("skeleton"); }
    static void captureDatabase(Object db, Object[] sqlArgs) { }
    static void maybeStart(Activity activity, ClassLoader loader, Consumer<Method> installer) { }
    static void captureStore(Object store) { }
    static void onBlocked(RevokeEvent event) { }
}
