package com.ixnotec.nina.ssml;

/**
 * A finished SSML document; toString() gives its text. It is safe when all its text was escaped,
 * i.e. it holds no markup that came from outside the builder.
 */
public class SsmlObject {
    private final String ssml;
    private final boolean safe;

    SsmlObject(String ssml, boolean safe) {
        this.ssml = ssml;
        this.safe = safe;
    }

    public boolean isSafe() {
        return safe;
    }

    @Override
    public String toString() {
        return ssml;
    }
}
