/*
 * EventManager keys listeners by getId, so two listeners with the same id replace each other.
 */
package org.welravio.event;

/**
 * A subscriber of EventManager, known by its id.
 */
public interface CusEventListener {

    void doEvent(byte[] result);

    String getId();
}
