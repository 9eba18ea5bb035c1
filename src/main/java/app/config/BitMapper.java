/*
 * Static lookups that translate small integers between an index, a one-bit flag and a numeric
 * code; each method is a standalone switch with no shared state.
 */
package app.config;

public class BitMapper {

    // Maps an index 0..4 to its single-bit flag; other values are returned unchanged.
    public static int toBitFlag(int index) {
        int bit = 0x01;
        switch (index) {
            case 0:
                bit = 0x01;
                break;
            case 1:
                bit = 0x02;
                break;
            case 2:
                bit = 0x04;
                break;
            case 3:
                bit = 0x08;
                break;
            case 4:
                bit = 0x10;
                break;
            default:
                bit = index;
                break;
        }
        return bit;
    }

    public static int toIndex(int bit) {
        int index = 0;
        // Bits 1..4 map to indexes 0..3 (3 gives 2); any other value, including 0x08 and 0x10,
        // falls through and returns 0, the same as input 1.
        switch (bit) {
            case 1:
                index = 0;
                break;
            case 2:
                index = 1;
                break;
            case 3:
                index = 2;
                break;
            case 4:
                index = 3;
                break;
        }
        return index;
    }

    public static int toCode(int index) {
        int code = 0;
        // Indexes 1..5 map to codes 10..14, that is index plus nine (4 gives 13); 0, negatives and
        // values above 5 return 0.
        switch (index) {
            case 1:
                code = 10;
                break;
            case 2:
                code = 11;
                break;
            case 3:
                code = 12;
                break;
            case 4:
                code = 13;
                break;
            case 5:
                code = 14;
                break;
        }
        return code;
    }

}
