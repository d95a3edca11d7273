/*
 * Copies the given test ids into a list; calling it with no ids gives an empty list.
 */
package com.taboola.android.integration_verifier.testing;

import java.util.ArrayList;

public final class TestSelection {
    public ArrayList<Integer> testIds;

    public TestSelection(int... testIds) {
        this.testIds = new ArrayList<>();

        for (int i = 0; i < testIds.length; i++) {
            this.testIds.add(testIds[i]);
        }
    }

}
