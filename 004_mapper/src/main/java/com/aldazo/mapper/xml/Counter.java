/*
 * Holds a single mutable int, so a count can be shared and changed by reference.
 */
package com.aldazo.mapper.xml;

final class Counter {
    int value;
}
