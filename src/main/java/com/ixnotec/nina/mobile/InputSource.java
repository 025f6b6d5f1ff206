package com.ixnotec.nina.mobile;

/**
 * Where the text of a dialog turn came from.
 */
public enum InputSource {
    UNSPECIFIED, SPEECH, TYPED, HINT
}
