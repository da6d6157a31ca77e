/*
 * Stand-in for the hook framework's service API (libxposed service): with the framework active, a
 * registered listener is bound to the framework's service at once.
 */
package io.github.libxposed.service;

public final class XposedServiceHelper {
    public interface OnServiceListener {
        void onServiceBind(XposedService service);

        void onServiceDied(XposedService service);
    }

    private XposedServiceHelper() {
    }

    public static void registerListener(OnServiceListener listener) {
        listener.onServiceBind(new XposedService());
    }
}
