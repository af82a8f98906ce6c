package org.smpp.smscsim;

import java.io.IOException;

import org.smpp.SmppObject;
import org.smpp.debug.FileEvent;
import org.smpp.smscsim.util.Table;

/**
 * Stand-in for the SMS test server (an SMPP message centre simulator) in the form the event
 * gateway service calls it: new Simulator(), start(port, usersFile, logDir), stop(), isRunning().
 * The simulator that the registry serves under this name only runs from its console menu, so this
 * one hands the work on to that package's listener and PDU processors. Being first on the class
 * path, it hides the served class of the same name.
 */
public class Simulator {
    private SMSCListener listener;
    private PDUProcessorGroup processors;
    private DeliveryInfoSender deliveryInfoSender;

    /**
     * Listens on port; clients bind with the system ids and passwords of usersFile. Events are
     * logged to logDir.
     */
    public synchronized void start(int port, String usersFile, String logDir) throws IOException {
        if (listener != null) {
            return;
        }
        Table users = new Table(usersFile);
        SmppObject.setEvent(new FileEvent(logDir, "smscsim.log"));
        processors = new PDUProcessorGroup();
        deliveryInfoSender = new DeliveryInfoSender();
        deliveryInfoSender.start();
        SimulatorPDUProcessorFactory factory = new SimulatorPDUProcessorFactory(processors, new ShortMessageStore(),
                deliveryInfoSender, users);
        factory.setDisplayInfo(false);
        SMSCListenerImpl l = new SMSCListenerImpl(port, true);
        l.setPDUProcessorFactory(factory);
        try {
            l.start();
        } catch (IOException e) {
            deliveryInfoSender.stop();
            throw e;
        }
        listener = l;
    }

    public synchronized void stop() throws IOException {
        if (listener == null) {
            return;
        }
        try {
            listener.stop();
            for (int i = processors.count() - 1; i >= 0; i--) {
                processors.get(i).stop();
            }
            deliveryInfoSender.stop();
        } finally {
            listener = null;
        }
    }

    public synchronized boolean isRunning() {
        return listener != null;
    }
}
