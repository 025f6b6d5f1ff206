/*
 * Holds an id and an ordered list of slot-to-slot transitions, built by addTransition or
 * createFromJSON and written back by toJSON under the same keys, so a constraint survives a JSON
 * round trip. ElvisRecognizerImpl sends each transition to the engine in list order when it builds
 * a grammar. Equality and hashing cover the id and the whole list in order, so the same
 * transitions added in another order give a different constraint.
 */
package com.ixnotec.dragon.toolkit.elvis;

import NinaCore.Checker;
import NinaCore.JSONCompliant;
import NinaCore.JSONObjectBuilder;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A named path set through word slots: transitions from slot to slot, where a null start is the
 * beginning and a null end the end of the phrase.
 */
public class Constraint implements JSONCompliant {
    private final String id;
    /**
     * Kept in the order of addTransition calls, and never exposed directly: getTransitions and
     * copy both hand out new lists.
     */
    private final List<Transition> transitions = new ArrayList<Transition>();

    public Constraint(String id) {
        Checker.checkStringNotEmpty("id", id);
        this.id = id;
    }

    public String getId() {
        return id;
    }

    /** Adds a step from one slot id (null: the start) to another (null: the end). */
    public void addTransition(String fromSlotId, String toSlotId, int type) {
        transitions.add(new Transition(fromSlotId, toSlotId, type));
    }

    public List<Transition> getTransitions() {
        // Returns a fresh list on each call, so a caller that edits it leaves this constraint
        // unchanged.
        return new ArrayList<Transition>(transitions);
    }

    public Constraint copy() {
        Constraint c = new Constraint(id);
        // Sharing the Transition objects is enough because their fields are final; only the list
        // itself must be new.
        c.transitions.addAll(transitions);
        return c;
    }

    @Override
    public JSONObject toJSON() {
        JSONObjectBuilder json = new JSONObjectBuilder();
        json.tryPut("id", id);
        JSONArray array = new JSONArray();
        for (Transition t : transitions) {
            JSONObjectBuilder tj = new JSONObjectBuilder();
            tj.tryPut("from", t.from);
            tj.tryPut("to", t.to);
            tj.tryPut("type", Integer.valueOf(t.type));
            array.put(tj);
        }
        json.tryPut("transitions", array);
        return json;
    }

    public static Constraint createFromJSON(JSONObject json) throws JSONException {
        Constraint c = new Constraint(json.getString("id"));
        JSONArray array = json.getJSONArray("transitions");
        for (int i = 0; i < array.length(); i++) {
            JSONObject tj = array.getJSONObject(i);
            // optString with a null default turns a missing "from" or "to" into null, which reads
            // back as the phrase start or end. A missing "type" throws JSONException.
            c.addTransition(tj.optString("from", null), tj.optString("to", null), tj.getInt("type"));
        }
        return c;
    }

    @Override
    public int hashCode() {
        // Combines the id hash with List.hashCode, which depends on element order, in line with
        // equals.
        return id.hashCode() * 31 + transitions.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof Constraint && id.equals(((Constraint) obj).id) && transitions.equals(((Constraint) obj).transitions);
    }

    public static final class Transition {
        public final String from;
        public final String to;
        public final int type;

        Transition(String from, String to, int type) {
            this.from = from;
            this.to = to;
            this.type = type;
        }

        @Override
        public int hashCode() {
            // A null end hashes as 0, so a transition from null to null with type 3 hashes to (0 *
            // 31 + 0) * 31 + 3 = 3.
            return ((from == null ? 0 : from.hashCode()) * 31 + (to == null ? 0 : to.hashCode())) * 31 + type;
        }

        @Override
        public boolean equals(Object obj) {
            if (!(obj instanceof Transition)) {
                return false;
            }
            Transition t = (Transition) obj;
            return (from == null ? t.from == null : from.equals(t.from)) && (to == null ? t.to == null : to.equals(t.to)) && type == t.type;
        }
    }
}
