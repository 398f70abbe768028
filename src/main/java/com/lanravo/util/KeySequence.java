package com.lanravo.util;

import java.util.Arrays;
import java.util.LinkedList;

/**
 * The last key codes pressed, oldest first, up to a fixed length.
 */
public class KeySequence {
    private final int mLength;
    private final LinkedList<Integer> mKeys = new LinkedList<>();

    public KeySequence(int length) {
        mLength = length;
    }

    public void addKeyPress(int keyCode) {
        mKeys.addLast(keyCode);
        if (mKeys.size() > mLength) {
            mKeys.removeFirst();
        }
    }

    /**
     * Equal to an Integer[] holding the same key codes in the same order, oldest first.
     */
    @Override
    public boolean equals(Object other) {
        if (other instanceof Integer[]) {
            return Arrays.equals(mKeys.toArray(new Integer[0]), (Integer[]) other);
        }
        return super.equals(other);
    }
}
