/*
 * A value wrapper whose equality, hash and text all come from the label alone, so two instances
 * built from the same label are equal, which getAvailableModels(ElvisLanguage) relies on. A null
 * label is allowed and equals only another null label.
 */
package com.ixnotec.dragon.toolkit.elvis;

/** A recognition language, named by its label ({@link ElvisRecognizer.Languages}). */
public final class ElvisLanguage {
    private final String label;

    public ElvisLanguage(String label) {
        this.label = label;
    }

    public String getLabel() {
        return label;
    }

    @Override
    public int hashCode() {
        return label == null ? 0 : label.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof ElvisLanguage && (label == null ? ((ElvisLanguage) obj).label == null : label.equals(((ElvisLanguage) obj).label));
    }

    @Override
    public String toString() {
        return label;
    }
}
