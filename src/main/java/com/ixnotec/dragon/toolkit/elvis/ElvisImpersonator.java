package com.ixnotec.dragon.toolkit.elvis;

import java.util.ArrayList;
import java.util.List;

/**
 * A recognizer that works without a file manager: grammars and adaptation live only in the
 * engine's memory, nothing is saved or loaded, and no models are listed.
 */
class ElvisImpersonator extends ElvisRecognizerImpl {

    ElvisImpersonator() {
        super(null);
    }

    @Override
    public List<ElvisModelInfo> getAvailableModels() {
        return new ArrayList<ElvisModelInfo>();
    }
}
