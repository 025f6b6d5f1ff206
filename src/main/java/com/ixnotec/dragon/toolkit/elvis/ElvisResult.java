/*
 * Wraps one recognition outcome: an n-best list of choices, a derived delta confidence, a gate
 * confidence, four wakeup timestamps, a wakeup status and a logging string. The constructor
 * derives the confidence from the first two choices' scores and hands the n-best JSON to the
 * JSONResult base. toJSON nests the n-best list under "nbest" beside the other fields but leaves
 * out confidence. createFromJSON recomputes confidence by passing the rebuilt list back through
 * the constructor. If any of the non-n-best fields cannot be read, createFromJSON falls back to
 * the unavailable markers for all of them together.
 */
package com.ixnotec.dragon.toolkit.elvis;

import NinaCore.JSONResult;
import NinaCore.JSONSerializable;
import NinaCore.ExtendedJSONObject;

import org.json.JSONException;
import org.json.JSONObject;

/** A result from ELVIS, containing an {@link ElvisNbestList n-best list of results}. */
public final class ElvisResult extends JSONResult implements JSONSerializable {

    /** The worst confidence score available. */
    public static final int MIN_CONFIDENCE = 0;

    /** The best confidence score available. */
    public static final int MAX_CONFIDENCE = 100;

    /**
     * Markers that createFromJSON stores when the wakeup fields cannot be read; the getters then
     * return them unchanged.
     */
    public static final int WAKEUP_TIMESTAMP_UNAVAILABLE = -1;
    public static final int GATE_CONFIDENCE_UNAVAILABLE = -1;

    private final ElvisNbestList choiceList;
    /**
     * Derived in the constructor from the n-best scores; it is neither a constructor argument nor
     * serialized.
     */
    private final int confidence;
    private final int gateConfidence;
    private final long wakeupStartTimestamp;
    private final long wakeupEndTimestamp;
    private final long wakeupCommandStartTimestamp;
    private final long wakeupCommandEndTimestamp;
    private final int wakeupStatus;
    private final String miscLogging;

    /**
     * Values for wakeupStatus; createFromJSON uses NO_COMMAND when the status cannot be read.
     */
    public class WakeupStatus {
        public static final int MAYBE_COMMAND = 0;
        public static final int NO_COMMAND = 1;
        public static final int COMMAND_STARTED = 2;
        public static final int COMMAND_ENDED = 3;

    }

    /**
     * Package-private, so results come from this package's code or from createFromJSON.
     */
    ElvisResult(ElvisNbestList choiceList, int gateConfidence, long wakeupStartTimestamp, long wakeupEndTimestamp,
            long wakeupCmdStartTimestamp, long wakeupCmdEndTimestamp, int wakeupStatus, String miscLogging) {
        // The JSONResult base receives only the n-best list's JSON, not the wider object that
        // toJSON builds.
        super((choiceList != null) ? choiceList.toJSON() : null);
        this.choiceList = choiceList;

        // Compute derived Elvis' confidence
        int confidence = MAX_CONFIDENCE;
        // With fewer than two choices, confidence stays at MAX_CONFIDENCE. Otherwise it is the
        // second choice's score minus the first's, floored at 0 and capped at MAX_CONFIDENCE:
        // scores 1200 then 1250 give 50, 1200 then 1400 give 200 capped to 100, and 1250 then 1200
        // give -50 raised to 0.
        if (choiceList.size() >= 2) {
            confidence = Math.max(0, choiceList.get(1).getScore() - choiceList.get(0).getScore());

            if (confidence > MAX_CONFIDENCE) {
                confidence = MAX_CONFIDENCE;
            }
        }

        this.confidence = confidence;
        this.gateConfidence = gateConfidence;
        this.wakeupStartTimestamp = wakeupStartTimestamp;
        this.wakeupEndTimestamp = wakeupEndTimestamp;
        this.wakeupCommandStartTimestamp = wakeupCmdStartTimestamp;
        this.wakeupCommandEndTimestamp = wakeupCmdEndTimestamp;
        this.wakeupStatus = wakeupStatus;
        this.miscLogging = miscLogging;
    }

    @Override
    public final JSONObject toJSON() {
        ExtendedJSONObject json = new ExtendedJSONObject();
        // confidence is not written; createFromJSON rebuilds it from the "nbest" scores through
        // the constructor, so it comes back the same whenever the scores do.
        json.putValue("nbest", choiceList.toJSON());
        json.putValue("misclogging", miscLogging);
        json.putValue("gate_confidence", gateConfidence);
        json.putValue("wakeup_start_timestamp", wakeupStartTimestamp);
        json.putValue("wakeup_end_timestamp", wakeupEndTimestamp);
        json.putValue("wakeup_cmd_start_timestamp", wakeupCommandStartTimestamp);
        json.putValue("wakeup_cmd_end_timestamp", wakeupCommandEndTimestamp);
        json.putValue("wakeup_status", wakeupStatus);
        return json;

    }

    public static ElvisResult createFromJSON(JSONObject json) throws JSONException {
        int gateConfidence;
        long wakeupStartTimestamp;
        long wakeupEndTimestamp;
        long wakeupCommandStartTimestamp;
        long wakeupCommandEndTimestamp;
        int wakeupStatus;
        String miscLogging;
        // The seven reads share one try block, so one missing or mistyped key discards them all:
        // an object with "gate_confidence" 40 but no "misclogging" comes back with gate confidence
        // -1, every timestamp -1, status NO_COMMAND and logging "unavailable".
        try {
            gateConfidence = json.getInt("gate_confidence");
            wakeupStartTimestamp = json.getLong("wakeup_start_timestamp");
            wakeupEndTimestamp = json.getLong("wakeup_end_timestamp");
            wakeupCommandStartTimestamp = json.getLong("wakeup_cmd_start_timestamp");
            wakeupCommandEndTimestamp = json.getLong("wakeup_cmd_end_timestamp");
            wakeupStatus = json.getInt("wakeup_status");
            miscLogging = json.getString("misclogging");
        } catch (JSONException e) {
            // Gate confidence and wakeup timestamps are not available
            gateConfidence = GATE_CONFIDENCE_UNAVAILABLE;
            wakeupStartTimestamp = WAKEUP_TIMESTAMP_UNAVAILABLE;
            wakeupEndTimestamp = WAKEUP_TIMESTAMP_UNAVAILABLE;
            wakeupCommandStartTimestamp = WAKEUP_TIMESTAMP_UNAVAILABLE;
            wakeupCommandEndTimestamp = WAKEUP_TIMESTAMP_UNAVAILABLE;
            wakeupStatus = WakeupStatus.NO_COMMAND;
            miscLogging = "unavailable";
        }

        // The n-best list is read outside the try block, so a missing "nbest" key still throws
        // JSONException to the caller.
        return new ElvisResult(ElvisNbestList.createFromJSON(json.getJSONObject("nbest")), gateConfidence,
                wakeupStartTimestamp, wakeupEndTimestamp, wakeupCommandStartTimestamp, wakeupCommandEndTimestamp,
                wakeupStatus, miscLogging);
    }

    /** The n-best list of results from a single recognition. */
    public final ElvisNbestList getChoiceList() {
        return choiceList;
    }

    /** The number of n-best choices in this result. */
    public final int getChoiceCount() {
        return choiceList.size();
    }

    /**
     * "Delta confidence" of this result, as a number between {@link #MIN_CONFIDENCE} and {@link #MAX_CONFIDENCE}.
     * This number is the engine score delta between the first two results in the n-Best, clamped to that range.
     */
    public final int getConfidence() {
        return confidence;
    }

    /**
     * Gate confidence of wakeup result, or {@link #GATE_CONFIDENCE_UNAVAILABLE}.
     */
    public final int getGateConfidence() {
        return gateConfidence;
    }

    /**
     * Wakeup status of wakeup result, one of the {@link WakeupStatus} constants.
     */
    public final int getWakeupStatus() {
        return wakeupStatus;
    }

    /**
     * Start timestamp for the wakeup phrase, or WAKEUP_TIMESTAMP_UNAVAILABLE.
     */
    public final long getWakeupStartTimestamp() {
        return wakeupStartTimestamp;
    }

    /**
     * End timestamp for the wakeup phrase, or WAKEUP_TIMESTAMP_UNAVAILABLE.
     */
    public final long getWakeupEndTimestamp() {
        return wakeupEndTimestamp;
    }

    /**
     * Start timestamp of the user command after the wakeup phrase, or WAKEUP_TIMESTAMP_UNAVAILABLE.
     */
    public final long getWakeupCommandStartTimestamp() {
        return wakeupCommandStartTimestamp;
    }

    /**
     * End timestamp of the user command after the wakeup phrase, or WAKEUP_TIMESTAMP_UNAVAILABLE.
     */
    public final long getWakeupCommandEndTimestamp() {
        return wakeupCommandEndTimestamp;
    }

    /**
     * Miscellaneous logging information.
     */
    public final String getMiscLogging() {
        return miscLogging;
    }

    @Override
    public final String toString() {
        // Text of the top choice as built by Entry.toString; it reads index 0, so the choice list
        // must not be empty.
        return choiceList.get(0).toString();
    }

    @Override
    public final int hashCode() {
        // Covers the same nine fields as equals. Each long is folded to an int by XOR-ing its high
        // and low 32 bits, as Long.hashCode does; for the unavailable marker -1 the halves cancel,
        // giving 0.
        final int prime = 31;
        int result = 1;
        result = prime * result + confidence;
        result = prime * result + gateConfidence;
        result = prime * result + ((miscLogging == null) ? 0 : miscLogging.hashCode());
        result = prime * result + (choiceList != null ? choiceList.hashCode() : 0);
        result = prime * result + ((int) (wakeupCommandEndTimestamp ^ (wakeupCommandEndTimestamp >>> 32)));
        result = prime * result + ((int) (wakeupCommandStartTimestamp ^ (wakeupCommandStartTimestamp >>> 32)));
        result = prime * result + ((int) (wakeupEndTimestamp ^ (wakeupEndTimestamp >>> 32)));
        result = prime * result + ((int) (wakeupStartTimestamp ^ (wakeupStartTimestamp >>> 32)));
        result = prime * result + wakeupStatus;
        return result;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        ElvisResult other = (ElvisResult) obj;
        if (this.confidence != other.confidence) {
            return false;
        }
        if (this.gateConfidence != other.gateConfidence) {
            return false;
        }
        if (this.miscLogging == null) {
            if (other.miscLogging != null) {
                return false;
            }
        } else if (!this.miscLogging.equals(other.miscLogging)) {
            return false;
        }
        if (this.choiceList == null) {
            if (other.choiceList != null) {
                return false;
            }
        } else if (!this.choiceList.equals(other.choiceList)) {
            return false;
        }
        if (this.wakeupCommandEndTimestamp != other.wakeupCommandEndTimestamp) {
            return false;
        }
        if (this.wakeupCommandStartTimestamp != other.wakeupCommandStartTimestamp) {
            return false;
        }
        if (this.wakeupEndTimestamp != other.wakeupEndTimestamp) {
            return false;
        }
        if (this.wakeupStartTimestamp != other.wakeupStartTimestamp) {
            return false;
        }
        if (this.wakeupStatus != other.wakeupStatus) {
            return false;
        }
        return true;
    }

}
