package com.ixnotec.dragon.toolkit.elvis;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps only the best-scored of n-best entries that read the same (same constraint and words),
 * so the list offers each reading once.
 */
class DefaultResultFilter {

    ElvisResult applyFilter(ElvisResult result) {
        List<ElvisNbestList.Entry> kept = new ArrayList<ElvisNbestList.Entry>();
        List<String> seen = new ArrayList<String>();
        for (ElvisNbestList.Entry entry : result.getChoiceList()) {
            String key = entry.getConstraint() + "\n" + entry.toString();
            if (!seen.contains(key)) {
                seen.add(key);
                kept.add(entry);
            }
        }
        if (kept.size() == result.getChoiceCount()) {
            return result;
        }
        return new ElvisResult(new ElvisNbestList(kept), result.getGateConfidence(), result.getWakeupStartTimestamp(),
                result.getWakeupEndTimestamp(), result.getWakeupCommandStartTimestamp(),
                result.getWakeupCommandEndTimestamp(), result.getWakeupStatus(), result.getMiscLogging());
    }
}
