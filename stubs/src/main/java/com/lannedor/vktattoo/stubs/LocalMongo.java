// Stand-in for the app's MongoDB server (an outside service; none is packaged for Debian): an
// in-memory mongo-java-server on 127.0.0.1 that speaks the real wire protocol.
package com.lannedor.vktattoo.stubs;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

import java.net.InetSocketAddress;

public class LocalMongo {
    private MongoServer server;

    /**
     * Starts on a free port of 127.0.0.1 and returns the database URL,
     * mongodb://127.0.0.1:PORT/vktattoo.
     */
    public synchronized String start() {
        // Data is kept in memory and lost on stop.
        server = new MongoServer(new MemoryBackend());
        server.bind("127.0.0.1", 0);
        return getUrl();
    }

    public synchronized String getUrl() {
        InetSocketAddress address = server.getLocalAddress();
        return "mongodb://127.0.0.1:" + address.getPort() + "/vktattoo";
    }

    public synchronized void stop() {
        if (server != null) {
            server.shutdownNow();
            server = null;
        }
    }
}
