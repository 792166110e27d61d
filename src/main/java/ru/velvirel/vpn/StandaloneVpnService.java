/*
 * Runs the device VPN as a foreground Android service. Static helpers send start, stop and sync
 * intents, and a start spawns one worker thread. The worker resolves the chosen server, validates
 * its link, builds and checks a core config, and launches a LibboxRuntime under a 25-second
 * watchdog. The runtime calls back into openTunFromLibbox to build the tun interface, and into
 * onCoreMessage, publishStage and stopFromCore while it runs. Every status change goes through
 * setStatus, which persists it, logs intermediate stages to history and broadcasts it with traffic
 * counters. Runtime, tun descriptor and worker are swapped under one lock; cross-thread flags are
 * volatile.
 */
package ru.velvirel.vpn;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Network;
import android.net.TrafficStats;
import android.net.VpnService;
import android.os.Build;
import android.os.IBinder;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

public final class StandaloneVpnService extends VpnService {
    static final String ACTION_START = "ru.velvirel.vpn.START";
    static final String ACTION_STOP = "ru.velvirel.vpn.STOP";
    static final String ACTION_SYNC = "ru.velvirel.vpn.SYNC";
    /**
     * Broadcast by setStatus on every status change, limited to this package; the extras below
     * carry its fields.
     */
    static final String ACTION_STATUS = "ru.velvirel.vpn.STATUS";
    static final String EXTRA_STATUS = "status";
    static final String EXTRA_ERROR = "error";
    static final String EXTRA_RX_BYTES = "rx_bytes";
    static final String EXTRA_TX_BYTES = "tx_bytes";
    static final String EXTRA_SERVER_ID = "server_id";
    static final String EXTRA_CONNECTED_AT = "connected_at";

    private static final String TAG = "StandaloneVpn";
    private static final String CHANNEL_ID = "velvirel_vpn";
    private static final int NOTIFICATION_ID = 7;
    private static final String STATUS_PREFS = "vpn_runtime";
    private static final String STATUS_KEY = "status";
    /**
     * The watchdog polls every 100 ms, so this allows about 250 checks; the timeout message text
     * states 25 seconds and has to stay in step with this value.
     */
    private static final long VPN_START_TIMEOUT_MS = 25000L;

    /**
     * Guards the swaps of worker, runtime and tunDescriptor, so stopTunnel and the worker never
     * both take or close the same object.
     */
    private final Object lock = new Object();
    private Thread worker;
    private LibboxRuntime runtime;
    private ParcelFileDescriptor tunDescriptor;
    /**
     * Set by startTunnelAsync and cleared by stopTunnel; the traffic loop and the post-start check
     * in runTunnel read it to notice a stop.
     */
    private volatile boolean running;
    /**
     * Set once openTunFromLibbox has stored the descriptor; the watchdog returns as soon as it
     * sees true.
     */
    private volatile boolean tunnelEstablished;
    private volatile String lastCoreMessage = "";
    private volatile String requestedServerId = "";
    private volatile String activeServerId = "";
    /**
     * Holds the last "serverId|stage" key written to history, so a repeated stage is not logged
     * twice; cleared on each attempt and on stop.
     */
    private volatile String lastLoggedStage = "";
    private volatile String runtimeStatus = "Отключено";
    private volatile String runtimeError = "";
    private volatile long connectedAt;
    private volatile long trafficRx;
    private volatile long trafficTx;
    /**
     * Per-UID byte counts taken when monitoring starts; trafficRx and trafficTx are the growth
     * since then.
     */
    private long trafficBaseRx;
    private long trafficBaseTx;
    private Thread trafficWorker;
    /**
     * True while a runtime is being stopped on purpose, so stopFromCore, which the runtime may
     * call as it ends, does not record a failure.
     */
    private volatile boolean stoppingByRequest;

    /**
     * Sends the server selected at call time. On O and later, startForegroundService obliges
     * onStartCommand to call startForeground promptly, which it does before starting the worker.
     */
    static void start(Context context) {
        Intent intent = new Intent(context, StandaloneVpnService.class)
                .setAction(ACTION_START)
                .putExtra(EXTRA_SERVER_ID, AppPreferences.selectedServerId(context));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }

    /**
     * Failures to deliver the intent are stored in the crash store, not thrown to the caller.
     */
    static void stop(Context context) {
        try {
            context.startService(new Intent(context, StandaloneVpnService.class).setAction(ACTION_STOP));
        } catch (Throwable error) {
            CrashStore.save(context, error);
        }
    }

    /**
     * Sends SYNC only when the service already runs, so a status query never brings the service up
     * by itself.
     */
    static void requestStatus(Context context) {
        if (!isRunning(context)) {
            return;
        }
        try {
            context.startService(new Intent(context, StandaloneVpnService.class).setAction(ACTION_SYNC));
        } catch (Throwable error) {
            CrashStore.save(context, error);
        }
    }

    /**
     * Returns the last persisted status, which carries a ": error" suffix when setStatus had an
     * error; falls back to the disconnected text when nothing is stored.
     */
    static String currentStatus(Context context) {
        return context.getSharedPreferences(STATUS_PREFS, MODE_PRIVATE)
                .getString(STATUS_KEY, "Отключено");
    }

    /**
     * Matches running services by class name; on recent Android this list holds only the caller's
     * own services, which is all this check needs.
     */
    static boolean isRunning(Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (manager == null) return false;
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (StandaloneVpnService.class.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        ServerCatalog.syncFromStore(this);
        // A null intent, as on a sticky restart, is treated as START; the fresh instance then has
        // an empty requestedServerId, so the stored selection is used.
        String action = intent == null ? ACTION_START : intent.getAction();
        if (ACTION_STOP.equals(action)) {
            stopTunnel();
            return START_NOT_STICKY;
        }
        if (ACTION_SYNC.equals(action)) {
            // Re-broadcasts the in-memory status and error with current counters; stays sticky
            // only while a tunnel is running.
            setStatus(runtimeStatus, runtimeError);
            return running ? START_STICKY : START_NOT_STICKY;
        }

        if (intent != null) {
            // May be null; resolveSelectedServer treats null or blank as "use the stored
            // selection".
            requestedServerId = intent.getStringExtra(EXTRA_SERVER_ID);
        }
        try {
            // The foreground notification must be up before the worker starts; if posting fails,
            // the error is published and the service stops without connecting.
            startForeground(NOTIFICATION_ID, buildNotification("Подключение..."));
        } catch (Throwable error) {
            Log.e(TAG, "Foreground start failed", error);
            CrashStore.save(this, error);
            setStatus("Ошибка запуска VPN-службы", CrashStore.describe(error));
            stopSelf();
            return START_NOT_STICKY;
        }
        // A START that arrives while a worker is still alive is ignored inside startTunnelAsync.
        startTunnelAsync();
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return super.onBind(intent);
    }

    @Override
    public void onDestroy() {
        stopTunnel();
        super.onDestroy();
    }

    @Override
    public void onRevoke() {
        // Called when the VPN permission is withdrawn or another VPN takes over; stops as a
        // requested stop, so a disconnect is recorded.
        stopTunnel();
        super.onRevoke();
    }

    /**
     * Called by the runtime with its tun options. It returns the raw descriptor number the core
     * reads and writes, while keeping the descriptor object so stopTunnel can close it.
     */
    int openTunFromLibbox(Object options) throws Exception {
        // A non-null result means user consent is missing; a service cannot show that dialog, so
        // the attempt fails here.
        Intent prepare = VpnService.prepare(this);
        if (prepare != null) {
            throw new IllegalStateException("Нет разрешения Android VPN.");
        }

        Builder builder = new Builder()
                .setSession("VelviRel")
                .setMtu(LibboxRuntime.mtuFromTunOptions(options));

        // Keep the app's own traffic out of its tunnel. An include list leaves it out already, and
        // Android refuses a disallowed application beside allowed ones.
        if (!LibboxRuntime.autoRouteFromTunOptions(options)
                || LibboxRuntime.stringsFromTunOptions(options, "includePackage").isEmpty()) {
            builder.addDisallowedApplication(getPackageName());
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            builder.setMetered(false);
        }

        List<LibboxRuntime.IpPrefixValue> ipv4 = LibboxRuntime.prefixesFromTunOptions(options, "inet4Address");
        List<LibboxRuntime.IpPrefixValue> ipv6 = LibboxRuntime.prefixesFromTunOptions(options, "inet6Address");
        // With no addresses in the options, a fixed /30 IPv4 and /126 IPv6 pair is used so the
        // interface still has addresses.
        if (ipv4.isEmpty() && ipv6.isEmpty()) {
            builder.addAddress("172.19.0.1", 30);
            builder.addAddress("fdfe:dcba:9876::1", 126);
        } else {
            addAddresses(builder, ipv4);
            addAddresses(builder, ipv6);
        }

        List<String> dns = LibboxRuntime.stringsFromTunOptions(options, "dnsServerAddress");
        for (String server : dns) builder.addDnsServer(server);
        // A fixed public resolver is always added after any resolvers supplied by the options.
        builder.addDnsServer("1.1.1.1");

        // Routes and per-app lists apply only with auto-route; with no route prefixes given,
        // default routes for both families send all traffic through the tunnel.
        if (LibboxRuntime.autoRouteFromTunOptions(options)) {
            List<LibboxRuntime.IpPrefixValue> routes4 = LibboxRuntime.prefixesFromTunOptions(options, "inet4RouteAddress");
            List<LibboxRuntime.IpPrefixValue> routes6 = LibboxRuntime.prefixesFromTunOptions(options, "inet6RouteAddress");
            if (routes4.isEmpty() && routes6.isEmpty()) {
                builder.addRoute("0.0.0.0", 0);
                builder.addRoute("::", 0);
            } else {
                addRoutes(builder, routes4);
                addRoutes(builder, routes6);
            }

            for (String packageName : LibboxRuntime.stringsFromTunOptions(options, "includePackage")) {
                builder.addAllowedApplication(packageName);
            }
            for (String packageName : LibboxRuntime.stringsFromTunOptions(options, "excludePackage")) {
                builder.addDisallowedApplication(packageName);
            }
        }

        ParcelFileDescriptor descriptor = builder.establish();
        if (descriptor == null) {
            throw new IllegalStateException("Android не создал VPN-интерфейс.");
        }
        // Any earlier descriptor is closed before the new one is stored, under the lock so
        // stopTunnel cannot close the new one halfway through.
        synchronized (lock) {
            closeTunLocked();
            tunDescriptor = descriptor;
        }
        // Set only after the descriptor is held, so the watchdog returns only when stopTunnel can
        // reach the tun.
        tunnelEstablished = true;
        publishStage("Подключено");
        return descriptor.getFd();
    }

    void stopFromCore() {
        // Skipped during a requested stop; otherwise the core ended by itself and this is recorded
        // as a failure.
        if (stoppingByRequest) return;
        ServerProfile failedServer = ServerCatalog.byId(AppPreferences.connectedServerId(this));
        setStatus(
                "Ядро VPN остановилось",
                lastCoreMessage == null || lastCoreMessage.trim().isEmpty() ? "sing-box stopped without details" : lastCoreMessage.trim()
        );
        ConnectionHistoryStore.add(this, failedServer, "Ошибка подключения", false);
        AppPreferences.markDisconnected(this);
        // False, because failure history and status are already set here and a "disconnected"
        // entry would overwrite them.
        stopTunnel(false);
    }

    void onCoreMessage(String message) {
        if (message != null && !message.trim().isEmpty()) {
            // Keeps only the latest non-blank line, which feeds the error detail in stopFromCore
            // and the timeout message.
            lastCoreMessage = message.trim();
            Log.i(TAG, "Core: " + lastCoreMessage);
        }
    }

    void publishStage(String stage) {
        Log.i(TAG, "Stage: " + stage);
        setStatus(stage, null);
    }

    void updateUnderlyingNetwork(Network network) {
        try {
            // A null network goes through as a null array, which resets to the system default
            // network; failures are only logged.
            setUnderlyingNetworks(network == null ? null : new Network[]{network});
        } catch (RuntimeException error) {
            Log.w(TAG, "Underlying network update failed", error);
        }
    }

    private void startTunnelAsync() {
        synchronized (lock) {
            // Only one worker at a time. A START during an attempt is dropped, while a START after
            // the worker has finished creates a new worker that replaces the running runtime.
            if (worker != null && worker.isAlive()) return;
            running = true;
            worker = new Thread(this::runTunnel, "velvirel-core");
            worker.start();
        }
    }

    private void runTunnel() {
        // Resets per-attempt state so old core messages and stage keys from an earlier attempt do
        // not leak into this one.
        lastCoreMessage = "";
        lastLoggedStage = "";
        tunnelEstablished = false;
        setStatus("Подключение...", null);
        try {
            ServerCatalog.syncFromStore(this);
            ServerProfile server = resolveSelectedServer();
            // Set before the null check so that status broadcasts during this attempt carry the
            // chosen server.
            activeServerId = server == null ? "" : server.id;
            if (server == null) {
                throw new IllegalStateException("Ни один сервер в приложении пока не настроен.");
            }
            if (!server.isConfigured()) {
                throw new IllegalStateException("Для сервера " + server.title()
                        + " не прописана ссылка подключения.");
            }
            VpnLinkParser.ValidationResult validation = VpnLinkParser.validate(server.profileLink);
            if (!validation.valid) throw new IllegalArgumentException(validation.error);

            setStatus("Загрузка подписки...", null);
            String config = SingBoxConfigFactory.buildConfig(validation.normalizedValue);
            setStatus("Проверка конфигурации...", null);
            LibboxRuntime.checkConfig(this, config);
            setStatus("Запуск VPN...", null);
            // A START while connected replaces the runtime: the old one is stopped first, as a
            // requested stop, so that it is not taken for a core failure.
            LibboxRuntime previous;
            synchronized (lock) {
                previous = runtime;
                runtime = null;
            }
            if (previous != null) {
                stoppingByRequest = true;
                try {
                    previous.stop();
                } finally {
                    stoppingByRequest = false;
                }
            }
            LibboxRuntime nextRuntime = startRuntimeWithTimeout(config);
            // The runtime is stored only after start has returned or the tun came up. Until then,
            // stopTunnel has no runtime to stop, so a stop that came meanwhile is carried out here.
            boolean stopped;
            synchronized (lock) {
                runtime = nextRuntime;
                // If stopTunnel ran while start was in progress, running is already false, so the
                // runtime stored just now is stopped at once.
                stopped = !running;
            }
            if (stopped) {
                stopTunnel();
                return;
            }
            AppPreferences.markConnected(this, server.id);
            // Read back from preferences after markConnected, so broadcasts carry the same start
            // time that was stored.
            connectedAt = AppPreferences.connectionStartedAt(this);
            ConnectionHistoryStore.add(this, server, "Подключено", true);
            startTrafficMonitor();
            setStatus("Подключено", null);
            // Reposts the foreground notification under the same id, replacing the "connecting"
            // text.
            startForeground(NOTIFICATION_ID, buildNotification("Подключено"));
        } catch (Throwable error) {
            Log.e(TAG, "VPN start failed", error);
            CrashStore.save(this, error);
            ConnectionHistoryStore.add(
                    this,
                    ServerCatalog.byId(AppPreferences.selectedServerId(this)),
                    "Ошибка подключения",
                    false
            );
            AppPreferences.markDisconnected(this);
            setStatus("Ошибка подключения", CrashStore.describe(error));
            stopTunnel(false);
        }
    }

    /**
     * start may block, so it runs on a daemon thread while this thread polls every 100 ms for an
     * error, an established tun or the starter ending. Example: tun comes up at 3.2 s, and this
     * returns by about 3.3 s.
     */
    private LibboxRuntime startRuntimeWithTimeout(String config) throws Exception {
        LibboxRuntime nextRuntime = new LibboxRuntime(this, activeServerId);
        AtomicReference<Throwable> error = new AtomicReference<>();
        Thread starter = new Thread(() -> {
            try {
                nextRuntime.start(config);
            } catch (Throwable startError) {
                error.set(startError);
                // An error after this method has returned is no longer seen by the poll. Once
                // markConnected has stored a start time above zero, such an error goes through
                // handleRuntimeFailure.
                if (running && AppPreferences.connectionStartedAt(this) > 0L) {
                    handleRuntimeFailure(startError);
                }
            }
        }, "velvirel-starter");
        starter.setDaemon(true);
        starter.start();

        long deadline = System.currentTimeMillis() + VPN_START_TIMEOUT_MS;
        while (System.currentTimeMillis() < deadline) {
            Throwable startError = error.get();
            if (startError != null) {
                throw asException(startError);
            }
            // The starter ending with no error means start returned normally.
            if (tunnelEstablished || !starter.isAlive()) {
                return nextRuntime;
            }
            Thread.sleep(100L);
        }

        // On timeout the runtime is stopped on its own daemon thread, so a stop that hangs cannot
        // hold up the error report.
        Thread stopper = new Thread(nextRuntime::stop, "velvirel-timeout-stop");
        stopper.setDaemon(true);
        stopper.start();
        String detail = lastCoreMessage == null || lastCoreMessage.trim().isEmpty()
                ? "нет ответа от VPN-ядра"
                : lastCoreMessage.trim();
        throw new IllegalStateException("Запуск VPN занял больше 25 секунд: " + detail);
    }

    private static Exception asException(Throwable error) {
        // Wraps an Error in RuntimeException so it fits the method's Exception signature; other
        // exceptions pass through unchanged.
        return error instanceof Exception ? (Exception) error : new RuntimeException(error);
    }

    /**
     * Same failure handling as runTunnel's catch, but it blames the connected server rather than
     * the selected one.
     */
    private void handleRuntimeFailure(Throwable error) {
        Log.e(TAG, "VPN runtime failed after startup", error);
        CrashStore.save(this, error);
        ConnectionHistoryStore.add(
                this,
                ServerCatalog.byId(AppPreferences.connectedServerId(this)),
                "Ошибка подключения",
                false
        );
        AppPreferences.markDisconnected(this);
        setStatus("Ошибка подключения", CrashStore.describe(error));
        stopTunnel(false);
    }

    private ServerProfile resolveSelectedServer() {
        // A server id from the start intent wins over the stored selection.
        String serverId = requestedServerId == null || requestedServerId.trim().isEmpty()
                ? AppPreferences.selectedServerId(this)
                : requestedServerId;
        ServerProfile selected = ServerCatalog.byId(serverId);
        if (!selected.isAuto()) return selected;
        return bestConfiguredServer();
    }

    /**
     * Picks the configured server with the lowest ping: a measured ping above zero is used,
     * otherwise the profile's own value. Example: A has measured 0 and static 80, B has measured
     * 45, so B wins. Ties keep the earlier server; returns null if none is configured.
     */
    private ServerProfile bestConfiguredServer() {
        ServerProfile best = null;
        int bestPing = Integer.MAX_VALUE;
        for (ServerProfile server : ServerCatalog.all()) {
            if (!server.isConfigured()) continue;
            int ping = AppPreferences.pingMs(this, server);
            if (ping <= 0) ping = server.pingMs;
            if (best == null || ping < bestPing) {
                best = server;
                bestPing = ping;
            }
        }
        return best;
    }

    private void stopTunnel() {
        stopTunnel(true);
    }

    /**
     * recordHistory is true for user or system stops and false on failure paths that have already
     * written history and status.
     */
    private void stopTunnel(boolean recordHistory) {
        lastLoggedStage = "";
        LibboxRuntime oldRuntime;
        synchronized (lock) {
            running = false;
            tunnelEstablished = false;
            oldRuntime = runtime;
            runtime = null;
            // State is cleared under the lock, and the runtime is stopped outside it, so a
            // callback from stop cannot block on the lock.
            closeTunLocked();
        }
        stopTrafficMonitor();
        if (oldRuntime != null) {
            // Marks requested stops only, so stopFromCore records nothing for them.
            stoppingByRequest = recordHistory;
            try {
                oldRuntime.stop();
            } finally {
                stoppingByRequest = false;
            }
        }
        try {
            if (recordHistory) {
                ServerProfile disconnectedServer = ServerCatalog.byId(
                        AppPreferences.connectedServerId(this)
                );
                // A disconnect entry is written only if a connection had actually been marked as
                // started.
                if (AppPreferences.connectionStartedAt(this) > 0L) {
                    ConnectionHistoryStore.add(this, disconnectedServer, "Отключено", true);
                }
                AppPreferences.markDisconnected(this);
                connectedAt = 0L;
                setStatus("Отключено", null);
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                stopForeground(STOP_FOREGROUND_REMOVE);
            } else {
                stopForeground(true);
            }
        } catch (Throwable error) {
            Log.w(TAG, "Foreground stop failed", error);
            CrashStore.save(this, error);
        }
        // Reached on every path, including when stopping the foreground state fails.
        stopSelf();
    }

    /**
     * Caller must hold lock; close errors are ignored, and the field is cleared either way.
     */
    private void closeTunLocked() {
        if (tunDescriptor == null) return;
        try {
            tunDescriptor.close();
        } catch (Exception ignored) {
        }
        tunDescriptor = null;
    }

    private void addAddresses(Builder builder, List<LibboxRuntime.IpPrefixValue> prefixes) {
        for (LibboxRuntime.IpPrefixValue prefix : prefixes) {
            builder.addAddress(prefix.address, prefix.prefixLength);
        }
    }

    private void addRoutes(Builder builder, List<LibboxRuntime.IpPrefixValue> prefixes) {
        for (LibboxRuntime.IpPrefixValue prefix : prefixes) {
            builder.addRoute(prefix.address, prefix.prefixLength);
        }
    }

    private void setStatus(String status, String error) {
        runtimeStatus = status == null ? "" : status;
        runtimeError = error == null ? "" : error;
        recordRuntimeStage(runtimeStatus, runtimeError);

        SharedPreferences preferences = getSharedPreferences(STATUS_PREFS, MODE_PRIVATE);
        // Persists "status: error" when the error is non-empty, for example status X with error Y
        // is stored as "X: Y"; the broadcast gets the raw values plus counters, server and start
        // time.
        String storedStatus = error == null || error.isEmpty() ? status : status + ": " + error;
        preferences.edit().putString(STATUS_KEY, storedStatus).apply();
        sendBroadcast(new Intent(ACTION_STATUS)
                .setPackage(getPackageName())
                .putExtra(EXTRA_STATUS, status)
                .putExtra(EXTRA_ERROR, error)
                .putExtra(EXTRA_RX_BYTES, trafficRx)
                .putExtra(EXTRA_TX_BYTES, trafficTx)
                .putExtra(EXTRA_SERVER_ID, activeServerId)
                .putExtra(EXTRA_CONNECTED_AT, connectedAt));
    }

    private void recordRuntimeStage(String status, String error) {
        String cleanStatus = status == null ? "" : status.trim();
        String cleanError = error == null ? "" : error.trim();
        // Final states are skipped here because the connect, stop and failure paths write their
        // own history entries.
        if (cleanStatus.isEmpty()
                || "Подключено".equals(cleanStatus)
                || "Отключено".equals(cleanStatus)
                || "Ошибка подключения".equals(cleanStatus)
                || "Ядро VPN остановилось".equals(cleanStatus)) {
            return;
        }
        String stage = cleanError.isEmpty() ? cleanStatus : cleanStatus + ": " + cleanError;
        // Example: server "s1" with stage S gives key "s1|S"; the same key twice in a row is
        // logged once.
        String key = activeServerId + "|" + stage;
        if (key.equals(lastLoggedStage)) return;
        lastLoggedStage = key;
        ServerProfile server = ServerCatalog.byId(
                activeServerId == null || activeServerId.trim().isEmpty()
                        ? AppPreferences.selectedServerId(this)
                        : activeServerId
        );
        // The entry counts as a success when the stage carries no error text.
        ConnectionHistoryStore.add(this, server, stage, cleanError.isEmpty());
    }

    private void startTrafficMonitor() {
        stopTrafficMonitor();
        trafficBaseRx = safeUidRxBytes();
        trafficBaseTx = safeUidTxBytes();
        trafficRx = 0L;
        trafficTx = 0L;
        // Once a second while running with a runtime set, it updates the deltas and rebroadcasts
        // the connected status. Example: base 1,000,000 and now 1,250,000 give 250,000; a negative
        // delta is clamped to 0.
        trafficWorker = new Thread(() -> {
            while (running && runtime != null) {
                trafficRx = Math.max(0L, safeUidRxBytes() - trafficBaseRx);
                trafficTx = Math.max(0L, safeUidTxBytes() - trafficBaseTx);
                setStatus("Подключено", null);
                try {
                    Thread.sleep(1000L);
                } catch (InterruptedException ignored) {
                    break;
                }
            }
        }, "velvirel-traffic");
        trafficWorker.start();
    }

    private void stopTrafficMonitor() {
        Thread worker = trafficWorker;
        trafficWorker = null;
        // The interrupt wakes the one-second sleep, and the loop then breaks.
        if (worker != null) worker.interrupt();
    }

    private long safeUidRxBytes() {
        long value = TrafficStats.getUidRxBytes(getApplicationInfo().uid);
        // UNSUPPORTED counts as 0, so on such devices both baseline and reading are 0 and traffic
        // stays 0.
        return value == TrafficStats.UNSUPPORTED ? 0L : value;
    }

    private long safeUidTxBytes() {
        long value = TrafficStats.getUidTxBytes(getApplicationInfo().uid);
        return value == TrafficStats.UNSUPPORTED ? 0L : value;
    }

    private Notification buildNotification(String contentText) {
        createNotificationChannel();
        // Tapping brings up the main screen, reusing an existing instance instead of stacking a
        // new one.
        PendingIntent intent = PendingIntent.getActivity(
                this,
                0,
                new Intent(this, MainActivity.class)
                        .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP),
                PendingIntent.FLAG_IMMUTABLE
        );
        Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(this, CHANNEL_ID)
                : new Notification.Builder(this);
        return builder
                .setContentTitle("VelviRel")
                .setContentText(contentText)
                .setSmallIcon(R.drawable.ic_velvirel_notification)
                .setContentIntent(intent)
                .setOngoing(running)
                .build();
    }

    private void createNotificationChannel() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (manager == null) return;
        NotificationChannel channel = new NotificationChannel(
                CHANNEL_ID,
                "VelviRel VPN",
                NotificationManager.IMPORTANCE_LOW
        );
        channel.setDescription("Состояние VPN-подключения VelviRel");
        // Called on every notification build; re-creating a channel with the same id only updates
        // its name and description.
        manager.createNotificationChannel(channel);
    }
}
