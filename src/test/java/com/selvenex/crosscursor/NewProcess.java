package com.selvenex.crosscursor;

import java.lang.reflect.Field;
import java.util.List;

import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;

/**
 * The host's part before each test's application is made: Android runs the app in a new process,
 * whose process-wide registries of live objects are empty. Robolectric makes a new Application for
 * each test but keeps the app's classes (and their statics) loaded from test to test, so this
 * empties the two registries that the app keeps of live objects: Encapsulation.ActivityManager's
 * activities (else ReApp.onCreate reads the stored user through a previous test's activity) and
 * EventBus's default bus (else a previous test's screens receive this test's events).
 * Registered in META-INF/services/org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin.
 */
public class NewProcess implements TestEnvironmentLifecyclePlugin {

    @Override
    public void onSetupApplicationState() {
        ClassLoader app = Thread.currentThread().getContextClassLoader();
        try {
            Class<?> am = Class.forName("com.selvenex.crosscursor.Encapsulation.ActivityManager", true, app);
            Field activities = am.getDeclaredField("activities");
            activities.setAccessible(true);
            Object instance = am.getMethod("getInstance").invoke(null);
            synchronized (instance) {
                ((List<?>) activities.get(instance)).clear();
            }
            Class<?> bus = Class.forName("org.greenrobot.eventbus.EventBus", true, app);
            Field defaultInstance = bus.getDeclaredField("defaultInstance");
            defaultInstance.setAccessible(true);
            defaultInstance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
