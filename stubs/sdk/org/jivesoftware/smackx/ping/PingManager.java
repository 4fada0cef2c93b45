// Stand-in for Smack 3.4's org.jivesoftware.smackx.ping.PingManager (XEP-0199 XMPP Ping), which Smack 3.2.1 lacks: pings the server on request and when the connection has been quiet for the default ping interval, and answers the server's pings.
package org.jivesoftware.smackx.ping;

import org.jivesoftware.smack.Connection;
import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.filter.PacketIDFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smackx.ping.packet.Ping;

import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

public class PingManager {

    private static final Map<Connection, PingManager> INSTANCES = new WeakHashMap<Connection, PingManager>();

    private static final ScheduledExecutorService SCHEDULER = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r, "Smack Ping");
            thread.setDaemon(true);
            return thread;
        }
    });

    private final Connection connection;
    private final Set<PingFailedListener> pingFailedListeners = new CopyOnWriteArraySet<PingFailedListener>();
    /** Pings asked for sooner than this after the last one are not sent. */
    private long pingMinDelta = 100;
    private long lastPingStamp = 0;
    private boolean lastPingAnswered = true;
    /** When the last stanza came in from the server. */
    private volatile long lastIncomingStamp = System.currentTimeMillis();
    private ScheduledFuture<?> serverPingTask;

    private PingManager(Connection connection) {
        this.connection = connection;
        // A ping get from the server is answered with an empty result.
        connection.addPacketListener(new PacketListener() {
            public void processPacket(Packet packet) {
                IQ pong = IQ.createResultIQ((IQ) packet);
                PingManager.this.connection.sendPacket(pong);
            }
        }, new PacketFilter() {
            public boolean accept(Packet packet) {
                return packet instanceof Ping && ((Ping) packet).getType() == IQ.Type.GET;
            }
        });
        connection.addPacketListener(new PacketListener() {
            public void processPacket(Packet packet) {
                lastIncomingStamp = System.currentTimeMillis();
            }
        }, new PacketFilter() {
            public boolean accept(Packet packet) {
                return true;
            }
        });
        connection.addConnectionListener(new ConnectionListener() {
            public void connectionClosed() {
                stopServerPings();
            }

            public void connectionClosedOnError(Exception e) {
            }

            public void reconnectingIn(int seconds) {
            }

            public void reconnectionSuccessful() {
            }

            public void reconnectionFailed(Exception e) {
            }
        });
        startServerPings(SmackConfiguration.getDefaultPingInterval());
    }

    /**
     * Every interval seconds the server is pinged if nothing came in from it during that time.
     */
    private synchronized void startServerPings(final int intervalSeconds) {
        if (intervalSeconds <= 0) {
            return;
        }
        serverPingTask = SCHEDULER.scheduleWithFixedDelay(new Runnable() {
            public void run() {
                long quiet = System.currentTimeMillis() - lastIncomingStamp;
                if (connection.isAuthenticated() && quiet >= intervalSeconds * 1000L) {
                    pingMyServer();
                }
            }
        }, intervalSeconds, intervalSeconds, TimeUnit.SECONDS);
    }

    private synchronized void stopServerPings() {
        if (serverPingTask != null) {
            serverPingTask.cancel(false);
            serverPingTask = null;
        }
    }

    /** One manager per connection. */
    public static PingManager getInstanceFor(Connection connection) {
        synchronized (INSTANCES) {
            PingManager manager = INSTANCES.get(connection);
            if (manager == null) {
                manager = new PingManager(connection);
                INSTANCES.put(connection, manager);
            }
            return manager;
        }
    }

    public void setPingMinimumInterval(long ms) {
        this.pingMinDelta = ms;
    }

    public void registerPingFailedListener(PingFailedListener listener) {
        pingFailedListeners.add(listener);
    }

    /**
     * Sends a ping to the server and waits for the answer (the packet reply timeout). Any answer,
     * even an error, shows the server is reachable. A ping asked for within the minimum interval
     * of the last one is not sent and gives the last outcome. With no answer the ping-failed
     * listeners are told.
     */
    public boolean pingMyServer() {
        synchronized (this) {
            long now = System.currentTimeMillis();
            if (lastPingStamp > 0 && now - lastPingStamp < pingMinDelta) {
                return lastPingAnswered;
            }
            lastPingStamp = now;
        }
        boolean answered = false;
        if (connection.isConnected()) {
            Ping ping = new Ping(connection.getServiceName());
            PacketCollector collector = connection.createPacketCollector(new PacketIDFilter(ping.getPacketID()));
            try {
                connection.sendPacket(ping);
                answered = collector.nextResult(SmackConfiguration.getPacketReplyTimeout()) != null;
                if (answered) {
                    lastIncomingStamp = System.currentTimeMillis();
                }
            } catch (IllegalStateException e) {
                answered = false;
            } finally {
                collector.cancel();
            }
        }
        synchronized (this) {
            lastPingAnswered = answered;
        }
        if (!answered) {
            for (PingFailedListener listener : pingFailedListeners) {
                listener.pingFailed();
            }
        }
        return answered;
    }
}
