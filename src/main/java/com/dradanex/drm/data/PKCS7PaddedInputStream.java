package com.dradanex.drm.data;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

/**
 * Reads in whole blocks filled with pad byte 7 beforehand, so a short read leaves the tail padded.
 */
public class PKCS7PaddedInputStream
        extends FilterInputStream
{
    private static byte PAD_BYTE = 7;
    private int byteLength = 4;

    public PKCS7PaddedInputStream(InputStream in)
    {
        super(in);
    }

    public PKCS7PaddedInputStream(InputStream in, int byteLength)
    {
        this(in);

        this.byteLength = byteLength;
    }

    @Override
    public int read(byte[] buffer, int byteOffset, int byteCount)
        throws IOException
    {
        int size;
        int blockLen = byteLength;

        // The block halves until it fits the space left in the buffer. Below 2 the read returns 0.
        // The count is rounded up to whole blocks as far as that space allows: with byteLength 4,
        // a 3-byte buffer and a count of 5, blocks are 2 bytes and one block is read.
        while (buffer.length - byteOffset < blockLen && blockLen > 1)
        {
            blockLen /= 2;
        }

        if (blockLen < 2)
        {
            size = 0;
        }
        else
        {
            int blocks = Math.min((byteCount + blockLen - 1) / blockLen, (buffer.length - byteOffset) / blockLen);
            byte[] paddedBuffer = new byte[blocks * blockLen];
            final int bLen = buffer.length - byteOffset;

            Arrays.fill(paddedBuffer, PAD_BYTE);

            size = super.read(paddedBuffer, 0, paddedBuffer.length);

            if (size > 0)
            {
                int copiedLen = Math.min(paddedBuffer.length, bLen);

                System.arraycopy(paddedBuffer, 0, buffer, byteOffset, copiedLen);

                size = copiedLen;
            }
        }

        return size;
    }
}
