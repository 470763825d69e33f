/*
 * Contract for an intro menu row: expand, collapse, or return to its default state.
 */
package com.weldetra.fragments.intro.menu;

public interface IntroMenuItem {
    void open();
    void close();
    void reset();
}
