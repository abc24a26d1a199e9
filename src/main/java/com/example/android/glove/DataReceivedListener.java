package com.example.android.glove;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Hands every packet a BTPort reads to each registered handler.
 */
public class DataReceivedListener {

    public interface DataRecivedEvent {
        void DataReceivedHandler(byte[] buff, BTPort btPort);
    }

    private static final CopyOnWriteArrayList<DataRecivedEvent> handlers = new CopyOnWriteArrayList<>();

    /**
     * Registers the handler once, however often it is called.
     */
    public static void addListener(DataRecivedEvent handler) {
        handlers.addIfAbsent(handler);
    }

    static void dataReceived(byte[] buff, BTPort btPort) {
        for (DataRecivedEvent handler : handlers)
            handler.DataReceivedHandler(buff, btPort);
    }
}
