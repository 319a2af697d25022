/*
 * Serves the files of stubs/www on localhost port 8089.
 */
package stubs;

import fi.iki.elonen.SimpleWebServer;

import java.io.File;
import java.io.IOException;

/**
 * Stand-in for the sources' web server: serves the files of stubs/www on localhost:8089, the
 * address that config.Urls names.
 */
public class SourceServer {

    public static SimpleWebServer start() throws IOException {
        SimpleWebServer server = new SimpleWebServer("localhost", 8089, new File("stubs/www"), true);
        server.start();
        return server;
    }
}
