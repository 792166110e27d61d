/*
 * Drives the VPN core library entirely through reflection and dynamic proxies, so no generated
 * core type is referenced at compile time. start runs one-time setup, builds a command server from
 * two proxies, starts the service with a JSON config and then attaches a log client that forwards
 * core warnings to diagnostics; stop tears these down in reverse. PlatformHandler answers the
 * core's platform calls: it protects sockets, opens the tun device through the service, lists
 * interfaces and CA certificates, and watches the default network. CommandHandler answers
 * service-control calls. Static helpers resolve each member under its lower- or upper-case-first
 * name, set properties through setters or public fields, and wrap Java lists as the core's
 * iterator interfaces. Setup state is a static flag shared by every instance in the process.
 */
package ru.velvirel.vpn;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.os.Build;
import android.system.OsConstants;
import android.util.Base64;
import android.util.Log;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;

/**
 * Holds the command server and log client that start creates so that stop can close them; each
 * instance writes to its own diagnostics object built from the server id.
 */
final class LibboxRuntime {
    private static final String TAG = "LibboxRuntime";

    private final StandaloneVpnService service;
    private final VpnCoreDiagnostics diagnostics;

    /**
     * Null before start reaches newCommandServer and again after stop; stop uses null to skip
     * server shutdown.
     */
    private Object commandServer;
    private Object logClient;
    /**
     * Set by stop and read by startLogCapture, both under this instance's lock, so a log client is
     * never connected after stop has run.
     */
    private boolean stopped;

    /**
     * Process-wide and set only after the core's setup call returns without throwing, so a failed
     * setup is attempted again on the next checkConfig or start.
     */
    private static boolean setupDone;

    LibboxRuntime(StandaloneVpnService service, String serverId) {
        this.service = service;
        this.diagnostics = new VpnCoreDiagnostics(service, serverId);
    }

    /**
     * Validates a JSON config with the core's static checkConfig; setup runs first so the core is
     * initialised even when no service has started. A rejection is rethrown as the core's own
     * exception, not the reflective wrapper.
     */
    static void checkConfig(StandaloneVpnService service, String json) throws Exception {
        setupLibbox(service);

        Class<?> libbox = Class.forName("io.nekohasekai.libbox.Libbox");

        // findMethod tries checkConfig and then CheckConfig with a single String parameter.
        Method checkConfig = findMethod(
            libbox,
            "checkConfig",
            String.class
        );

        try {
            checkConfig.invoke(null, json);
        } catch (InvocationTargetException error) {
            throw unwrap(error);
        }
    }

    /**
     * Order matters: setup, then both proxies, then server creation and start, then the service
     * load, and log capture last. Any exception propagates to the caller and may leave
     * commandServer set, so stop can still close a half-started server.
     */
    void start(String json) throws Exception {
        service.publishStage("Подготовка VPN-ядра...");

        setupLibbox(service);

        Class<?> commandHandlerClass =
            Class.forName("io.nekohasekai.libbox.CommandServerHandler");

        Class<?> platformInterfaceClass =
            Class.forName("io.nekohasekai.libbox.PlatformInterface");

        // Proxies let this class implement the core's callback interfaces without compiling
        // against them; methods the handlers don't recognise return a type default.
        Object commandHandler = Proxy.newProxyInstance(
            commandHandlerClass.getClassLoader(),
            new Class<?>[]{commandHandlerClass},
            new CommandHandler(service)
        );

        Object platformInterface = Proxy.newProxyInstance(
            platformInterfaceClass.getClassLoader(),
            new Class<?>[]{platformInterfaceClass},
            new PlatformHandler(service, diagnostics)
        );

        service.publishStage("Запуск command server...");

        // Uses a public constructor when the core has one, otherwise a static factory; see
        // newCommandServer.
        commandServer = newCommandServer(
            commandHandlerClass,
            platformInterfaceClass,
            commandHandler,
            platformInterface
        );

        // invoke matches by name and argument count, so this resolves start or Start with no
        // arguments.
        invoke(commandServer, "start");

        service.publishStage("Запуск VPN-сервиса...");

        // A freshly constructed OverrideOptions carries only its default field values; no override
        // is set here.
        Object overrideOptions = newInstance(
            "io.nekohasekai.libbox.OverrideOptions"
        );

        invoke(
            commandServer,
            "startOrReloadService",
            json,
            overrideOptions
        );

        // Runs only after the service loaded successfully; its own failures are recorded and
        // logged, never thrown, so a missing log stream does not fail start.
        startLogCapture();
    }

    /**
     * Synchronized with stop: if stop already ran, no client is created; otherwise stop waits
     * until the client is stored in logClient and can disconnect it.
     */
    private synchronized void startLogCapture() {
        if (stopped) {
            return;
        }
        try {
            Class<?> libbox =
                Class.forName("io.nekohasekai.libbox.Libbox");
            Class<?> handlerClass =
                Class.forName("io.nekohasekai.libbox.CommandClientHandler");
            Object options =
                newInstance("io.nekohasekai.libbox.CommandClientOptions");
            // The log command id is read from the core's static CommandLog field and registered on
            // the client options so the client subscribes to log output.
            int logCommand =
                libbox.getField("CommandLog").getInt(null);
            invoke(options, "addCommand", logCommand);
            // Handles the client callbacks by name: connect and disconnect events go to
            // diagnostics, writeLogs hands its iterator argument to readCoreLogs. Every call
            // returns a default for its return type, because a proxy returning null for a
            // primitive return type throws NullPointerException.
            InvocationHandler logHandler = (proxy, method, args) -> {
                String name = method.getName();
                switch (name) {
                    case "connected":
                        diagnostics.record("log_stream_connected");
                        break;
                    case "disconnected":
                        diagnostics.record(
                            "log_stream_disconnected"
                        );
                        break;
                    case "writeLogs":
                        readCoreLogs(args[0]);
                        break;
                }
                return defaultValue(method.getReturnType());
            };
            Object handler = Proxy.newProxyInstance(
                handlerClass.getClassLoader(),
                new Class<?>[]{handlerClass},
                logHandler
            );
            // The parameter type is the concrete class of the options object built above, which
            // must match the factory's declared parameter exactly.
            Method newCommandClient = findMethod(
                libbox,
                "newCommandClient",
                handlerClass,
                options.getClass()
            );
            // Static factory, so the target is null.
            logClient = newCommandClient.invoke(
                null,
                handler,
                options
            );
            invoke(logClient, "connect");
        } catch (Exception error) {
            diagnostics.record("log_stream_unavailable");
            Log.w(TAG, "Core log capture unavailable", error);
        }
    }

    /**
     * Drains one batch of log entries through the core's LogIterator hasNext/next. Any failure
     * ends the batch, records a read error and leaves later batches unaffected.
     */
    private void readCoreLogs(Object iterator) {
        try {
            Class<?> logIteratorClass =
                Class.forName("io.nekohasekai.libbox.LogIterator");
            Method hasNext = findMethod(logIteratorClass, "hasNext");
            Method next = findMethod(logIteratorClass, "next");
            while (Boolean.TRUE.equals(
                hasNext.invoke(iterator)
            )) {
                Object message = next.invoke(iterator);
                int level = ((Number) call(
                    message,
                    "getLevel"
                )).intValue();
                // Only entries whose numeric level is 3 or lower become diagnostics warnings; for
                // example level 2 is forwarded and level 4 is dropped.
                if (level <= 3) {
                    diagnostics.recordWarning(
                        (String) call(message, "getMessage")
                    );
                }
            }
        } catch (Exception error) {
            diagnostics.record("log_stream_read_error");
            Log.w(TAG, "Core log capture read failed", error);
        }
    }

    /**
     * Marks the runtime stopped first so a concurrent log setup bails out, then closes
     * diagnostics, disconnects the log client, and shuts the server down with closeService
     * followed by close. Each step's failure is logged and not rethrown, so later steps still run.
     * A second call finds both fields null and only closes diagnostics again.
     */
    synchronized void stop() {
        stopped = true;
        diagnostics.close();
        if (logClient != null) {
            try {
                invoke(logClient, "disconnect");
            } catch (Exception error) {
                Log.w(TAG, "Core log client disconnect failed", error);
            }
            logClient = null;
        }
        if (commandServer == null) {
            return;
        }

        try {
            // The service is closed before the server that hosts it; a failure here does not
            // prevent close below.
            invoke(commandServer, "closeService");
        } catch (Exception error) {
            Log.w(TAG, "closeService failed", error);
        }

        try {
            invoke(commandServer, "close");
        } catch (Exception error) {
            Log.w(TAG, "close failed", error);
        }

        commandServer = null;
    }

    /**
     * Configures the core's base, working and temp paths once per process. The flag is set only
     * after the reflective setup call returns, and a failure in that call propagates wrapped in
     * InvocationTargetException because it is not unwrapped here.
     */
    private static void setupLibbox(
        StandaloneVpnService service
    ) throws Exception {
        if (setupDone) {
            return;
        }

        File base = service.getFilesDir();
        // getExternalFilesDir returns null when shared storage is unavailable; the working path
        // then falls back to a work folder under the internal files directory.
        File work = service.getExternalFilesDir(null);
        File temp = service.getCacheDir();

        if (work == null) {
            work = new File(base, "work");
        }

        // The mkdirs results are ignored: directories that already exist are fine, and a directory
        // that can't be created only shows up when the core uses it.
        base.mkdirs();
        work.mkdirs();
        temp.mkdirs();

        // set skips properties it cannot find, so an option missing from the core's SetupOptions
        // silently keeps its default.
        Object options = newInstance(
            "io.nekohasekai.libbox.SetupOptions"
        );

        set(options, "basePath", base.getAbsolutePath());
        set(options, "workingPath", work.getAbsolutePath());
        set(options, "tempPath", temp.getAbsolutePath());
        set(options, "fixAndroidStack", true);
        set(options, "logMaxLines", 1000);
        set(options, "debug", false);

        Class<?> libbox =
            Class.forName("io.nekohasekai.libbox.Libbox");

        Method setup = findMethod(
            libbox,
            "setup",
            options.getClass()
        );

        setup.invoke(null, options);

        setupDone = true;
    }

    /**
     * Creates the command server from the handler and platform proxies. Only NoSuchMethodException
     * from the constructor lookup selects the static newCommandServer or NewCommandServer factory;
     * a missing CommandServer class, or an exception thrown by the constructor, propagates
     * unchanged.
     */
    private static Object newCommandServer(
        Class<?> commandHandlerClass,
        Class<?> platformInterfaceClass,
        Object commandHandler,
        Object platformInterface
    ) throws Exception {
        try {
            Class<?> commandServerClass =
                Class.forName(
                    "io.nekohasekai.libbox.CommandServer"
                );

            Constructor<?> constructor =
                commandServerClass.getConstructor(
                    commandHandlerClass,
                    platformInterfaceClass
                );

            return constructor.newInstance(
                commandHandler,
                platformInterface
            );
        } catch (NoSuchMethodException ignored) {
            Class<?> libbox =
                Class.forName("io.nekohasekai.libbox.Libbox");

            Method newCommandServer = findMethod(
                libbox,
                "newCommandServer",
                commandHandlerClass,
                platformInterfaceClass
            );

            return newCommandServer.invoke(
                null,
                commandHandler,
                platformInterface
            );
        }
    }

    /**
     * Requires a public no-argument constructor; checked exceptions from the constructor arrive
     * wrapped in InvocationTargetException.
     */
    private static Object newInstance(
        String className
    ) throws Exception {
        Class<?> clazz = Class.forName(className);

        Constructor<?> constructor =
            clazz.getConstructor();

        return constructor.newInstance();
    }

    /**
     * Reports the system proxy as neither available nor enabled. Returns null if the status object
     * can't be built, and the proxy hands that null back to the core.
     */
    private static Object systemProxyStatus() {
        try {
            Object status = newInstance(
                "io.nekohasekai.libbox.SystemProxyStatus"
            );

            set(status, "available", false);
            set(status, "enabled", false);

            return status;
        } catch (Exception error) {
            Log.w(TAG, "SystemProxyStatus creation failed", error);
            return null;
        }
    }

    /**
     * Calls an instance method picked by name and argument count only; boxed arguments such as an
     * Integer are unboxed by Method.invoke for primitive parameters. The core's exception is
     * rethrown in place of the reflective wrapper.
     */
    private static Object invoke(
        Object target,
        String name,
        Object... args
    ) throws Exception {
        Method method =
            findCompatibleMethod(target.getClass(), name, args);

        try {
            return method.invoke(target, args);
        } catch (InvocationTargetException error) {
            throw unwrap(error);
        }
    }

    /**
     * Returns the cause when it is an Exception; an Error cause, or a missing cause, leaves the
     * wrapper itself to be thrown.
     */
    private static Exception unwrap(
        InvocationTargetException error
    ) {
        Throwable cause = error.getCause();

        if (cause instanceof Exception) {
            return (Exception) cause;
        }

        return error;
    }

    /**
     * Exact-signature lookup, first under the given name and then with its first letter
     * upper-cased; when both are missing, the second lookup's NoSuchMethodException is thrown.
     */
    private static Method findMethod(
        Class<?> type,
        String name,
        Class<?>... parameters
    ) throws Exception {
        try {
            return type.getMethod(name, parameters);
        } catch (NoSuchMethodException ignored) {
            return type.getMethod(
                upperFirst(name),
                parameters
            );
        }
    }

    /**
     * Scans public methods for the name or its upper-first form with the same parameter count and
     * returns the first one getMethods yields; parameter types are not compared. For example,
     * invoke(options, "addCommand", 5) matches addCommand or AddCommand with one parameter.
     */
    private static Method findCompatibleMethod(
        Class<?> type,
        String name,
        Object[] args
    ) throws Exception {
        String upper = upperFirst(name);

        for (Method method : type.getMethods()) {
            boolean sameName =
                method.getName().equals(name)
                    || method.getName().equals(upper);

            if (
                sameName
                    && method.getParameterTypes().length
                    == args.length
            ) {
                return method;
            }
        }

        throw new NoSuchMethodException(
            type.getName() + "." + name
        );
    }

    /**
     * Upper-cases only the first character, e.g. checkConfig becomes CheckConfig; null and empty
     * strings are returned unchanged.
     */
    private static String upperFirst(String value) {
        if (value == null || value.isEmpty()) {
            return value;
        }

        return Character.toUpperCase(value.charAt(0))
            + value.substring(1);
    }

    /**
     * Calls the first public no-argument method that exists among the given names, in order, e.g.
     * getMTU before getMtu. An exception thrown by the method itself is not caught here and
     * escapes wrapped in InvocationTargetException; if no name exists, NoSuchMethodException
     * carries the class name.
     */
    private static Object call(
        Object target,
        String... names
    ) throws Exception {
        for (String name : names) {
            try {
                Method method =
                    target.getClass().getMethod(name);

                return method.invoke(target);
            } catch (NoSuchMethodException ignored) {
                // Try the next generated accessor name.
            }
        }

        throw new NoSuchMethodException(
            target.getClass().getName()
        );
    }

    /**
     * Builds the setter name, e.g. basePath gives setBasePath and MTU gives setMTU, then tries
     * each public one-argument method of that name until one accepts the value. When none succeeds
     * it falls back to a public field of the exact name, and if that fails too the property is
     * skipped without error. name must be non-empty, since charAt(0) runs outside any try.
     */
    private static void set(
        Object target,
        String name,
        Object value
    ) {
        String setter =
            "set"
                + Character.toUpperCase(name.charAt(0))
                + name.substring(1);

        for (Method method : target.getClass().getMethods()) {
            if (
                method.getName().equals(setter)
                    && method.getParameterTypes().length == 1
            ) {
                try {
                    method.invoke(target, value);
                    return;
                } catch (Exception ignored) {
                    // Try another matching setter or the public field.
                }
            }
        }

        try {
            Field field =
                target.getClass().getField(name);

            field.set(target, value);
        } catch (Exception ignored) {
            // Unknown properties are skipped.
        }
    }

    /**
     * Returns the fallback for null and for any non-Boolean value.
     */
    private static boolean asBoolean(
        Object value,
        boolean fallback
    ) {
        return value instanceof Boolean
            ? (Boolean) value
            : fallback;
    }

    /**
     * Returns the fallback for null and for non-numbers; a Long is narrowed with intValue.
     */
    private static int asInt(
        Object value,
        int fallback
    ) {
        return value instanceof Number
            ? ((Number) value).intValue()
            : fallback;
    }

    /**
     * Supplies proxy return values: null for reference types and zero or false for primitives.
     * void.class counts as primitive, matches no branch and reaches the final null, which a void
     * proxy method accepts.
     */
    private static Object defaultValue(Class<?> type) {
        if (!type.isPrimitive()) {
            return null;
        }

        if (type == boolean.class) {
            return false;
        }

        if (type == int.class) {
            return 0;
        }

        if (type == long.class) {
            return 0L;
        }

        if (type == short.class) {
            return (short) 0;
        }

        if (type == byte.class) {
            return (byte) 0;
        }

        if (type == float.class) {
            return 0F;
        }

        if (type == double.class) {
            return 0D;
        }

        if (type == char.class) {
            return '\0';
        }

        return null;
    }

    /**
     * Lists the core's view of network interfaces by joining each ConnectivityManager network to
     * the Java NetworkInterface with the same name. A network is skipped when it lacks link
     * properties, capabilities or an interface name, or has no matching Java interface; a
     * conversion failure is logged and skips only that network. Without a ConnectivityManager the
     * iterator is empty.
     */
    private static Object newNetworkInterfaceIterator(
            StandaloneVpnService service
    ) throws Exception {
        List<Object> result = new ArrayList<>();
        ConnectivityManager connectivity =
                (ConnectivityManager) service.getSystemService(Context.CONNECTIVITY_SERVICE);
        Enumeration<NetworkInterface> interfaces =
                NetworkInterface.getNetworkInterfaces();
        // getNetworkInterfaces may return null when no interfaces are found; an empty list keeps
        // the matching loop simple.
        List<NetworkInterface> javaInterfaces = interfaces == null
                ? Collections.emptyList()
                : Collections.list(interfaces);

        if (connectivity != null) {
            for (Network network : connectivity.getAllNetworks()) {
                LinkProperties link = connectivity.getLinkProperties(network);
                NetworkCapabilities capabilities = connectivity.getNetworkCapabilities(network);
                if (link == null || capabilities == null || link.getInterfaceName() == null) {
                    continue;
                }
                NetworkInterface javaInterface = null;
                for (NetworkInterface candidate : javaInterfaces) {
                    if (link.getInterfaceName().equals(candidate.getName())) {
                        javaInterface = candidate;
                        break;
                    }
                }
                if (javaInterface == null) {
                    continue;
                }
                try {
                    result.add(toLibboxNetworkInterface(javaInterface, link, capabilities));
                } catch (Exception error) {
                    Log.w(TAG, "network interface conversion failed", error);
                }
            }
        }
        return iteratorProxy("io.nekohasekai.libbox.NetworkInterfaceIterator", result);
    }

    /**
     * Fills a core NetworkInterface from the Java interface and the network's properties. Metered
     * is the inverse of NOT_METERED. The type checks Wi-Fi, then cellular, then Ethernet, so a
     * network reporting both Wi-Fi and cellular transports is typed Wi-Fi; anything else is Other.
     * Each type constant is read from the core, with 0 to 3 used when that constant is absent.
     */
    private static Object toLibboxNetworkInterface(
            NetworkInterface javaInterface,
            LinkProperties link,
            NetworkCapabilities capabilities
    ) throws Exception {
        Object result = newInstance("io.nekohasekai.libbox.NetworkInterface");
        set(result, "index", javaInterface.getIndex());
        set(result, "name", javaInterface.getName());
        set(result, "MTU", javaInterface.getMTU());
        set(result, "addresses", stringIterator(interfaceAddresses(javaInterface)));
        set(result, "DNSServer", stringIterator(dnsServers(link)));
        set(result, "metered", !capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED));
        set(result, "flags", networkFlags(javaInterface, capabilities));
        int type = libboxInterfaceType("InterfaceTypeOther", 3);
        if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
            type = libboxInterfaceType("InterfaceTypeWIFI", 0);
        } else if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
            type = libboxInterfaceType("InterfaceTypeCellular", 1);
        } else if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) {
            type = libboxInterfaceType("InterfaceTypeEthernet", 2);
        }
        set(result, "type", type);
        return result;
    }

    /**
     * Finds the current default network and pushes its interface name and index to the core's
     * monitor. When nothing is found the core receives name "" and index -1. The service learns
     * the underlying network, possibly null, before the monitor is called, even if detection
     * threw.
     */
    private static void updateDefaultInterface(
            Object monitor,
            StandaloneVpnService service
    ) {
        String name = "";
        int index = -1;
        Network network = null;
        LinkProperties link = null;
        try {
            ConnectivityManager connectivity =
                    (ConnectivityManager) service.getSystemService(Context.CONNECTIVITY_SERVICE);
            network = connectivity == null ? null : defaultNetwork(connectivity);
            link = network == null ? null : connectivity.getLinkProperties(network);
            if (link != null && link.getInterfaceName() != null) {
                name = link.getInterfaceName();
                NetworkInterface javaInterface = NetworkInterface.getByName(name);
                if (javaInterface != null) {
                    index = javaInterface.getIndex();
                }
            }
        } catch (Exception error) {
            Log.w(TAG, "default interface detection failed", error);
        }
        service.updateUnderlyingNetwork(network);
        // Looked up with the exact lower-case name and a (String, int, boolean, boolean)
        // signature; both booleans are passed as false. Failure is logged only, and the service
        // message is sent only on success.
        try {
            Method method = monitor.getClass().getMethod(
                    "updateDefaultInterface",
                    String.class,
                    int.class,
                    boolean.class,
                    boolean.class
            );
            method.invoke(monitor, name, index, false, false);
            service.onCoreMessage("default interface: " + name + " #" + index);
        } catch (Exception error) {
            Log.w(TAG, "default interface update failed", error);
        }
    }

    /**
     * Starts a daemon thread that re-sends the default interface up to 10 times, 100 ms apart,
     * stopping as soon as the default network has an interface name or the thread is interrupted.
     * Worst case is 10 updates over roughly one second. Each notification starts its own thread,
     * so several can run at once.
     */
    private static void updateDefaultInterfaceRepeated(
            Object monitor,
            StandaloneVpnService service
    ) {
        Thread thread = new Thread(() -> {
            for (int i = 0; i < 10; i++) {
                updateDefaultInterface(monitor, service);
                ConnectivityManager connectivity =
                        (ConnectivityManager) service.getSystemService(Context.CONNECTIVITY_SERVICE);
                Network network = connectivity == null ? null : defaultNetwork(connectivity);
                LinkProperties link = network == null ? null : connectivity.getLinkProperties(network);
                if (link != null && link.getInterfaceName() != null) {
                    return;
                }
                try {
                    Thread.sleep(100);
                } catch (InterruptedException ignored) {
                    return;
                }
            }
        }, "examplevpn-interface-monitor");
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Prefers the active network when it has internet and is not a VPN; otherwise takes the first
     * such network from getAllNetworks. If none qualifies, the active network is returned anyway,
     * which can be a VPN or null.
     */
    private static Network defaultNetwork(ConnectivityManager connectivity) {
        Network active = connectivity.getActiveNetwork();
        if (isUsableNetwork(connectivity, active)) {
            return active;
        }
        for (Network candidate : connectivity.getAllNetworks()) {
            if (isUsableNetwork(connectivity, candidate)) {
                return candidate;
            }
        }
        return active;
    }

    /**
     * Usable means it has capabilities, reports INTERNET and has no VPN transport; null networks
     * are rejected before the capabilities lookup.
     */
    private static boolean isUsableNetwork(
            ConnectivityManager connectivity,
            Network network
    ) {
        if (network == null) {
            return false;
        }
        NetworkCapabilities capabilities = connectivity.getNetworkCapabilities(network);
        return capabilities != null
                && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                && !capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN);
    }

    /**
     * Answers the core's PlatformInterface calls, dispatching on the method name in either case.
     * Calls it does not recognise get a type default. It also owns the single default-network
     * monitor the core can start and close.
     */
    private static final class PlatformHandler implements InvocationHandler {
        private final StandaloneVpnService service;
        private final VpnCoreDiagnostics diagnostics;

        PlatformHandler(
                StandaloneVpnService service,
                VpnCoreDiagnostics diagnostics
        ) {
            this.service = service;
            this.diagnostics = diagnostics;
        }

        /**
         * Guards defaultInterfaceListener and defaultNetworkCallback together; callbacks
         * registered or unregistered outside the lock read this state only through it.
         */
        private final Object networkMonitorLock = new Object();
        private Object defaultInterfaceListener;
        private ConnectivityManager.NetworkCallback defaultNetworkCallback;

        @Override
        public Object invoke(
            Object proxy,
            Method method,
            Object[] args
        ) throws Throwable {
            String name = method.getName();

            if (
                "localDNSTransport".equals(name)
                    || "LocalDNSTransport".equals(name)
            ) {
                // No local DNS transport is provided.
                return null;
            }

            if (
                "usePlatformAutoDetectInterfaceControl".equals(name)
                    || "UsePlatformAutoDetectInterfaceControl".equals(name)
            ) {
                // Tells the core this platform controls socket interfaces; the per-socket call is
                // handled by the next branch.
                return true;
            }

            if (
                "autoDetectInterfaceControl".equals(name)
                    || "AutoDetectInterfaceControl".equals(name)
            ) {
                // Protects the socket in the first argument from the VPN's own routing. A
                // non-numeric argument becomes -1, skips protect and counts as failure. Failure is
                // recorded and an unchecked IllegalStateException propagates to the core's call;
                // success is recorded as ok. With no arguments nothing is protected and null is
                // returned.
                if (
                    args != null
                        && args.length > 0
                ) {
                    int fd = asInt(args[0], -1);

                    boolean protectedSocket =
                        fd >= 0 && service.protect(fd);

                    String message =
                        "protect socket fd=" + fd
                            + " result=" + protectedSocket;

                    Log.i(TAG, message);
                    service.onCoreMessage(message);

                    if (!protectedSocket) {
                        diagnostics.record(
                            "vpn_socket_protect_failed"
                        );
                        throw new IllegalStateException(
                            "Android refused to protect VPN socket fd="
                                + fd
                        );
                    }
                    diagnostics.record("vpn_socket_protect_ok");
                }

                return null;
            }

            if (
                "openTun".equals(name)
                    || "OpenTun".equals(name)
            ) {
                service.publishStage(
                    "Создание VPN-интерфейса..."
                );

                // Passes the core's tun options object through unchanged and returns whatever the
                // service opens; the first argument is assumed present.
                return service.openTunFromLibbox(args[0]);
            }

            if (
                "useProcFS".equals(name)
                    || "UseProcFS".equals(name)
            ) {
                // True only below Android 10 (API 29).
                return
                    Build.VERSION.SDK_INT <
                        Build.VERSION_CODES.Q;
            }

            if (
                "findConnectionOwner".equals(name)
                    || "FindConnectionOwner".equals(name)
            ) {
                // Connection owner lookup always fails with this unchecked exception, which
                // reaches the core's call.
                throw new UnsupportedOperationException(
                    "Connection owner lookup is not enabled"
                );
            }

            if (
                "startDefaultInterfaceMonitor".equals(name)
                    || "StartDefaultInterfaceMonitor".equals(name)
            ) {
                // A null or missing listener leaves any existing monitor running.
                if (
                    args != null
                        && args.length > 0
                        && args[0] != null
                ) {
                    startDefaultInterfaceMonitor(args[0]);
                }
                return null;
            }

            if (
                "closeDefaultInterfaceMonitor".equals(name)
                    || "CloseDefaultInterfaceMonitor".equals(name)
            ) {
                // Passing null closes whatever monitor is registered; a listener argument closes
                // only if it is the current one.
                closeDefaultInterfaceMonitor(
                    args == null || args.length == 0
                        ? null : args[0]
                );
                return null;
            }

            if (
                "getInterfaces".equals(name)
                    || "GetInterfaces".equals(name)
            ) {
                // Each call builds a fresh snapshot of interfaces.
                return newNetworkInterfaceIterator(service);
            }

            if (
                "underNetworkExtension".equals(name)
                    || "UnderNetworkExtension".equals(name)
            ) {
                return false;
            }

            if (
                "includeAllNetworks".equals(name)
                    || "IncludeAllNetworks".equals(name)
            ) {
                return false;
            }

            if (
                "readWIFIState".equals(name)
                    || "ReadWIFIState".equals(name)
            ) {
                return null;
            }

            if (
                "systemCertificates".equals(name)
                    || "SystemCertificates".equals(name)
            ) {
                // A new iterator is built per call from the platform CA store.
                return systemCertificateIterator();
            }

            if (
                "clearDNSCache".equals(name)
                    || "ClearDNSCache".equals(name)
            ) {
                return null;
            }

            if (
                "sendNotification".equals(name)
                    || "SendNotification".equals(name)
            ) {
                return null;
            }

            return defaultValue(method.getReturnType());
        }

        /**
         * Replaces any earlier monitor, stores the listener, and registers a callback on the
         * system default network from API 24, or below that on any network with INTERNET and
         * NOT_RESTRICTED. A registration failure is logged and the callback cleared, but the
         * listener stays current. One notification is then sent at once so the core gets the
         * current interface without waiting for a network event.
         */
        private void startDefaultInterfaceMonitor(Object listener) {
            closeDefaultInterfaceMonitor(null);
            ConnectivityManager connectivity =
                    (ConnectivityManager) service.getSystemService(Context.CONNECTIVITY_SERVICE);
            synchronized (networkMonitorLock) {
                defaultInterfaceListener = listener;
                if (connectivity != null) {
                    // Every event re-runs full detection through defaultNetwork, whichever network
                    // the event names, so the reported interface follows the chosen default and
                    // not the callback's argument.
                    defaultNetworkCallback = new ConnectivityManager.NetworkCallback() {
                        @Override
                        public void onAvailable(Network network) {
                            notifyDefaultInterface(listener);
                        }

                        @Override
                        public void onLost(Network network) {
                            notifyDefaultInterface(listener);
                        }

                        @Override
                        public void onCapabilitiesChanged(
                                Network network,
                                NetworkCapabilities capabilities
                        ) {
                            notifyDefaultInterface(listener);
                        }

                        @Override
                        public void onLinkPropertiesChanged(
                                Network network,
                                LinkProperties linkProperties
                        ) {
                            notifyDefaultInterface(listener);
                        }
                    };
                    try {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            connectivity.registerDefaultNetworkCallback(defaultNetworkCallback);
                        } else {
                            NetworkRequest request = new NetworkRequest.Builder()
                                    .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                                    .addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_RESTRICTED)
                                    .build();
                            connectivity.registerNetworkCallback(request, defaultNetworkCallback);
                        }
                    } catch (RuntimeException error) {
                        Log.w(TAG, "default network callback registration failed", error);
                        defaultNetworkCallback = null;
                    }
                }
            }
            notifyDefaultInterface(listener);
        }

        /**
         * A close for a listener other than the current one does nothing, so a stale close cannot
         * tear down a newer monitor. State is cleared under the lock, while unregistering happens
         * outside it; an unregister failure is logged only.
         */
        private void closeDefaultInterfaceMonitor(Object listener) {
            ConnectivityManager.NetworkCallback callback;
            synchronized (networkMonitorLock) {
                if (listener != null && listener != defaultInterfaceListener) {
                    return;
                }
                callback = defaultNetworkCallback;
                defaultNetworkCallback = null;
                defaultInterfaceListener = null;
            }
            if (callback == null) {
                return;
            }
            ConnectivityManager connectivity =
                    (ConnectivityManager) service.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connectivity != null) {
                try {
                    connectivity.unregisterNetworkCallback(callback);
                } catch (RuntimeException error) {
                    Log.w(TAG, "default network callback removal failed", error);
                }
            }
        }

        /**
         * Drops events for a listener that was replaced or closed. The check holds the lock, but
         * the update thread starts after the lock is released.
         */
        private void notifyDefaultInterface(Object listener) {
            synchronized (networkMonitorLock) {
                if (listener != defaultInterfaceListener) {
                    return;
                }
            }
            updateDefaultInterfaceRepeated(listener, service);
        }
    }

    static final class IpPrefixValue {
        final String address;
        final int prefixLength;

        IpPrefixValue(
            String address,
            int prefixLength
        ) {
            this.address = address;
            this.prefixLength = prefixLength;
        }
    }

    /**
     * Tries getMTU, getMtu, mtu and MTU in that order; returns 1400 when none exists, the value is
     * not a number, or the accessor throws.
     */
    static int mtuFromTunOptions(Object options) {
        try {
            return asInt(
                call(options, "getMTU", "getMtu", "mtu", "MTU"),
                1400
            );
        } catch (Exception ignored) {
            return 1400;
        }
    }

    /**
     * Defaults to true when the accessor is missing, returns a non-Boolean, or throws.
     */
    static boolean autoRouteFromTunOptions(Object options) {
        try {
            return asBoolean(
                call(options, "getAutoRoute", "autoRoute", "AutoRoute"),
                true
            );
        } catch (Exception ignored) {
            return true;
        }
    }

    /**
     * For a field named x, the iterator accessor is tried as getX, x and X. Each prefix's address
     * becomes text, with "null" if the accessor returns null, and its length defaults to 0 when
     * not a number. Any failure mid-way discards what was collected and returns an empty immutable
     * list.
     */
    static List<IpPrefixValue> prefixesFromTunOptions(Object options, String field) {
        try {
            Object iterator = call(options, "get" + upperFirst(field), field, upperFirst(field));
            List<IpPrefixValue> values = new ArrayList<>();
            while (asBoolean(call(iterator, "hasNext", "HasNext"), false)) {
                Object prefix = call(iterator, "next", "Next");
                String address = String.valueOf(call(prefix, "address", "getAddress", "Address"));
                int length = asInt(call(prefix, "prefix", "getPrefix", "Prefix"), 0);
                values.add(new IpPrefixValue(address, length));
            }
            return values;
        } catch (Exception ignored) {
            return Collections.emptyList();
        }
    }

    /**
     * Collects strings from an iterator accessor as in prefixesFromTunOptions. If iterating fails,
     * the object is read instead as a single value through getValue, value or Value, trimmed, and
     * dropped when blank; strings gathered before that failure are kept. An outer failure returns
     * an empty list.
     */
    static List<String> stringsFromTunOptions(Object options, String field) {
        try {
            Object iterator;
            // Special-cased because upperFirst would give getDnsServerAddress, while the accessor
            // spells DNS in capitals.
            if ("dnsServerAddress".equals(field)) {
                iterator = call(options, "getDNSServerAddress", "dnsServerAddress", "DNSServerAddress");
            } else {
                iterator = call(options, "get" + upperFirst(field), field, upperFirst(field));
            }
            List<String> values = new ArrayList<>();
            try {
                while (asBoolean(call(iterator, "hasNext", "HasNext"), false)) {
                    values.add(String.valueOf(call(iterator, "next", "Next")));
                }
            } catch (Exception ignored) {
                Object value = call(iterator, "getValue", "value", "Value");
                String text = value == null ? "" : String.valueOf(value);
                if (!text.trim().isEmpty()) {
                    values.add(text.trim());
                }
            }
            return values;
        } catch (Exception ignored) {
            return Collections.emptyList();
        }
    }

    /**
     * UP and RUNNING come from the INTERNET capability, not from the interface state. Loopback,
     * point-to-point and multicast come from the Java interface; if one of these checks throws, it
     * and the checks after it stay unset. For example, an internet-capable Wi-Fi interface that
     * supports multicast gets IFF_UP, IFF_RUNNING and IFF_MULTICAST.
     */
    private static int networkFlags(
            NetworkInterface javaInterface,
            NetworkCapabilities capabilities
    ) {
        int flags = 0;
        if (capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) {
            flags |= OsConstants.IFF_UP | OsConstants.IFF_RUNNING;
        }
        try {
            if (javaInterface.isLoopback()) flags |= OsConstants.IFF_LOOPBACK;
            if (javaInterface.isPointToPoint()) flags |= OsConstants.IFF_POINTOPOINT;
            if (javaInterface.supportsMulticast()) flags |= OsConstants.IFF_MULTICAST;
        } catch (Exception ignored) {
            // Flags that cannot be read are left unset.
        }
        return flags;
    }

    /**
     * Reads a static int constant from the core by name, returning the fallback if the field is
     * missing or unreadable.
     */
    private static int libboxInterfaceType(String fieldName, int fallback) {
        try {
            return Class.forName("io.nekohasekai.libbox.Libbox")
                    .getField(fieldName)
                    .getInt(null);
        } catch (Exception ignored) {
            return fallback;
        }
    }

    /**
     * Produces "host/prefix" entries with any scope suffix removed, e.g. fe80::1%wlan0 with prefix
     * 64 becomes fe80::1/64; entries with no address are skipped.
     */
    private static List<String> interfaceAddresses(NetworkInterface javaInterface) {
        List<String> result = new ArrayList<>();
        for (InterfaceAddress address : javaInterface.getInterfaceAddresses()) {
            if (address.getAddress() == null) {
                continue;
            }
            String host = cleanHostAddress(address.getAddress().getHostAddress());
            result.add(host + "/" + address.getNetworkPrefixLength());
        }
        return result;
    }

    private static List<String> dnsServers(LinkProperties link) {
        List<String> result = new ArrayList<>();
        for (InetAddress server : link.getDnsServers()) {
            result.add(cleanHostAddress(server.getHostAddress()));
        }
        return result;
    }

    /**
     * Cuts at the first '%', keeping the text before it; null stays null and text without '%' is
     * returned unchanged.
     */
    private static String cleanHostAddress(String address) {
        int scopeOffset = address == null ? -1 : address.indexOf('%');
        return scopeOffset >= 0 ? address.substring(0, scopeOffset) : address;
    }

    private static Object stringIterator(List<String> values) throws Exception {
        return iteratorProxy("io.nekohasekai.libbox.StringIterator", values);
    }

    /**
     * Encodes each certificate from the platform CA store as Base64 DER on a single line. A
     * failure part-way is logged and the certificates gathered so far are still returned.
     */
    private static Object systemCertificateIterator() throws Exception {
        List<String> values = new ArrayList<>();
        try {
            KeyStore store = KeyStore.getInstance("AndroidCAStore");
            // The Android CA store must be loaded before its aliases can be listed; it takes no
            // load parameter.
            store.load(null);
            Enumeration<String> aliases = store.aliases();
            while (aliases.hasMoreElements()) {
                Certificate certificate = store.getCertificate(aliases.nextElement());
                if (certificate != null) {
                    values.add(Base64.encodeToString(certificate.getEncoded(), Base64.NO_WRAP));
                }
            }
        } catch (Exception error) {
            Log.w(TAG, "system certificates unavailable", error);
        }
        return stringIterator(values);
    }

    /**
     * Wraps a list as a core iterator interface. len reports the full list size however far
     * iteration has gone. hasNext and next share one Java iterator, so each proxy can be walked
     * only once, and next past the end throws NoSuchElementException to the caller. Other methods
     * get type defaults.
     */
    private static Object iteratorProxy(String interfaceName, List<?> source) throws Exception {
        Class<?> type = Class.forName(interfaceName);
        Iterator<?> iterator = source.iterator();
        return Proxy.newProxyInstance(
                type.getClassLoader(),
                new Class<?>[]{type},
                (proxy, method, args) -> {
                    String name = method.getName();
                    if ("len".equals(name) || "Len".equals(name)) {
                        return source.size();
                    }
                    if ("hasNext".equals(name) || "HasNext".equals(name)) {
                        return iterator.hasNext();
                    }
                    if ("next".equals(name) || "Next".equals(name)) {
                        return iterator.next();
                    }
                    return defaultValue(method.getReturnType());
                }
        );
    }

    /**
     * Answers the core's service-control callbacks: a stop request is handed to the service,
     * system proxy status is reported as off, reload and proxy toggling are accepted without
     * action, and debug messages go to logcat and the service.
     */
    private static final class CommandHandler
        implements InvocationHandler {
        private final StandaloneVpnService service;

        CommandHandler(StandaloneVpnService service) {
            this.service = service;
        }

        @Override
        public Object invoke(
            Object proxy,
            Method method,
            Object[] args
        ) {
            String name = method.getName();

            if (
                "serviceStop".equals(name)
                    || "ServiceStop".equals(name)
            ) {
                // The core's stop request goes to the service, which decides how to shut down;
                // this handler keeps no state of its own.
                service.stopFromCore();
                return null;
            }

            if (
                "serviceReload".equals(name)
                    || "ServiceReload".equals(name)
            ) {
                return null;
            }

            if (
                "getSystemProxyStatus".equals(name)
                    || "GetSystemProxyStatus".equals(name)
            ) {
                return systemProxyStatus();
            }

            if (
                "setSystemProxyEnabled".equals(name)
                    || "SetSystemProxyEnabled".equals(name)
            ) {
                return null;
            }

            if (
                "writeDebugMessage".equals(name)
                    || "WriteDebugMessage".equals(name)
            ) {
                if (
                    args != null
                        && args.length > 0
                ) {
                    // String.valueOf turns a null argument into the text "null" rather than
                    // throwing.
                    String message = String.valueOf(args[0]);
                    Log.d("sing-box", message);
                    service.onCoreMessage(message);
                }
                return null;
            }

            return defaultValue(method.getReturnType());
        }
    }
}
