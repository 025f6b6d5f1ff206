package com.ixnotec.dragon.toolkit.elvis;

/** A model (bin) file found by NativeElvisImpl.listBinFiles: language label, group and sample rate. */
class BinFileInfo {
    final String language;
    final String group;
    final int sampleRate;

    BinFileInfo(String language, String group, int sampleRate) {
        this.language = language;
        this.group = group;
        this.sampleRate = sampleRate;
    }
}
