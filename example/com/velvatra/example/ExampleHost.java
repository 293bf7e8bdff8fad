/*
 * Drives SDK entry points from a text script inside one Robolectric test, the way Unity would call
 * them. run builds an Activity, publishes it through UnityPlayer.currentActivity when that class
 * exists, and then reads the script line by line. Each line is split into words: "wait" lines
 * advance the main looper, and every other line goes to call, which finds the class and static
 * method by reflection and fills its parameters through convert. Interface parameters get printing
 * proxies, so every event the SDK sends back appears on standard output next to the echoed script
 * lines.
 */
package com.velvatra.example;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;

import java.io.File;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import static org.robolectric.Shadows.shadowOf;

/**
 * Plays Unity's part under Robolectric: builds an activity, hands it to the Unity stand-in and
 * runs a script of lines "Class.method arg ..." (Class: MCUnityPlugin or VELVATRA) and "wait MS".
 * Run it with example/run.sh (README, "Start").
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleHost {

    /**
     * Prefixes tried for the class part of a script target, so "VELVATRA.init" looks up
     * com.velvatra.unitybridge.VELVATRA and com.velvatra.core.api.VELVATRA; the class must be in
     * one of these packages.
     */
    static final String[] PACKAGES = {"com.velvatra.unitybridge.", "com.velvatra.core.api."};

    /**
     * Set by run before any script line executes; convert passes it for every Context parameter.
     */
    Activity activity;

    @Test
    public void run() throws Exception {
        // Sends android.util.Log output to standard output, so SDK logs appear between the
        // script's > and < lines.
        ShadowLog.stream = System.out;
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        try {
            // A static field write through reflection (null receiver), so code that reads
            // UnityPlayer.currentActivity sees the Robolectric activity.
            Class.forName("com.unity3d.player.UnityPlayer").getField("currentActivity").set(null, activity);
        } catch (ClassNotFoundException ignored) {
            // the Unity stand-in is not in the build yet
        }
        // The script path comes from the example.script system property, relative to the working
        // directory, and falls back to the sample script.
        File script = new File(System.getProperty("example.script", "example/sample.script"));
        for (String line : Files.readAllLines(script.toPath())) {
            line = line.trim();
            // Blank lines and lines starting with # are the script's comments.
            if (line.isEmpty() || line.startsWith("#")) continue;
            System.out.println("> " + line);
            List<String> words = split(line);
            // The first word picks the action: "wait MS" runs the looper for MS milliseconds, and
            // anything else is Class.method followed by its arguments, e.g. "MCUnityPlugin.loadAd
            // u1" becomes call("MCUnityPlugin.loadAd", [u1]).
            if (words.get(0).equals("wait")) {
                runMainLooper(Long.parseLong(words.get(1)));
            } else {
                call(words.get(0), words.subList(1, words.size()));
            }
        }
        // Gives callbacks posted by the last script line about 200 ms to run and print before the
        // test ends.
        runMainLooper(200);
    }

    /** Runs the main looper, and its clock, for about ms of real time. */
    void runMainLooper(long ms) throws InterruptedException {
        // Each pass advances the looper clock by 10 ms and then sleeps 10 ms of real time, so
        // tasks posted from other threads can arrive; for ms = 200 there are at most 20 passes,
        // and the looper clock moves no further than real time did.
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
    }

    /** Calls the static method whose parameters fit the arguments and prints what it returned. */
    void call(String target, List<String> args) throws Exception {
        // The target must contain a dot; the class part is everything before the first dot.
        int dot = target.indexOf('.');
        Class<?> cls = null;
        // Every prefix is tried, so if both packages hold the class, the later one replaces the
        // earlier.
        for (String pkg : PACKAGES) {
            try {
                cls = Class.forName(pkg + target.substring(0, dot));
            } catch (ClassNotFoundException ignored) {
            }
        }
        if (cls == null) throw new ClassNotFoundException(target.substring(0, dot));
        String name = target.substring(dot + 1);
        Method best = null;
        Object[] bestValues = null;
        // Among public methods of that name, inherited ones included, the winner is the one that
        // convert accepts and that has the most parameters; a tie keeps the first one found. For
        // args [u1], both f(String) and f(Context, String, Listener) fit, because Context and
        // interface parameters take no script word, so the three-parameter method is chosen.
        for (Method m : cls.getMethods()) {
            Object[] values = m.getName().equals(name) ? convert(m.getParameterTypes(), args) : null;
            if (values != null && (best == null || m.getParameterCount() > best.getParameterCount())) {
                best = m;
                bestValues = values;
            }
        }
        if (best == null) throw new NoSuchMethodException(target + " with " + args.size() + " argument(s)");
        // The method is invoked with a null receiver, so only static methods can be called this
        // way.
        Object result = best.invoke(null, bestValues);
        // Void methods print "< void"; others print String.valueOf of the result, e.g. "< true" or
        // "< null".
        System.out.println("< " + (best.getReturnType() == void.class ? "void" : String.valueOf(result)));
    }

    /** The arguments for these parameter types, or null when they do not fit. */
    Object[] convert(Class<?>[] types, List<String> args) {
        // next is the index of the next script word to consume; parameters that are filled without
        // a word do not move it.
        Object[] values = new Object[types.length];
        int next = 0;
        try {
            for (int i = 0; i < types.length; i++) {
                Class<?> t = types[i];
                // Context and its subclasses, Activity included, get the activity, and interfaces
                // outside java.* get a printing proxy, so listener parameters need no script word.
                if (Context.class.isAssignableFrom(t)) {
                    values[i] = activity;
                    continue;
                }
                if (t.isInterface() && !t.getName().startsWith("java.")) {
                    values[i] = printingProxy(t);
                    continue;
                }
                // A String[] only as the last parameter takes all remaining words, possibly none.
                if (t == String[].class && i == types.length - 1) {
                    values[i] = args.subList(next, args.size()).toArray(new String[0]);
                    next = args.size();
                    continue;
                }
                // Running out of words means this overload needs more arguments than the line
                // gives.
                if (next >= args.size()) return null;
                String a = args.get(next++);
                // The word null gives a null String or Object. Booleans accept only the exact
                // words true and false, and any other parameter type rejects the method.
                if (t == String.class || t == Object.class) values[i] = a.equals("null") ? null : a;
                else if (t == int.class) values[i] = Integer.parseInt(a);
                else if (t == long.class) values[i] = Long.parseLong(a);
                else if (t == float.class) values[i] = Float.parseFloat(a);
                else if (t == double.class) values[i] = Double.parseDouble(a);
                else if (t == boolean.class && (a.equals("true") || a.equals("false"))) values[i] = Boolean.parseBoolean(a);
                else return null;
            }
        } catch (NumberFormatException e) {
            // An unparsable number rejects only this overload, so call goes on to the others.
            return null;
        }
        // Leftover words also reject the method: args [a, b] do not fit f(String).
        return next == args.size() ? values : null;
    }

    /**
     * Implements any listener interface by printing each call: "[Type.method] arg" for one
     * argument, Arrays.toString for several, and nothing after the bracket for none. Calls on
     * BackgroundCallback print as "[background] ...". Every callback returns null.
     */
    Object printingProxy(final Class<?> type) {
        return Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, new InvocationHandler() {
            @Override
            public Object invoke(Object proxy, Method method, Object[] args) {
                // equals and hashCode use identity, and toString gives the interface's simple
                // name, so the proxy can sit in sets and logs without printing.
                if (method.getDeclaringClass() == Object.class) {
                    return method.getName().equals("equals") ? proxy == args[0]
                            : method.getName().equals("hashCode") ? System.identityHashCode(proxy) : type.getSimpleName();
                }
                String text = args == null ? "" : args.length == 1 ? String.valueOf(args[0]) : Arrays.toString(args);
                boolean background = type.getSimpleName().equals("BackgroundCallback");
                System.out.println((background ? "[background] " : "[" + type.getSimpleName() + "." + method.getName() + "] ") + text);
                return null;
            }
        });
    }

    static List<String> split(String line) {
        List<String> words = new ArrayList<>();
        // A double-quoted run followed by a space or the end of the line becomes one word without
        // its quotes, e.g. VELVATRA.setUserId "a b" gives [VELVATRA.setUserId, a b]. Any other run
        // of non-space characters, quotes included, is a word as it stands.
        Matcher m = Pattern.compile("\"([^\"]*)\"(?=\\s|$)|(\\S+)").matcher(line);
        while (m.find()) words.add(m.group(1) != null ? m.group(1) : m.group(2));
        return words;
    }
}
