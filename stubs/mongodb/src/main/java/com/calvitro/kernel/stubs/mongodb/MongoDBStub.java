// Stand-in for a MongoDB server (not available here): mongo-java-server 1.41.0 with its memory
// backend, listening on 127.0.0.1. Data lives only as long as the process.
package com.calvitro.kernel.stubs.mongodb;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.CountDownLatch;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;
import de.bwaldvogel.mongo.bson.Document;
import io.netty.channel.Channel;

/**
 * Starts an in-memory MongoDB wire-protocol server on the loopback interface. Tests start it
 * in-process; {@link #main(String[])} runs it on its own.
 */
public class MongoDBStub {

    private static final String HOST = "127.0.0.1";

    private static final int DEFAULT_PORT = 27017;

    private final int requestedPort;

    private MongoServer server;

    private int port;

    /**
     * @param port the port to listen on; 0 picks a free one
     */
    public MongoDBStub(final int port) {
        this.requestedPort = port;
    }

    public synchronized MongoDBStub start() {
        if (server == null) {
            final MongoServer started = new MongoServer(new StubBackend());
            started.bind(HOST, requestedPort);
            port = started.getLocalAddress().getPort();
            server = started;
        }
        return this;
    }

    public synchronized void stop() {
        if (server != null) {
            server.shutdownNow();
            server = null;
        }
    }

    /**
     * The memory backend, answering the drop of a missing collection as MongoDB does: {ok: 0, errmsg: "ns not
     * found"}, which the driver takes for done (mongo-java-server fails the command, which driver 2.14 throws).
     */
    private static final class StubBackend extends MemoryBackend {
        @Override
        public CompletionStage<Document> handleCommandAsync(final Channel channel, final String database,
                final String command, final Document query) {
            if ("drop".equalsIgnoreCase(command)
                    && resolveDatabase(database).resolveCollection(String.valueOf(query.get(command)), false) == null) {
                final Document reply = new Document("ok", 0.0);
                reply.put("errmsg", "ns not found");
                reply.put("code", 26);
                return CompletableFuture.completedFuture(reply);
            }
            return super.handleCommandAsync(channel, database, command, query);
        }
    }

    public String getUrl() {
        return "mongodb://" + HOST + ":" + port;
    }

    /**
     * Runs the server until the process is stopped. The only argument is the port (default 27017).
     */
    public static void main(final String[] args) throws InterruptedException {
        final int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        final MongoDBStub stub = new MongoDBStub(port).start();
        final CountDownLatch stopped = new CountDownLatch(1);
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            stub.stop();
            stopped.countDown();
        }));
        System.out.println("MongoDB stand-in listening on " + stub.getUrl());
        stopped.await();
    }
}
