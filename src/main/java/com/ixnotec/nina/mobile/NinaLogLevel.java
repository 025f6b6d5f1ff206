package com.ixnotec.nina.mobile;

/**
 * How much the SDK logs, from everything (DEBUG) to errors only.
 */
public enum NinaLogLevel {
    DEBUG, WARNING
}
