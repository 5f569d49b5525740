// Stand-in for the Socialize SDK's SocializeException (com.socialize.error), which no registry serves.
package com.socialize.error;

public class SocializeException extends Exception {

    public SocializeException(String message) {
        super(message);
    }
}
