package emailapp.crypto;

import org.bouncycastle.crypto.engines.BlowfishEngine;
import org.bouncycastle.crypto.params.KeyParameter;

/**
 * Blowfish on single 64-bit blocks held in longs, keyed from 8 bytes of a longer key. The cipher
 * itself is BouncyCastle's BlowfishEngine.
 */
public class BlowfishCipher {

    private final BlowfishEngine encrypter = new BlowfishEngine();
    private final BlowfishEngine decrypter = new BlowfishEngine();
    /**
     * Both directions share this buffer, so one instance must not encrypt or decrypt on two
     * threads at once.
     */
    private final byte[] block = new byte[8];

    /** Keys the cipher with the 8 bytes of key starting at offset. */
    public void initKey(byte[] key, int offset) {
        byte[] part = new byte[8];
        // Only 8 key bytes are used; key needs offset + 8 bytes or arraycopy throws.
        System.arraycopy(key, offset, part, 0, 8);
        encrypter.init(true, new KeyParameter(part));
        decrypter.init(false, new KeyParameter(part));
    }

    public long encryptBlock(long value) {
        return process(encrypter, value);
    }

    public long decryptBlock(long value) {
        return process(decrypter, value);
    }

    private long process(BlowfishEngine engine, long value) {
        writeLong(value, block, 0);
        engine.processBlock(block, 0, block, 0);
        return readLong(block, 0);
    }

    /** Reads 8 bytes at index as a big-endian long. */
    public static long readLong(byte[] data, int index) {
        long value = 0;
        for (int i = 0; i < 8; i++) {
            // Masking with 0xff stops sign extension, e.g. a byte of -1 adds 255 rather than all
            // ones.
            value = (value << 8) | (data[index + i] & 0xff);
        }
        return value;
    }

    /** Writes value as 8 big-endian bytes at index. */
    public static void writeLong(long value, byte[] data, int index) {
        for (int i = 7; i >= 0; i--) {
            data[index + i] = (byte) value;
            value >>>= 8;
        }
    }
}
