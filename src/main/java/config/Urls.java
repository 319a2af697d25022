/*
 * Holds the addresses of both sources and of the Kodi playlist as constants.
 */
package config;

/**
 * The sources' addresses. They are settings that point at this machine, where stubs/ serves the
 * sources on port 8089.
 */
public class Urls {

    public static final String ONE_URL = "http://localhost:8089/one/index.html";
    public static final String TWO_URL = "http://localhost:8089/two/index.html";
    public static final String KODI_URL = "http://localhost:8089/two/kodi";

    // Gives the address as it is.
    public static String decode(String url) {
        return url;
    }
}
