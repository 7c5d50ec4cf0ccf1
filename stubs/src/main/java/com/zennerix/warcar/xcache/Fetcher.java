package com.zennerix.warcar.xcache;

import java.util.Map;

/**
 * Stand-in for the maker's warcar xcache library (not available here): reads the value, hash field
 * or whole hash a Target names.
 */
public interface Fetcher {
    <T> T fetch(Target<T> target);

    <T> T hfetch(Target<T> target);

    <T> Map<String, T> hfetchall(Target<T> target);
}
