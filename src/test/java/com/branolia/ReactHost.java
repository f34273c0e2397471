/*
 * Base class for the Robolectric tests that need a running MainActivity and a React context.
 * Before each test startHost builds the activity, then a ReactApplicationContext backed by a proxy
 * catalyst instance and resumed with that activity. Subclasses then look up modules and view
 * managers from the activity's packages, invoke @ReactMethods reflectively, feed props and
 * commands to views, and read back promises, callbacks and the events list. JsMap and JsArray
 * carry every map and array the tests build or read, because the shadowed Arguments creates them.
 */
package com.branolia;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.CatalystInstance;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.ReadableMapKeySetIterator;
import com.facebook.react.bridge.ReadableType;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.queue.ReactQueueConfiguration;
import com.facebook.react.uimanager.DisplayMetricsHolder;
import com.facebook.react.uimanager.ReactStylesDiffMap;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.ViewManager;
import com.facebook.react.uimanager.events.RCTEventEmitter;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.FutureTask;

/**
 * Plays React Native's host for the tests: its bridge and JS engine can't load on the JVM, so
 * Arguments hands out plain Java maps, a catalyst instance records the events that views and
 * modules send to JS, and the context knows the display and the running MainActivity.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ReactHost.ShadowArguments.class, instrumentedPackages = "com.facebook.react.bridge")
public abstract class ReactHost {

    @Implements(Arguments.class)
    public static class ShadowArguments {
        @Implementation
        protected static WritableMap createMap() {
            return new JsMap();
        }

        @Implementation
        protected static WritableArray createArray() {
            return new JsArray();
        }
    }

    /**
     * One event the emitter received: the target view's id, the event name and its data as a
     * JsMap.
     */
    public static class Event {
        public final int viewId;
        public final String name;
        public final JsMap data;

        Event(int viewId, String name, JsMap data) {
            this.viewId = viewId;
            this.name = name;
            this.data = data;
        }
    }

    protected MainActivity activity;
    protected ReactApplicationContext context;
    protected ThemedReactContext themed;
    /**
     * Filled from whichever thread sends an event, so every access locks the list itself.
     */
    protected final List<Event> events = new ArrayList<Event>();

    @Before
    public void startHost() {
        Application app = RuntimeEnvironment.getApplication();
        // The application's native library directory is pointed at the JVM's temp directory, which
        // exists, before MainActivity is set up.
        app.getApplicationInfo().nativeLibraryDir = System.getProperty("java.io.tmpdir");
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // React Native view code reads window metrics from this static holder, so it is filled
        // from the application's display.
        DisplayMetricsHolder.setWindowDisplayMetrics(app.getResources().getDisplayMetrics());

        final RCTEventEmitter emitter = new RCTEventEmitter() {
            @Override
            public void receiveEvent(int viewId, String name, WritableMap data) {
                synchronized (events) {
                    // The cast holds because the shadowed Arguments creates JsMaps; a map built
                    // any other way would throw ClassCastException here.
                    events.add(new Event(viewId, name, (JsMap) data));
                }
            }

            @Override
            public void receiveTouches(String name, WritableArray touches, WritableArray changed) {
            }
        };
        context = new ReactApplicationContext(app);
        // The catalyst instance is a dynamic proxy that answers by method name alone, since no
        // real bridge can run on the JVM.
        context.initializeWithInstance((CatalystInstance) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[]{CatalystInstance.class}, (proxy, m, args) -> {
                    switch (m.getName()) {
                        case "getJSModule":
                            // Whatever JS module class is asked for, the event emitter comes back,
                            // so view events land in events.
                            return emitter;
                        case "getReactQueueConfiguration":
                            return Proxy.newProxyInstance(getClass().getClassLoader(),
                                    new Class<?>[]{ReactQueueConfiguration.class}, (p, qm, qa) -> null);
                        default:
                            // A proxy returning null from a method declared boolean would throw
                            // NullPointerException on unboxing, so boolean queries get false.
                            return m.getReturnType() == boolean.class ? false : null;
                    }
                }));
        // Resuming the context with the activity makes the activity the context's current one.
        context.onResume(activity);
        // The context view managers get, themed by the activity.
        themed = new ThemedReactContext(context, activity);
    }

    /** The native module that MainActivity's packages hand out under this JS name. */
    @SuppressWarnings("unchecked")
    protected <T extends NativeModule> T module(String name) {
        for (ReactPackage p : activity.getPackages()) {
            List<NativeModule> modules;
            try {
                // Every lookup asks each package to create its modules again; the first module
                // whose JS name matches is returned.
                modules = p.createNativeModules(context);
            } catch (NoClassDefFoundError e) {
                continue; // React Native's own modules need Fresco and OkHttp, not on the JVM here
            }
            for (NativeModule m : modules) {
                if (m.getName().equals(name)) {
                    return (T) m;
                }
            }
        }
        throw new AssertionError("no module " + name);
    }

    /** The view manager that MainActivity's packages hand out under this JS name. */
    @SuppressWarnings("unchecked")
    protected <T extends ViewManager> T manager(String name) {
        for (ReactPackage p : activity.getPackages()) {
            List<ViewManager> managers;
            try {
                // The same search as module, over view managers.
                managers = p.createViewManagers(context);
            } catch (NoClassDefFoundError e) {
                continue; // React Native's own views need Google's support library, not on the JVM here
            }
            for (ViewManager m : managers) {
                if (m.getName().equals(name)) {
                    return (T) m;
                }
            }
        }
        throw new AssertionError("no view manager " + name);
    }

    /** Calls a module's method by its JS name, as the bridge does: only a @ReactMethod. */
    protected static void call(NativeModule module, String name, Object... args) throws Exception {
        // The bridge's own method map is checked first, so a public method without @ReactMethod
        // fails here rather than being called.
        assertTrue(name + " is no @ReactMethod", module.getMethods().containsKey(name));
        // getMethods lists only public methods, inherited ones included; the first with a matching
        // name, annotation and argument count is used whatever the argument types, so overloads of
        // equal arity cannot be told apart.
        for (Method m : module.getClass().getMethods()) {
            if (m.getName().equals(name) && m.isAnnotationPresent(ReactMethod.class)
                    && m.getParameterTypes().length == args.length) {
                // Arguments pass as given: a wrong type fails with IllegalArgumentException, and
                // an exception inside the method comes out wrapped in InvocationTargetException.
                m.invoke(module, args);
                return;
            }
        }
        fail("no " + name + " with " + args.length + " arguments");
    }

    /** Calls it on a thread of its own, as the bridge's native modules thread does, then idles the UI thread. */
    protected static void callFromBridge(NativeModule module, String name, Object... args) throws Exception {
        // The call runs inside a FutureTask so any exception it throws reaches get on the test
        // thread, wrapped in ExecutionException.
        FutureTask<Void> bridge = new FutureTask<Void>(() -> {
            call(module, name, args);
            return null;
        });
        new Thread(bridge).start();
        bridge.get();
        // Once the call has returned, idling runs anything queued on the main looper, so the test
        // sees its effect at once.
        idle();
    }

    /** Sets a view's props, as React Native's UI manager does. */
    @SuppressWarnings("unchecked")
    protected static void props(ViewManager manager, android.view.View view, Object... keyValues) {
        // Key and value pairs become a JsMap and then the diff map the manager reads its props
        // from.
        manager.updateProperties(view, new ReactStylesDiffMap(map(keyValues)));
    }

    /** Sends a command by its JS name with its arguments, as React Native's UI manager does. */
    @SuppressWarnings("unchecked")
    protected static void command(ViewManager manager, android.view.View view, String name, Object... args) {
        // The JS name is turned into the manager's command id through its commands map; the
        // arguments go as a JsArray.
        manager.receiveCommand(view, (Integer) manager.getCommandsMap().get(name), array(args));
    }

    /** A promise that keeps what the module resolves or rejects it with. */
    protected static class Answer implements Promise {
        /**
         * Both fields keep the latest outcome only and neither is cleared, so a reused Answer
         * shows the last resolve and the last reject.
         */
        public Object value;
        public String error;

        public void resolve(Object value) { this.value = value; }
        public void reject(String code, String message) { error = message; }
        /**
         * Rejections given only a throwable keep its message.
         */
        public void reject(String code, Throwable e) { error = e.getMessage(); }
        public void reject(String code, String message, Throwable e) { error = message; }
        public void reject(String message) { error = message; }
        public void reject(Throwable e) { error = e.getMessage(); }
    }

    protected static void idle() {
        // Runs every task now due on Robolectric's main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The latest event of that name, waiting up to five seconds for one from another thread. */
    protected Event awaitEvent(String name) throws InterruptedException {
        // 500 rounds of 10 ms make the five seconds; each round idles first so UI-thread tasks
        // that send events get to run.
        for (int i = 0; i < 500; i++) {
            idle();
            Event e = lastEvent(name);
            if (e != null) {
                return e;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no event " + name);
    }

    protected Event lastEvent(String name) {
        synchronized (events) {
            // Searched newest first, so a repeated event name yields its latest data.
            for (int i = events.size() - 1; i >= 0; i--) {
                if (events.get(i).name.equals(name)) {
                    return events.get(i);
                }
            }
        }
        return null;
    }

    public static JsMap map(Object... keyValues) {
        JsMap map = new JsMap();
        // Arguments come in key and value pairs; an odd count throws
        // ArrayIndexOutOfBoundsException and a non-String key ClassCastException.
        for (int i = 0; i < keyValues.length; i += 2) {
            map.put((String) keyValues[i], keyValues[i + 1]);
        }
        return map;
    }

    public static JsArray array(Object... items) {
        JsArray array = new JsArray();
        for (Object item : items) {
            array.add(item);
        }
        return array;
    }

    static ReadableType typeOf(Object value) {
        // Checked in this order; anything not null, Boolean, Number, String or ReadableArray
        // counts as a Map, a plain Java list included.
        if (value == null) {
            return ReadableType.Null;
        } else if (value instanceof Boolean) {
            return ReadableType.Boolean;
        } else if (value instanceof Number) {
            return ReadableType.Number;
        } else if (value instanceof String) {
            return ReadableType.String;
        }
        return value instanceof ReadableArray ? ReadableType.Array : ReadableType.Map;
    }

    /** A JS object as a plain Java map. */
    public static class JsMap extends HashMap<String, Object> implements WritableMap {
        /**
         * hasKey is true for a key put with a null value, while isNull is true both for that key
         * and for a missing one.
         */
        public boolean hasKey(String key) { return containsKey(key); }
        public boolean isNull(String key) { return get(key) == null; }
        /**
         * A missing key makes getBoolean and getInt throw NullPointerException on unboxing, and
         * getInt truncates a double such as 2.7 to 2.
         */
        public boolean getBoolean(String key) { return (Boolean) get(key); }
        public double getDouble(String key) { return ((Number) get(key)).doubleValue(); }
        public int getInt(String key) { return ((Number) get(key)).intValue(); }
        public String getString(String key) { return (String) get(key); }
        public ReadableArray getArray(String key) { return (ReadableArray) get(key); }
        public ReadableMap getMap(String key) { return (ReadableMap) get(key); }
        public ReadableType getType(String key) { return typeOf(get(key)); }
        /**
         * The iterator walks the live key set, so changing the map while iterating can make
         * nextKey throw ConcurrentModificationException.
         */
        public ReadableMapKeySetIterator keySetIterator() {
            final Iterator<String> it = keySet().iterator();
            return new ReadableMapKeySetIterator() {
                public boolean hasNextKey() { return it.hasNext(); }
                public String nextKey() { return it.next(); }
            };
        }
        public void putNull(String key) { put(key, null); }
        public void putBoolean(String key, boolean value) { put(key, value); }
        public void putDouble(String key, double value) { put(key, value); }
        public void putInt(String key, int value) { put(key, value); }
        public void putString(String key, String value) { put(key, value); }
        public void putArray(String key, WritableArray value) { put(key, value); }
        public void putMap(String key, WritableMap value) { put(key, value); }
        /**
         * merge copies every entry, but only from a JsMap; any other ReadableMap fails the cast.
         */
        public void merge(ReadableMap source) { putAll((JsMap) source); }
    }

    /** A JS array as a plain Java list. */
    public static class JsArray extends ArrayList<Object> implements WritableArray {
        /**
         * An index past the end throws IndexOutOfBoundsException; numbers keep the boxed type they
         * were pushed with, and the getters convert through Number.
         */
        public boolean isNull(int index) { return get(index) == null; }
        public boolean getBoolean(int index) { return (Boolean) get(index); }
        public double getDouble(int index) { return ((Number) get(index)).doubleValue(); }
        public int getInt(int index) { return ((Number) get(index)).intValue(); }
        public String getString(int index) { return (String) get(index); }
        public ReadableArray getArray(int index) { return (ReadableArray) get(index); }
        public ReadableMap getMap(int index) { return (ReadableMap) get(index); }
        public ReadableType getType(int index) { return typeOf(get(index)); }
        public void pushNull() { add(null); }
        public void pushBoolean(boolean value) { add(value); }
        public void pushDouble(double value) { add(value); }
        public void pushInt(int value) { add(value); }
        public void pushString(String value) { add(value); }
        public void pushArray(WritableArray value) { add(value); }
        public void pushMap(WritableMap value) { add(value); }
    }
}
