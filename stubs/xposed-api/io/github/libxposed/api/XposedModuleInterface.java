/*
 * Stand-in for the hook framework's API (libxposed): the module's two callbacks and their params.
 */
package io.github.libxposed.api;

public interface XposedModuleInterface {
    interface ModuleLoadedParam {
    }

    interface PackageReadyParam {
        /** The class loader of the app the module was loaded into. */
        ClassLoader getClassLoader();
    }

    default void onModuleLoaded(ModuleLoadedParam param) {
    }

    default void onPackageReady(PackageReadyParam param) {
    }
}
