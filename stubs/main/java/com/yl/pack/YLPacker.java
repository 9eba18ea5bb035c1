package com.yl.pack;

/**
 * Stands for the maker's packer (com.yl.pack), which is not served here. This refusing stand-in
 * unpacks nothing: unpack returns null for every input, so initSdk answers ERROR_INIT_FILE and the
 * hmac paths stop at their "invalid hmac" branches.
 */
public class YLPacker {

    public static String unpack(String packed) {
        return null;
    }
}
