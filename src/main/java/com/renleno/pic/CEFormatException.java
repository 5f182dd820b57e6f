package com.renleno.pic;

import java.io.IOException;

/**
 * CE format is invalid
 */
public class CEFormatException extends IOException {
    /**
     * Carries the reason CE input was rejected; callers may catch it as an IOException.
     */
    public CEFormatException(String message) {
        super(message);
    }
}
