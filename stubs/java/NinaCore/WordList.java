// Stand-in for the absent SDK core (NinaCore): a list of words that remembers the changes made
// since the last rebuild. A full iterator walks every word as an addition, a changes iterator only
// the pending additions and removals; acceptChanges makes the walked changes part of the list.
package NinaCore;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class WordList {
    private final List<Word> accepted = new ArrayList<Word>();
    private final List<WordAction> pending = new ArrayList<WordAction>();
    private boolean fullRebuild = true;

    /** True until a first set of changes has been accepted. */
    public synchronized boolean requiresFullRebuild() {
        return fullRebuild;
    }

    public synchronized List<Word> getWords() {
        return apply(new ArrayList<Word>(accepted), pending);
    }

    private static List<Word> apply(List<Word> words, List<WordAction> actions) {
        for (WordAction action : actions) {
            if (action.isAdd()) {
                words.add(action.getWord());
            } else {
                words.remove(action.getWord());
            }
        }
        return words;
    }

    public synchronized ActionIterator getFullIterator() {
        List<WordAction> actions = new ArrayList<WordAction>();
        for (Word word : getWords()) {
            actions.add(new WordAction(word, true));
        }
        return new ActionIterator(actions, new ArrayList<WordAction>(pending));
    }

    public synchronized ActionIterator getChangesIterator() {
        List<WordAction> actions = new ArrayList<WordAction>(pending);
        return new ActionIterator(actions, actions);
    }

    public class ActionIterator implements Iterator<WordAction> {
        private final Iterator<WordAction> walk;
        private final List<WordAction> changes;

        ActionIterator(List<WordAction> actions, List<WordAction> changes) {
            this.walk = actions.iterator();
            this.changes = changes;
        }

        @Override
        public boolean hasNext() {
            return walk.hasNext();
        }

        @Override
        public WordAction next() {
            return walk.next();
        }

        /** The changes this iterator covered become part of the list. */
        public void acceptChanges() {
            synchronized (WordList.this) {
                apply(accepted, changes);
                pending.removeAll(changes);
                fullRebuild = false;
            }
        }

        /** The changes stay pending for the next rebuild. */
        public void discardChanges() {
        }
    }
}
