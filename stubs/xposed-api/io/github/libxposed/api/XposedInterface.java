/*
 * Stand-in for the hook framework's API (libxposed): only the members this project calls. The
 * framework provides the real API at run time; the host part in stubs/xposed-host runs the hooks.
 */
package io.github.libxposed.api;

import android.content.SharedPreferences;

import java.lang.reflect.Executable;

public interface XposedInterface {
    /** Starts a hook on a method or constructor; the interceptor is registered by intercept. */
    HookBuilder hook(Executable origin);

    /** The module's view of a remote preferences group written by its settings app. */
    SharedPreferences getRemotePreferences(String group);

    interface HookBuilder {
        void intercept(Hooker hooker);
    }

    interface Hooker {
        Object intercept(Chain chain) throws Throwable;
    }

    interface Chain {
        Object getThisObject();

        Object getArg(int index);

        /** Runs the next interceptor, or the original method after the last one. */
        Object proceed() throws Throwable;
    }
}
