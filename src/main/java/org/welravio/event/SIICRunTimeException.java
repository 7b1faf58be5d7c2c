/*
 * Unchecked exception carrying only a message.
 */
package org.welravio.event;

public class SIICRunTimeException extends RuntimeException {
    public SIICRunTimeException(String message) {
        super(message);
    }
}
