/*
 * Reads the file in full blocks and hashes each block on its own, feeding every block digest into
 * one running digest. It then puts a marker byte in front of the chosen 20-byte hash.
 */
package com.dratalin.android_framework2_0;

import android.util.Base64;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Qiniu's content hash of a file, the upload key of Tools.uploadImageToQiniu: SHA-1 over 4 MiB
 * blocks; one block gives 0x16 and its SHA-1, more give 0x96 and the SHA-1 of the blocks' SHA-1s;
 * URL-safe Base64.
 */
public class QETag {
    private static final int BLOCK_SIZE = 4 * 1024 * 1024;

    public String calcETag(String filePath) throws IOException, NoSuchAlgorithmException {
        MessageDigest blocks = MessageDigest.getInstance("SHA-1");
        byte[] last = null;
        int count = 0;
        InputStream in = new FileInputStream(filePath);
        try {
            byte[] buffer = new byte[BLOCK_SIZE];
            int length;
            // The count == 0 case turns an empty file into one empty block, which gives the SHA-1
            // of nothing with prefix 0x16.
            while ((length = readBlock(in, buffer)) > 0 || count == 0) {
                MessageDigest block = MessageDigest.getInstance("SHA-1");
                block.update(buffer, 0, length);
                last = block.digest();
                blocks.update(last);
                count++;
                // A short block is the last one. A file of exactly 4 MiB ends when the next
                // readBlock returns 0 with count 1, so it still counts as one block.
                if (length < BLOCK_SIZE) {
                    break;
                }
            }
        } finally {
            in.close();
        }
        byte[] hash = count == 1 ? last : blocks.digest();
        byte[] etag = new byte[hash.length + 1];
        etag[0] = (byte) (count == 1 ? 0x16 : 0x96);
        System.arraycopy(hash, 0, etag, 1, hash.length);
        // The 21 bytes give 28 Base64 characters with no padding.
        return Base64.encodeToString(etag, Base64.URL_SAFE | Base64.NO_WRAP);
    }

    private static int readBlock(InputStream in, byte[] buffer) throws IOException {
        int total = 0;
        int read;
        // read may return fewer bytes than asked, so this keeps filling the buffer until it is
        // full or the stream ends.
        while (total < buffer.length && (read = in.read(buffer, total, buffer.length - total)) > 0) {
            total += read;
        }
        return total;
    }
}
