package com.calbetra.snor.audio;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class LittleEndianBuffer {

    private final ByteBuffer buffer;

    // Allocate memory.
    public LittleEndianBuffer() {

        // Fixed at 48 bytes; order() changes this buffer itself, so its result need not be kept.
        this.buffer = ByteBuffer.wrap(new byte[48]);
        // Byte order is set explicitly.
        this.buffer.order(ByteOrder.LITTLE_ENDIAN);
    }
}
