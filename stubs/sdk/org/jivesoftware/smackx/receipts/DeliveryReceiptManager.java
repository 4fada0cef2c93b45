// Stand-in for Smack 3.4's org.jivesoftware.smackx.receipts.DeliveryReceiptManager (XEP-0184), which Smack 3.2.1 lacks: answers receipt requests once auto receipts are on.
package org.jivesoftware.smackx.receipts;

import org.jivesoftware.smack.Connection;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.filter.PacketExtensionFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smackx.ServiceDiscoveryManager;

import java.util.Map;
import java.util.WeakHashMap;

public class DeliveryReceiptManager implements PacketListener {

    private static final Map<Connection, DeliveryReceiptManager> INSTANCES = new WeakHashMap<Connection, DeliveryReceiptManager>();

    private final Connection connection;
    private volatile boolean autoReceipts = false;

    private DeliveryReceiptManager(Connection connection) {
        this.connection = connection;
        ServiceDiscoveryManager sdm = ServiceDiscoveryManager.getInstanceFor(connection);
        if (sdm != null) {
            sdm.addFeature(DeliveryReceipt.NAMESPACE);
        }
        connection.addPacketListener(this, new PacketExtensionFilter(DeliveryReceiptRequest.ELEMENT, DeliveryReceipt.NAMESPACE));
    }

    /** One manager per connection. */
    public static DeliveryReceiptManager getInstanceFor(Connection connection) {
        synchronized (INSTANCES) {
            DeliveryReceiptManager manager = INSTANCES.get(connection);
            if (manager == null) {
                manager = new DeliveryReceiptManager(connection);
                INSTANCES.put(connection, manager);
            }
            return manager;
        }
    }

    /** From now on every message that asks for a receipt gets one. */
    public void enableAutoReceipts() {
        autoReceipts = true;
    }

    /** Answers a receipt request: a message to the sender carrying the request's message id. */
    public void processPacket(Packet packet) {
        if (!autoReceipts || !(packet instanceof Message) || packet.getFrom() == null) {
            return;
        }
        Message ack = new Message(packet.getFrom(), Message.Type.normal);
        ack.addExtension(new DeliveryReceipt(packet.getPacketID()));
        connection.sendPacket(ack);
    }
}
