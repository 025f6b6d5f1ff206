// Stand-in for the absent speech SDK core (NinaCore): runs the controller's network tasks one after
// another on its own thread and keeps the per-connection dialog facts (dialog state, open
// dictation, dynamic vocabularies), written from its callers.
package NinaCore;

import com.ixnotec.nina.mobile.DynamicVocabulary;
import com.ixnotec.nina.mobile.listeners.Connect;
import com.ixnotec.nina.mobile.listeners.ConnectError;
import com.ixnotec.nina.mobile.listeners.DynamicVocabularyError;
import com.ixnotec.nina.mobile.listeners.DynamicVocabularySet;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

import org.json.JSONObject;

public class EventDispatcher {
    private ExecutorService executor;
    private volatile String dialogState;
    private volatile boolean nextRecognitionOpenDictation;
    private final Map<DynamicVocabulary.ConceptName, DynamicVocabulary.Entry> vocabularies =
            new LinkedHashMap<DynamicVocabulary.ConceptName, DynamicVocabulary.Entry>();

    /** Starts the dispatch thread; a running dispatcher is left as it is. */
    public synchronized void start() {
        if (executor == null) {
            executor = Executors.newSingleThreadExecutor(task -> {
                Thread thread = new Thread(task, "NinaEventDispatcher");
                thread.setDaemon(true);
                return thread;
            });
        }
    }

    /** Lets the running task finish and refuses new ones. May be called from a dispatched task. */
    public synchronized void shutdown() {
        if (executor != null) {
            executor.shutdown();
            executor = null;
        }
    }

    /** Returns false when the dispatcher is not running. */
    public synchronized boolean enqueue(Runnable task) {
        if (executor == null) {
            Logger.error("EventDispatcher", "dispatcher not running; task dropped");
            return false;
        }
        try {
            executor.execute(task);
            return true;
        } catch (RejectedExecutionException e) {
            Logger.logException("EventDispatcher", "task refused", e);
            return false;
        }
    }

    /** Completes a connect request on the dispatch thread, after the tasks queued before it. */
    public void connect(final RequestDeferred<Connect, ConnectError, Object> deferred, DialogEngineClient.MetaInfo metaInfo) {
        dialogState = null;
        if (!enqueue(() -> deferred.resolve(new Connect(deferred.getRequestId())))) {
            deferred.reject(new ConnectError(deferred.getRequestId(), ConnectError.Reason.OTHER, null,
                    "event dispatcher not running"));
        }
    }

    /** Closes the session, then runs the disconnect task, after the tasks queued before it. */
    public void enqueueDisconnect(long requestId, final Session session, final Runnable task) {
        Logger.debug("EventDispatcher", "disconnect " + requestId);
        if (!enqueue(() -> {
            if (session != null) {
                session.close();
            }
            task.run();
        })) {
            task.run();
        }
    }

    /** The dialog state the engine returned last; sent back with the next request. */
    public String getDialogState() {
        return dialogState;
    }

    public void setDialogState(String dialogState) {
        this.dialogState = dialogState;
    }

    public void setNextRecognitionOpenDictation(boolean openDictation) {
        this.nextRecognitionOpenDictation = openDictation;
    }

    public boolean isNextRecognitionOpenDictation() {
        return nextRecognitionOpenDictation;
    }

    public synchronized void addDynamicVocabulary(DynamicVocabulary vocabulary, String serverId) {
        vocabularies.put(vocabulary.getConceptName(), new DynamicVocabulary.Entry(vocabulary, serverId));
    }

    public synchronized Set<DynamicVocabulary.ConceptName> getDynamicVocabularyConcepts() {
        return new LinkedHashSet<DynamicVocabulary.ConceptName>(vocabularies.keySet());
    }

    public synchronized DynamicVocabulary.Entry getDynamicVocabularyEntry(DynamicVocabulary.ConceptName name) {
        return vocabularies.get(name);
    }

    /**
     * Uploads the vocabularies to the dialog engine on the dispatch thread and keeps them with the
     * ids the engine gives. Returns false when the dispatcher cannot take the task.
     */
    public boolean sendDynamicVocabularies(final RequestDeferred<DynamicVocabularySet, DynamicVocabularyError, Object> deferred,
                                           final DynamicVocabulary[] dynamicVocabularies) {
        final DialogEngineClient client = DialogEngineClient.current;
        boolean queued = client != null && enqueue(() -> {
            try {
                JSONObject serverIds = client.sendVocabularies(dynamicVocabularies);
                for (DynamicVocabulary vocabulary : dynamicVocabularies) {
                    addDynamicVocabulary(vocabulary, serverIds.optString(vocabulary.getConceptName().toString(), null));
                }
                deferred.resolve(new DynamicVocabularySet(deferred.getRequestId()));
            } catch (Exception e) {
                deferred.reject(new DynamicVocabularyError(deferred.getRequestId(),
                        DynamicVocabularyError.Reason.EXCEPTION, e, String.valueOf(e.getMessage())));
            }
        });
        if (!queued) {
            deferred.reject(new DynamicVocabularyError(deferred.getRequestId(),
                    DynamicVocabularyError.Reason.EXCEPTION, null, "could not queue the vocabularies"));
        }
        return queued;
    }
}
