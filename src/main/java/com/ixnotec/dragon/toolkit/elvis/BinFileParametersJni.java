package com.ixnotec.dragon.toolkit.elvis;

/** Filled by the native side from a model (bin) file: its language code and sample rate. */
class BinFileParametersJni {
    String _languageCode;
    int _sampleRate;
}
