/*
 * Holds one event type; EventManager creates a listener map for each type it is given.
 */
package org.welravio.event;

/**
 * Events EventManager dispatches; UKEY_STATE carries a KeyEventInfo as JSON bytes.
 */
public enum EventType {
    UKEY_STATE
}
