/*
 * Stand-in for the MongoDB server that MongoExecutor (004 nosql/mongoDB) reads collections from (a server is not
 * served by any registry): de.bwaldvogel's mongo-java-server, an in-memory MongoDB speaking the wire protocol.
 */
package com.syvitra.stubs.mongo;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

public final class MongoServerMain {

    private MongoServerMain() {
    }

    /** Serves an empty in-memory MongoDB on localhost, on the port given as the first argument (default 27017). */
    public static void main(String[] args) {
        MongoServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 27017);
        System.out.println("MongoDB stand-in on " + server.getConnectionString());
    }

    public static MongoServer start(int port) {
        // Memory backend: data is lost on shutdown, unlike MongoDB.
        MongoServer server = new MongoServer(new MemoryBackend());
        server.bind("localhost", port);
        return server;
    }
}
