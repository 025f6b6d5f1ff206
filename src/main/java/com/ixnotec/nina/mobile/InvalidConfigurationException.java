package com.ixnotec.nina.mobile;

/**
 * Thrown by NinaMobileController.initialize when the server configuration holds an invalid value.
 */
public class InvalidConfigurationException extends RuntimeException {
    public InvalidConfigurationException(String message) {
        super(message);
    }
}
