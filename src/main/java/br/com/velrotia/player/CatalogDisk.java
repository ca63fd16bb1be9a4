/*
 * Encrypts a byte stream into a framed file and reads it back; Writer and Reader share the layout,
 * limits and helpers defined here. The header holds MAGIC, a 12-byte IV and a 48-byte AES-GCM
 * envelope that wraps a fresh 32-byte per-file key under the caller's storage key. Each record
 * after the header is a plaintext length, a 12-byte IV and the ciphertext with its 16-byte tag. A
 * zero-length record ends the file. Both sides must use the same scope string, because it enters
 * every record's authenticated data.
 */
package br.com.velrotia.player;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

final class CatalogDisk {
    /**
     * BLOCK caps each record's plaintext at 262144 bytes: the Writer buffers one block, and the
     * Reader rejects any longer length.
     */
    static final int MAGIC = 0x4C544433, BLOCK = 256 * 1024;
    static final long MAX_BYTES = 256L * 1024 * 1024;
    static final SecureRandom RANDOM = new SecureRandom();

    /**
     * Binds a record to its scope, index and length, so a record moved to another position, given
     * another length or taken from another scope fails the GCM tag check. The key envelope uses
     * index -1, which no record reaches.
     */
    static byte[] aad(String scope, long index, int length) {
        return (scope + ":" + index + ":" + length).getBytes(StandardCharsets.UTF_8);
    }

    static Cipher cipher(int mode, SecretKey key, byte[] iv, byte[] aad) throws Exception {
        Cipher value = Cipher.getInstance("AES/GCM/NoPadding");
        value.init(mode, key, new GCMParameterSpec(128, iv));
        value.updateAAD(aad);
        return value;
    }

    static class Writer extends OutputStream {
        final DataOutputStream out;
        final SecretKey key;
        final byte[] block = new byte[BLOCK];
        final String scope;
        long index;
        int used;
        boolean closed;
        long total;

        Writer(OutputStream stream, SecretKey storageKey, String value) throws IOException {
            out = new DataOutputStream(new BufferedOutputStream(stream, BLOCK));
            scope = value;
            try {
                byte[] keyBytes = new byte[32];
                RANDOM.nextBytes(keyBytes);
                key = new SecretKeySpec(keyBytes, "AES");
                // No IV is passed, so the provider picks one, read back with getIV; the size check
                // enforces the 12-byte IV and the 32 + 16 byte ciphertext that the Reader expects.
                Cipher envelope = Cipher.getInstance("AES/GCM/NoPadding");
                envelope.init(Cipher.ENCRYPT_MODE, storageKey);
                envelope.updateAAD(aad(scope, -1, keyBytes.length));
                byte[] iv = envelope.getIV();
                byte[] encrypted = envelope.doFinal(keyBytes);
                Arrays.fill(keyBytes, (byte) 0);
                if (iv.length != 12 || encrypted.length != 48) throw new IOException("Invalid key envelope");
                out.writeInt(MAGIC);
                out.write(iv);
                out.write(encrypted);
            } catch (Exception e) {
                try { out.close(); } catch (Exception ignored) {}
                throw io(e);
            }
        }

        void record(int length) throws IOException {
            // The limit counts plaintext only: with total at 268173312, one more full block
            // reaches exactly 268435456 and is allowed, but any further non-empty record fails.
            if (total + length > MAX_BYTES) throw new IOException("Catalog storage limit");
            try {
                byte[] iv = new byte[12];
                RANDOM.nextBytes(iv);
                // Each record gets a fresh random IV, and its AAD uses the index before it is
                // incremented, matching the Reader's count.
                byte[] encrypted = cipher(Cipher.ENCRYPT_MODE, key, iv,
                        aad(scope, index, length)).doFinal(block, 0, length);
                out.writeInt(length);
                out.write(iv);
                out.write(encrypted);
                index++;
                total += length;
                // State advances only after the record is written, so a failed record leaves index
                // and total unchanged.
                used = 0;
            } catch (Exception e) { throw io(e); }
        }

        @Override public void write(int value) throws IOException {
            if (closed) throw new IOException("closed");
            block[used++] = (byte) value;
            if (used == BLOCK) record(used);
        }

        @Override public void write(byte[] value, int off, int len) throws IOException {
            if (closed) throw new IOException("closed");
            while (len > 0) {
                // Copies in chunks that fit the space left; 614400 bytes written at once become
                // two full records, with 90112 bytes buffered until later writes or close.
                int count = Math.min(len, BLOCK - used);
                System.arraycopy(value, off, block, used, count);
                used += count;
                off += count;
                len -= count;
                if (used == BLOCK) record(used);
            }
        }

        @Override public void close() throws IOException {
            if (closed) return;
            // closed is set before sealing, so a second close returns at once even if the first
            // failed; finally always closes the stream.
            closed = true;
            try {
                if (used > 0) record(used);
                // The end marker's ciphertext is only the 16-byte tag; a file without it fails in
                // the Reader at end of input.
                record(0);
                out.flush();
            } finally { out.close(); }
        }
    }

    static class Reader extends InputStream {
        final DataInputStream in;
        final SecretKey key;
        final String scope;
        /**
         * Starting with an empty block makes the first read call next.
         */
        byte[] block = new byte[0];
        long index;
        long total;
        int pos;
        boolean ended;

        Reader(InputStream stream, SecretKey storageKey, String value) throws IOException {
            in = new DataInputStream(new BufferedInputStream(stream, BLOCK));
            scope = value;
            try {
                if (in.readInt() != MAGIC) throw new IOException("Invalid catalog");
                byte[] iv = new byte[12], encrypted = new byte[48];
                in.readFully(iv);
                in.readFully(encrypted);
                // Index -1 and length 32 rebuild the Writer's envelope AAD; a wrong storage key or
                // scope makes doFinal throw, which surfaces as the catalog error.
                byte[] keyBytes = cipher(Cipher.DECRYPT_MODE, storageKey, iv,
                        aad(scope, -1, 32)).doFinal(encrypted);
                key = new SecretKeySpec(keyBytes, "AES");
                Arrays.fill(keyBytes, (byte) 0);
            } catch (Exception e) {
                try { in.close(); } catch (Exception ignored) {}
                throw io(e);
            }
        }

        boolean next() throws IOException {
            if (ended) return false;
            try {
                int length = in.readInt();
                // The length is checked before the buffer is allocated; values from 0 to BLOCK are
                // accepted.
                if (length < 0 || length > BLOCK || total + length > MAX_BYTES) {
                    throw new IOException("Invalid record");
                }
                byte[] iv = new byte[12], encrypted = new byte[length + 16];
                in.readFully(iv);
                in.readFully(encrypted);
                block = cipher(Cipher.DECRYPT_MODE, key, iv, aad(scope, index, length)).doFinal(encrypted);
                index++;
                total += length;
                pos = 0;
                // A zero-length record ends the stream, and any byte after it is an error.
                if (length == 0) {
                    ended = true;
                    if (in.read() != -1) throw new IOException("Trailing data");
                    return false;
                }
                return true;
            } catch (Exception e) { throw io(e); }
        }

        @Override public int read() throws IOException {
            if (pos == block.length && !next()) return -1;
            return block[pos++] & 255;
        }

        @Override public int read(byte[] value, int off, int len) throws IOException {
            if (len == 0) return 0;
            // Returns at most what is left of the current record, so callers that need a full
            // buffer must loop.
            if (pos == block.length && !next()) return -1;
            int count = Math.min(len, block.length - pos);
            System.arraycopy(block, pos, value, off, count);
            pos += count;
            return count;
        }

        /**
         * Fails if any plaintext is still unread, so the whole catalog must have been consumed.
         */
        void verifyEnd() throws IOException {
            if (read() != -1) throw new IOException("Unexpected data");
            if (!ended) throw new IOException("Incomplete catalog");
        }

        @Override public void close() throws IOException { in.close(); }
    }

    static IOException io(Exception error) { return new IOException("Catalog storage failed", error); }
}
