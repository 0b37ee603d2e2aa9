/*
 * Starts one backend server per JVM and gives tests reflective access to it: its URL, member
 * registration, point totals, logs of requests and pushes, and the app versions. The running
 * instance is kept in the system properties under KEY. Every class loader, including each
 * Robolectric sandbox that loads this class anew, therefore finds the same server instead of
 * starting another. Calls go by method name and argument count through call(), because the
 * server's class comes from the system class loader and cannot be named as a type here. await() is
 * how tests wait for answers the app receives on background threads.
 */
package kr.co.drareno.cokehandsup;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

/**
 * The backend stand-in (stubs/backend) for tests. The first time this class loads in a JVM it
 * starts the server on a free port, with a fresh copy of stubs/backend/data, and points
 * cokehandsup.http_domain at it; base.TestCokeHandsUp loads it before the application, hence before
 * common.Constants. The server is loaded outside Robolectric's sandboxes, so every test of the JVM
 * shares it: make your own members (addMember) or compare totals before and after.
 */
public final class TestBackend {
    /**
     * The system property key that holds the started server for the whole JVM.
     */
    private static final String KEY = "cokehandsup.backend";
    /**
     * Set when the class initializes; in every class loader, shared() hands back the same
     * instance.
     */
    private static final Object server = shared();

    private TestBackend() {
    }

    private static Object shared() {
        // Locking the properties object makes check-then-start one step, so loaders initializing
        // at the same time start only one server.
        synchronized (System.getProperties()) {
            Object running = System.getProperties().get(KEY);
            if (running != null) return running;
            try {
                Path source = Paths.get("stubs/backend/data");
                // Falls back to a path one level up when the working directory is below the
                // project root.
                if (!Files.isDirectory(source)) source = Paths.get("../stubs/backend/data");
                // The server works on a temporary copy, so a run never changes the checked-in
                // data.
                Path data = Files.createTempDirectory("backend-data");
                try (Stream<Path> files = Files.walk(source)) {
                    // Walk lists a directory before its contents, so Files.copy creates each
                    // directory, empty, before its files land in it. The source root is skipped
                    // because data already exists.
                    for (Path p : (Iterable<Path>) files::iterator)
                        if (!p.equals(source)) Files.copy(p, data.resolve(source.relativize(p).toString()));
                }
                // At JVM exit the copy is deleted. Reverse order removes files before their
                // directories, and any failure is ignored.
                Runtime.getRuntime().addShutdownHook(new Thread(() -> {
                    try (Stream<Path> files = Files.walk(data)) {
                        files.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
                    } catch (Exception ignored) {
                    }
                }));
                // Loaded by the system class loader with initialization, outside any sandbox, so
                // all tests share one class and one instance.
                Class<?> backend = Class.forName("backend.Backend", true, ClassLoader.getSystemClassLoader());
                Object started = backend.getConstructor(File.class).newInstance(data.toFile());
                // Port 0 lets the server pick a free port, which start returns.
                int port = (Integer) backend.getMethod("start", int.class).invoke(started, 0);
                // Set before Constants loads, so the app's HTTP domain becomes this server's
                // address.
                System.setProperty("cokehandsup.http_domain", "http://127.0.0.1:" + port);
                // Stored only after a successful start; a failure throws and leaves nothing
                // behind, so the next loader tries again.
                System.getProperties().put(KEY, started);
                return started;
            } catch (Exception e) {
                throw new IllegalStateException("backend stand-in did not start", e);
            }
        }
    }

    /**
     * Invokes the first public method with this name and argument count; when overloads share a
     * count, the first one listed wins. An exception from the method comes back as a
     * RuntimeException around its cause, and an unknown name throws IllegalArgumentException.
     */
    private static Object call(String name, Object... args) {
        for (Method m : server.getClass().getMethods()) {
            if (!m.getName().equals(name) || m.getParameterCount() != args.length) continue;
            try {
                return m.invoke(server, args);
            } catch (InvocationTargetException e) {
                throw new RuntimeException(e.getCause());
            } catch (IllegalAccessException e) {
                throw new RuntimeException(e);
            }
        }
        throw new IllegalArgumentException(name);
    }

    /** The server's base URL, the value of Constants.HTTP_DOMAIN. */
    public static String url() {
        return (String) call("baseUrl");
    }

    /** The server's working copy of stubs/backend/data (resources/LOGOSCAN, resources/GAME). */
    public static File dataDir() {
        try {
            // A public field on the server, read directly rather than through call().
            return (File) server.getClass().getField("dataDir").get(server);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    /** Registers a new member; returns its mem_seq. */
    public static String addMember(String nick, int point) {
        // The int is boxed for the varargs, and reflective invoke unboxes it for an int parameter.
        return (String) call("addMember", nick, point);
    }

    /** The member's point total on the server, -1 when unknown. */
    public static int point(String memSeq) {
        return (Integer) call("point", memSeq);
    }

    /** The requests received with this svc (all for null): their parameters plus "path". */
    @SuppressWarnings("unchecked")
    public static List<Map<String, String>> requests(String svc) {
        return (List<Map<String, String>>) call("requests", svc);
    }

    /** Push messages the server sent: "to" (push key) and "msg". */
    @SuppressWarnings("unchecked")
    public static List<Map<String, String>> pushes() {
        return (List<Map<String, String>>) call("pushes");
    }

    /** push_key -> mem_seq of every registered push key. */
    @SuppressWarnings("unchecked")
    public static Map<String, String> pushKeys() {
        return (Map<String, String>) call("pushKeys");
    }

    /** The app versions appUpdate compares with (starting data: 1.0.0 and 1.0.0). Set them back after use. */
    public static void setVersions(String current, String minimum) {
        call("setVersions", current, minimum);
    }

    /**
     * Runs the main looper until done holds, so that AbClient's answers (AsyncTask on background
     * threads, delivered on the main looper) reach the app; fails after 10 seconds.
     */
    public static void await(BooleanSupplier done) {
        // The deadline is 10 seconds of wall-clock time, not looper time.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // Runs everything queued on the main looper, including answers posted from background
            // threads, before the condition is checked.
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for the backend");
            try {
                // A short real sleep gives background threads time to post their answers.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
