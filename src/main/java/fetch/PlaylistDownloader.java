/*
 * Fetches the body at a URL into memory and decodes it as UTF-8.
 */
package fetch;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * Downloads a playlist as text.
 */
public class PlaylistDownloader {

    // Gives the whole text at the address, or null when it can't be had.
    public String download(String url) {
        // The call blocks on the network; any IOException, including a malformed address or a
        // refused connection, ends in null, and try-with-resources always closes the stream.
        try (InputStream in = new URL(url).openStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        } catch (IOException e) {
            return null;
        }
    }
}
