package com.privavik.pulse2.common;

/**
 * Marks the classes that read the client's settings (the com.privavik.pulse.client.* keys).
 */
public interface IPulseClientPropertyConstants {
}
