package com.ixnotec.nina.mobile.listeners;

/**
 * Receives the outcome of speech and text interpretation requests.
 */
public interface InterpretationListener {
    void onInterpretation(Interpretation interpretation);

    void onInterpretationError(InterpretationError error);
}
