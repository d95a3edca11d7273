package com.taboola.android.integration_verifier.testing;

import java.util.ArrayList;

public final class TestSelection {
    public ArrayList<Integer> testIds;

    /**
     * Ids keep argument order and duplicates. With no arguments the list is empty, which
     * VerificationRequest rejects.
     */
    public TestSelection(int... testIds) {
        this.testIds = new ArrayList<>();

        int testIdsSize = testIds.length;

        for (int i = 0; i < testIdsSize; i++) {
            this.testIds.add(testIds[i]);
        }
    }

}
