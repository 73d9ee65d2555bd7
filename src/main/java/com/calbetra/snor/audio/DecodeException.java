/*
 * Checked exception that carries a message for a decoding failure.
 */
package com.calbetra.snor.audio;

class DecodeException extends Exception {
    public DecodeException(String msg) {
        super(msg);
    }
}
