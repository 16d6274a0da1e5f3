// Stand-in for the Outbrain SDK's checked exception.
package com.outbrain.OBSDK;

public class OutbrainException extends Exception {

    public OutbrainException(String message) {
        super(message);
    }
}
