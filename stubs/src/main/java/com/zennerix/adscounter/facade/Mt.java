package com.zennerix.adscounter.facade;

/**
 * Stand-in for the maker's adscounter facade (not available here): counting message types, 100 a
 * bid request impression, 101 a bid.
 */
public enum Mt {
    _100(100),
    _101(101);

    private final int original;

    Mt(int original) {
        this.original = original;
    }

    public int getOriginal() {
        return original;
    }
}
