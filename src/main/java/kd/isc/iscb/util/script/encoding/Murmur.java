package kd.isc.iscb.util.script.encoding;

import com.google.common.hash.Hashing;

public class Murmur {

    /**
     * @return the 32-bit MurmurHash3 of the bytes
     */
    public static int calc(byte[] bytes) {
        return Hashing.murmur3_32_fixed().hashBytes(bytes).asInt();
    }
}
