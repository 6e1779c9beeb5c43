package com.adventnet.servicedesk.common;

import java.util.Comparator;

/** Orders the keys of the view maps by their text, ignoring case. */
public class CompareImpl implements Comparator {

    public int compare(Object first, Object second) {
        return String.valueOf(first).compareToIgnoreCase(String.valueOf(second));
    }
}
