/*
 * Stand-in for the host app com.tencent.mm (a host program, not rebuilt): the base of its screens.
 * It reports the app's package and makes the calls that the module hooks through the framework's
 * host part, as the app's process would run them.
 */
package com.tencent.mm.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import io.github.libxposed.api.XposedHost;

import java.lang.reflect.Method;

public class HostActivity extends Activity {
    public static final String PACKAGE = "com.tencent.mm";

    @Override
    public String getPackageName() {
        return PACKAGE;
    }

    @Override
    protected void onPostResume() {
        hosted(method(Activity.class, "onPostResume"), this, () -> { super.onPostResume(); return null; });
    }

    @Override
    public void startActivity(Intent intent) {
        hosted(method(Activity.class, "startActivity", Intent.class), this, () -> { super.startActivity(intent); return null; }, intent);
    }

    @Override
    public void startActivity(Intent intent, Bundle options) {
        hosted(method(Activity.class, "startActivity", Intent.class, Bundle.class), this, () -> { super.startActivity(intent, options); return null; }, intent, options);
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        hosted(method(Activity.class, "startActivityForResult", Intent.class, int.class), this, () -> { super.startActivityForResult(intent, requestCode); return null; }, intent, requestCode);
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode, Bundle options) {
        hosted(method(Activity.class, "startActivityForResult", Intent.class, int.class, Bundle.class), this, () -> { super.startActivityForResult(intent, requestCode, options); return null; }, intent, requestCode, options);
    }

    /** Runs a hooked call of the app through the framework's host part. */
    public static Object hosted(Method origin, Object thisObject, XposedHost.Original original, Object... args) {
        try {
            return XposedHost.call(origin, thisObject, original, args);
        } catch (RuntimeException | Error error) {
            throw error;
        } catch (Throwable error) {
            throw new RuntimeException(error);
        }
    }

    public static Method method(Class<?> owner, String name, Class<?>... parameterTypes) {
        try {
            return owner.getDeclaredMethod(name, parameterTypes);
        } catch (NoSuchMethodException error) {
            throw new IllegalStateException(error);
        }
    }
}
