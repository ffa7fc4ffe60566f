/*
 * Stand-in for the Qt program's C++ half (a host program, not rebuilt here). Robolectric shadows
 * in this package answer the project's `native` methods: each call is kept here with its
 * arguments and logged, and queries answer from the plain rules below, which a test may change.
 */
package qtstandin;

import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class QtHost {
    /** Rules the C++ half would apply; tests may change them. */
    public static final Set<String> blockedUrls = new HashSet<>();
    public static boolean verifySslCertificate;
    public static boolean production;
    public static boolean debug;
    public static String devAppKey;
    public static String devAppSecret;
    public static String prodAppKey;
    public static String prodAppSecret;
    public static String senderId;

    private static final List<Object[]> calls = new ArrayList<>();

    static {
        reset();
    }

    private QtHost() { }

    /** Keeps and logs one native call: its name followed by its arguments. */
    public static synchronized void record(String name, Object... args) {
        Object[] call = new Object[args.length + 1];
        call[0] = name;
        System.arraycopy(args, 0, call, 1, args.length);
        calls.add(call);
        Log.i("QtHost", name + Arrays.toString(args));
    }

    /** The arguments of every kept call of the named native, oldest first. */
    public static synchronized List<Object[]> calls(String name) {
        List<Object[]> found = new ArrayList<>();
        for (Object[] call : calls) {
            if (call[0].equals(name)) {
                found.add(Arrays.copyOfRange(call, 1, call.length));
            }
        }
        return found;
    }

    /** The arguments of the newest call of the named native, or null when there was none. */
    public static synchronized Object[] last(String name) {
        List<Object[]> found = calls(name);
        return found.isEmpty() ? null : found.get(found.size() - 1);
    }

    public static boolean shouldStartLoad(String url) {
        return !blockedUrls.contains(url);
    }

    /** Forgets the calls and restores the rules. */
    public static synchronized void reset() {
        calls.clear();
        blockedUrls.clear();
        verifySslCertificate = true;
        production = false;
        debug = false;
        devAppKey = "ua-dev-key";
        devAppSecret = "ua-dev-secret";
        prodAppKey = "ua-prod-key";
        prodAppSecret = "ua-prod-secret";
        senderId = "ua-sender-id";
    }
}
