package com.privavik.pulse2.common;

/**
 * Marks the classes that read the installer's settings (the com.privavik.pulse.installer.* keys).
 */
public interface IPulseInstallerPropertyConstants {
}
