/*
 * Stand-in for the hook framework's API (libxposed): a module's base class. The framework creates
 * the module and hands it the framework's own interface, to which hook and remote preferences go.
 */
package io.github.libxposed.api;

import android.content.SharedPreferences;

import java.lang.reflect.Executable;

public abstract class XposedModule implements XposedInterface, XposedModuleInterface {
    /** Set by the framework before onModuleLoaded. */
    XposedInterface framework;

    @Override
    public HookBuilder hook(Executable origin) {
        return framework.hook(origin);
    }

    @Override
    public SharedPreferences getRemotePreferences(String group) {
        return framework.getRemotePreferences(group);
    }
}
