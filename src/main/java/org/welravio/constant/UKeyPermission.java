/*
 * Two access levels a caller passes with a file operation.
 */
package org.welravio.constant;

/**
 * The access a file operation asks for.
 */
public enum UKeyPermission {
    READ,
    WRITE
}
