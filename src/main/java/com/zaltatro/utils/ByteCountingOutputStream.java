package com.zaltatro.utils;

import java.io.OutputStream;

public final class ByteCountingOutputStream extends OutputStream {

    public long size;

    public long size() { return size; }

    @Override
    public void write(int b) {
        ++size;
    }

    @Override
    public void write(byte[] buf, int off, int len) {
        size += len;
    }
}
