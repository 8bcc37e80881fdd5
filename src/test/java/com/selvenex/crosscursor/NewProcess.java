package com.selvenex.crosscursor;

import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;

/**
 * The host's part before each test's application is made, as a device starts the app in a new
 * process. Robolectric makes a new Application for each test but keeps the app's classes (and
 * their statics) loaded from test to test, so:
 * <ul>
 *   <li>the stand-in servers are up before the app's classes load: the app's TLS clients take the
 *   JVM's trust (which the stand-in extends with its certificate) once, when ReApp's class is set up;</li>
 *   <li>no reply to an earlier test's request is still on its way: ReApp's shared HTTP clients
 *   are drained while that test's activities are still there to take the callbacks (on a device the
 *   old process and its requests die with it; here a late reply would find no current activity),
 *   and the camera stand-in sends no more frames to that test's screens, which are never destroyed;</li>
 *   <li>the two registries that the app keeps of live objects start empty:
 *   Encapsulation.ActivityManager's activities (else ReApp.onCreate reads the stored user through
 *   a previous test's activity) and EventBus's default bus (else a previous test's screens receive
 *   this test's events);</li>
 *   <li>the device's shared storage is one folder for the whole JVM, and its primary volume, as
 *   on a device (Robolectric would give each test another one, while Constant.BASE_DIR keeps the
 *   first test's; Environment.isExternalStorageManager() looks at the primary volume), with the
 *   public folders (Downloads…) in it, and no FileProvider paths kept from an earlier test
 *   (FileProvider caches its roots in a static map).</li>
 * </ul>
 * Registered in META-INF/services/org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin.
 */
public class NewProcess implements TestEnvironmentLifecyclePlugin {

    private static final String SDCARD_PROPERTY = "crosscursor.test.sdcard";

    @Override
    public void onSetupApplicationState() {
        standin.server.TestHooks.start();
        ClassLoader app = Thread.currentThread().getContextClassLoader();
        try {
            Class<?> am = Class.forName("com.selvenex.crosscursor.Encapsulation.ActivityManager", true, app);
            Field activities = am.getDeclaredField("activities");
            activities.setAccessible(true);
            Object instance = am.getMethod("getInstance").invoke(null);
            if (!((List<?>) activities.get(instance)).isEmpty()) { // an earlier test ran the app
                Class<?> reApp = Class.forName("com.selvenex.crosscursor.ReApp", true, app);
                for (String client : new String[] {"ok", "longTimeok"}) drain(reApp.getField(client).get(null));
                Class.forName("androidx.camera.core.FileCamera", true, app).getMethod("unbindAll").invoke(null);
                reApp.getField("is_pc_onlie").setBoolean(null, false); // the paired PC's state is learnt anew over IM
            }
            synchronized (instance) {
                ((List<?>) activities.get(instance)).clear();
            }
            Class<?> bus = Class.forName("org.greenrobot.eventbus.EventBus", true, app);
            Field defaultInstance = bus.getDeclaredField("defaultInstance");
            defaultInstance.setAccessible(true);
            defaultInstance.set(null, null);

            Path sdcard = sharedStorage();
            // each test is a scenario of its own: no files left on the device by an earlier one
            try (Stream<Path> all = Files.walk(sdcard)) {
                all.sorted(Comparator.reverseOrder()).filter(p -> !p.equals(sdcard)).forEach(p -> p.toFile().delete());
            }
            Class<?> env = Class.forName("org.robolectric.shadows.ShadowEnvironment", true, app);
            env.getMethod("setExternalStorageDirectory", Path.class).invoke(null, sdcard);
            env.getMethod("addExternalDir", String.class).invoke(null, sdcard.toString());
            env.getMethod("setExternalStoragePublicDirectory", Path.class).invoke(null, sdcard);
            // a new process has no FileProvider paths cached from another storage folder
            Class<?> provider = Class.forName("androidx.core.content.FileProvider", true, app);
            Field cache = provider.getDeclaredField("sCache");
            cache.setAccessible(true);
            ((java.util.Map<?, ?>) cache.get(null)).clear();
        } catch (ReflectiveOperationException | IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Cancels the client's calls and waits (up to 15 s) until none runs. */
    private static void drain(Object client) throws ReflectiveOperationException {
        Object dispatcher = client.getClass().getMethod("dispatcher").invoke(client);
        dispatcher.getClass().getMethod("cancelAll").invoke(dispatcher);
        long end = System.currentTimeMillis() + 15000;
        while ((int) dispatcher.getClass().getMethod("runningCallsCount").invoke(dispatcher) > 0
                && System.currentTimeMillis() < end) {
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    /** The JVM's shared storage folder, made at the first test and removed when the JVM ends. */
    private static synchronized Path sharedStorage() throws IOException {
        String made = System.getProperty(SDCARD_PROPERTY);
        if (made != null) return Paths.get(made);
        Path dir = Files.createTempDirectory("crosscursor-sdcard");
        System.setProperty(SDCARD_PROPERTY, dir.toString());
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            try (Stream<Path> all = Files.walk(dir)) {
                all.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
            } catch (IOException ignored) {
                // left in the temp folder
            }
        }));
        return dir;
    }
}
