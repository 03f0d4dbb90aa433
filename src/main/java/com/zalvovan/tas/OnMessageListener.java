package com.zalvovan.tas;

/**
 * Handed to the TAS expansion at initialize; the expansion calls it back.
 */
public interface OnMessageListener {
}
