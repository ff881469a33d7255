// Stand-in for the maker's com.pf.makeupcam.camera.acne.AcneScore: an acne grade and counts.
package com.pf.makeupcam.camera.acne;

public class AcneScore {
    private final int gea;
    private final int blackheads;
    private final int pimples;
    private final int pigmentedMarks;

    public AcneScore(int gea, int blackheads, int pimples, int pigmentedMarks) {
        this.gea = gea;
        this.blackheads = blackheads;
        this.pimples = pimples;
        this.pigmentedMarks = pigmentedMarks;
    }

    public int getGea() {
        return gea;
    }

    public int getBlackheads() {
        return blackheads;
    }

    public int getPimples() {
        return pimples;
    }

    public int getPigmentedMarks() {
        return pigmentedMarks;
    }
}
