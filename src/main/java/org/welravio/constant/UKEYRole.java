/*
 * Two key types, matched by constant name against the tag file's text.
 */
package org.welravio.constant;

/**
 * The keyType a key's tag file holds, as the constant name.
 */
public enum UKEYRole {
    RED,
    BLUE
}
