package util;

import java.io.IOException;

/**
 * Stand-in for the maker's licence server, which is not served here: every fetch is refused, so
 * initSdk keeps the result of the local file check.
 */
public class ConfigNetwork {

    public static String fetch(String appId) throws IOException {
        throw new IOException("licence server not available");
    }
}
