/*
 * Fans out speech-session events from NinaCore request deferreds to application listeners, grouped
 * by event category. Package code calls initDispatchers, then passes each request's deferred
 * through a chain method. That method creates a new deferred with the same request id, hangs done,
 * fail and progress forwarders on it, and pipes the source chain into it. Each forwarder filters
 * or converts its outcome and hands it to one dispatcher. The dispatcher logs it and, while
 * holding its listener list's lock, queues one task per listener on a single static background
 * thread. Connection loss, dialog timeout and wake-up word events can instead be pushed in
 * directly through dispatch methods.
 */
package com.ixnotec.nina.mobile;

import NinaCore.AudioCollection;
import NinaCore.DeferredCallback;
import NinaCore.RequestDeferred;
import NinaCore.LogTags;
import NinaCore.Logger;

import com.ixnotec.nina.mobile.listeners.AudioCollected;
import com.ixnotec.nina.mobile.listeners.AudioCollectionCancelled;
import com.ixnotec.nina.mobile.listeners.AudioCollectionListener;
import com.ixnotec.nina.mobile.listeners.Connect;
import com.ixnotec.nina.mobile.listeners.ConnectError;
import com.ixnotec.nina.mobile.listeners.ConnectionListener;
import com.ixnotec.nina.mobile.listeners.ConnectionLost;
import com.ixnotec.nina.mobile.listeners.DialogEngineTimeout;
import com.ixnotec.nina.mobile.listeners.DialogEngineTimeoutListener;
import com.ixnotec.nina.mobile.listeners.Disconnect;
import com.ixnotec.nina.mobile.listeners.DisconnectError;
import com.ixnotec.nina.mobile.listeners.DynamicVocabularyError;
import com.ixnotec.nina.mobile.listeners.DynamicVocabularyListener;
import com.ixnotec.nina.mobile.listeners.DynamicVocabularySet;
import com.ixnotec.nina.mobile.listeners.EndOfSpeech;
import com.ixnotec.nina.mobile.listeners.EndpointingListener;
import com.ixnotec.nina.mobile.listeners.EnergyLevel;
import com.ixnotec.nina.mobile.listeners.EnergyLevelListener;
import com.ixnotec.nina.mobile.listeners.Interpretation;
import com.ixnotec.nina.mobile.listeners.InterpretationError;
import com.ixnotec.nina.mobile.listeners.InterpretationListener;
import com.ixnotec.nina.mobile.listeners.PlaybackError;
import com.ixnotec.nina.mobile.listeners.PlaybackListener;
import com.ixnotec.nina.mobile.listeners.PlaybackQueueEmptied;
import com.ixnotec.nina.mobile.listeners.PlaybackStarted;
import com.ixnotec.nina.mobile.listeners.PlaybackStopped;
import com.ixnotec.nina.mobile.listeners.RecognitionUpdateListener;
import com.ixnotec.nina.mobile.listeners.RecordingError;
import com.ixnotec.nina.mobile.listeners.RecordingListener;
import com.ixnotec.nina.mobile.listeners.RecordingStarted;
import com.ixnotec.nina.mobile.listeners.RecordingStopped;
import com.ixnotec.nina.mobile.listeners.StartOfSpeech;
import com.ixnotec.nina.mobile.listeners.WakeupWord;
import com.ixnotec.nina.mobile.listeners.WakeupWordError;
import com.ixnotec.nina.mobile.listeners.WakeupWordListener;
import com.ixnotec.nina.mobile.listeners.WakeupWordStartedListening;
import com.ixnotec.nina.mobile.listeners.WakeupWordStoppedListening;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Being final, the class cannot be subclassed. The listener lists and dispatchers belong to each
 * instance, while the executor that runs every callback is static and shared by all instances.
 */
public final class Observer
{
    // ------------------------------------------------------------------------------------------------------------------ //
    // class members

    private static final String TAG = LogTags.create("Observer");

    /**
     * One worker thread serves every Observer instance, so callbacks run one at a time in
     * submission order. A listener that blocks delays every later event of every category. A
     * listener that throws ends only its own task, and the executor starts a replacement thread
     * for the next task.
     */
    private static ExecutorService executor = Executors.newSingleThreadExecutor();

    // ------------------------------------------------------------------------------------------------------------------ //
    // instance members

    private List<ConnectionListener> connectionListeners = new ArrayList<ConnectionListener>();
    /**
     * Every list is a plain ArrayList, so every read and write below happens inside a synchronized
     * block on the list object itself. The register methods reject null and equal duplicates, so
     * no list ever holds either.
     */
    private List<DynamicVocabularyListener> dynamicVocabularyListeners = new ArrayList<DynamicVocabularyListener>();
    private List<EndpointingListener> endpointingListeners = new ArrayList<EndpointingListener>();
    private List<EnergyLevelListener> energyLevelListeners = new ArrayList<EnergyLevelListener>();
    /**
     * Receives final results and errors from both chainInterpretation and chainInterpretationOnly.
     */
    private List<InterpretationListener> interpretationListeners = new ArrayList<InterpretationListener>();
    /**
     * Besides started, stopped and error events, these listeners also get queue-emptied events
     * that the stopped and error forwarders derive from the outcome.
     */
    private List<PlaybackListener> playbackListeners = new ArrayList<PlaybackListener>();
    /**
     * Fed from both recording chains and interpretation chains, so one listener sees recording
     * events from either kind of request.
     */
    private List<RecordingListener> recordingListeners = new ArrayList<RecordingListener>();
    private List<DialogEngineTimeoutListener> dialogEngineTimeoutListeners = new ArrayList<DialogEngineTimeoutListener>();
    /**
     * Its emptiness is reported by hasRecognitionUpdateListeners.
     */
    private List<RecognitionUpdateListener> recognitionUpdateListeners = new ArrayList<RecognitionUpdateListener>();
    /**
     * Served by AudioCollectionDispatcher, which is fed only from the done outcome of recording
     * chains.
     */
    private List<AudioCollectionListener> audioCollectionListeners = new ArrayList<AudioCollectionListener>();
    /**
     * Served by WakeupWordDispatcher, which no deferred chain feeds; its events arrive through
     * dispatchWakeupWord.
     */
    private List<WakeupWordListener> wakeupWordListeners = new ArrayList<WakeupWordListener>();

    /**
     * All dispatchers stay null until initDispatchers runs. A chain or dispatch method called
     * before that throws NullPointerException at its first dispatcher call.
     */
    private ConnectionDispatcher connectionDispatcher = null;
    private DynamicVocabularyDispatcher dynamicVocabularyDispatcher = null;
    private EndpointingDispatcher endpointingDispatcher = null;
    private EnergyLevelDispatcher energyLevelDispatcher = null;
    private InterpretationDispatcher interpretationDispatcher = null;
    private PlaybackDispatcher playbackDispatcher = null;
    private RecordingDispatcher recordingDispatcher = null;
    private DialogEngineTimeoutDispatcher dialogEngineTimeoutDispatcher = null;
    private RecognitionUpdateDispatcher recognitionUpdateDispatcher = null;
    private AudioCollectionDispatcher audioCollectionDispatcher = null;
    private WakeupWordDispatcher wakeupWordDispatcher = null;

    // ------------------------------------------------------------------------------------------------------------------ //
    // public interface

    /**
     * Register a connection listener.
     * <p>
     * If a listener wishes to handle the event on the UI (a.k.a Main) thread, it should launch a task such as:
     * <pre>
    runOnUiThread(new Runnable()
        {
        public void run()
            {
            //TODO - handle event
            }
        });
     * </pre>
     * @param listener received when a connection is lost; may be null.
     */
    public void registerConnectionListener( ConnectionListener listener )
    {
        // A null listener is ignored rather than stored, so the dispatch loops never have to check
        // for null.
        if( listener == null )
        {
            return;
        }

        // Locking the list itself serializes this add with the dispatch loops that iterate the
        // list on other threads. Without the lock, a concurrent add could make such an iteration
        // throw ConcurrentModificationException.
        synchronized( connectionListeners )
        {
            // contains uses equals, so registering the same listener twice keeps a single entry,
            // and the listener gets one callback per event, not two.
            if( !connectionListeners.contains( listener ) )
            {
                connectionListeners.add( listener );
            }
        }
    }

    /**
     * Unregister a previously registered connection listener.
     * @param listener can be null.
     */
    public void unregisterConnectionListener( ConnectionListener listener )
    {
        // ArrayList.remove(Object) drops the first equal entry and does nothing for null or an
        // unknown listener. Because duplicates are never added, one call removes the listener
        // completely. Tasks already queued for it on the executor are still delivered.
        synchronized( connectionListeners )
        {
            connectionListeners.remove( listener );
        }
    }

    /**
     * Register an endpointing listener.
     * <p>
     * If a listener wishes to handle the event on the UI (a.k.a Main) thread, it should launch a task such as:
     * <pre>
    runOnUiThread(new Runnable()
        {
        public void run()
            {
            //TODO - handle event
            }
        });
     * </pre>
     * @param listener received at the start and end of speech; may be null.
     */
    public void registerEndpointingListener( EndpointingListener listener )
    {
        // Same null filter as the other register methods. A listener stored here receives both
        // start-of-speech and end-of-speech callbacks.
        if( listener == null )
        {
            return;
        }

        // Taken by EndpointingDispatcher while it queues tasks, so an add lands either wholly
        // before or wholly after a given event's fan-out.
        synchronized( endpointingListeners )
        {
            // The equals-based check keeps one entry per listener.
            if( !endpointingListeners.contains( listener ) )
            {
                endpointingListeners.add( listener );
            }
        }
    }

    /**
     * Unregister a previously registered endpointing listener.
     * @param listener can be null.
     */
    public void unregisterEndpointingListener( EndpointingListener listener )
    {
        // Uses the same lock as the dispatcher's queueing loop. If removal wins, the listener gets
        // no task for the event being fanned out; if it loses, the listener still gets that event.
        synchronized( endpointingListeners )
        {
            endpointingListeners.remove( listener );
        }
    }

    /**
     * Register an energy level listener.
     * <p>
     * If a listener wishes to handle the event on the UI (a.k.a Main) thread, it should launch a task such as:
     * <pre>
    runOnUiThread(new Runnable()
        {
        public void run()
            {
            //TODO - handle event
            }
        });
     * </pre>
     * @param listener received periodically when a requests is in progress; may be null.
     */
    public void registerEnergyLevelListener( EnergyLevelListener listener )
    {
        // Null is ignored here as in the other register methods.
        if( listener == null )
        {
            return;
        }

        // Energy levels arrive repeatedly while a request runs, and EnergyLevelDispatcher takes
        // this lock for each one, so a registration may briefly wait for a fan-out to finish
        // queueing.
        synchronized( energyLevelListeners )
        {
            // An equal listener already present is not added again.
            if( !energyLevelListeners.contains( listener ) )
            {
                energyLevelListeners.add( listener );
            }
        }
    }

    /**
     * Unregister a previously registered energy level listener.
     * @param listener can be null.
     */
    public void unregisterEnergyLevelListener( EnergyLevelListener listener )
    {
        // A listener removed here may still receive energy levels that were queued on the executor
        // before the removal.
        synchronized( energyLevelListeners )
        {
            energyLevelListeners.remove( listener );
        }
    }

    /**
     * Register an interpretation listener.
     * <p>
     * If a listener wishes to handle the event on the UI (a.k.a Main) thread, it should launch a task such as:
     * <pre>
    runOnUiThread(new Runnable()
        {
        public void run()
            {
            //TODO - handle event
            }
        });
     * </pre>
     * @param listener returned asynchronously for each completed NLU/interpretation request; may be null.
     */
    public void registerInterpretationListener( InterpretationListener listener )
    {
        // Null is ignored, matching every other register method.
        if( listener == null )
        {
            return;
        }

        // Guarded because InterpretationDispatcher iterates the same list on whatever thread
        // resolves the deferred.
        synchronized( interpretationListeners )
        {
            // The equals check prevents a second entry and so prevents double delivery.
            if( !interpretationListeners.contains( listener ) )
            {
                interpretationListeners.add( listener );
            }
        }
    }

    /**
     * Unregister a previously registered interpretation listener.
     * @param listener can be null.
     */
    public void unregisterInterpretationListener( InterpretationListener listener )
    {
        synchronized( interpretationListeners )
        {
            // Removing a listener here does not suppress the connection-lost event that a
            // session-expired interpretation error also raises; that event goes to connection
            // listeners.
            interpretationListeners.remove( listener );
        }
    }

    /**
     * Register a playback listener.
     * <p>
     * If a listener wishes to handle the event on the UI (a.k.a Main) thread, it should launch a task such as:
     * <pre>
    runOnUiThread(new Runnable()
        {
        public void run()
            {
            //TODO - handle event
            }
        });
     * </pre>
     * @param listener received asynchronously as audio is played; may be null.
     */
    public void registerPlaybackListener( PlaybackListener listener )
    {
        // A null listener is dropped without error.
        if( listener == null )
        {
            return;
        }

        // Serialized with PlaybackDispatcher, which iterates this list for all four playback
        // callbacks.
        synchronized( playbackListeners )
        {
            // One entry per equal listener, so each playback event reaches it once.
            if( !playbackListeners.contains( listener ) )
            {
                playbackListeners.add( listener );
            }
        }
    }

    /**
     * Unregister a previously registered playback listener.
     * @param listener can be null.
     */
    public void unregisterPlaybackListener( PlaybackListener listener )
    {
        synchronized( playbackListeners )
        {
            // A no-op when the listener was never registered.
            playbackListeners.remove( listener );
        }
    }

    /**
     * Register a recording listener.
     * <p>
     * If a listener wishes to handle the event on the UI (a.k.a Main) thread, it should launch a task such as:
     * <pre>
    runOnUiThread(new Runnable()
        {
        public void run()
            {
            //TODO - handle event
            }
        });
     * </pre>
     * @param listener received at the beginning and end of recording; may be null.
     */
    public void registerRecordingListener( RecordingListener listener )
    {
        // Null is silently ignored.
        if( listener == null )
        {
            return;
        }

        // Recording events from both recording and interpretation chains iterate this list under
        // the same lock.
        synchronized( recordingListeners )
        {
            // Rejects equal duplicates, so recording listeners get each event once.
            if( !recordingListeners.contains( listener ) )
            {
                recordingListeners.add( listener );
            }
        }
    }

    /**
     * Unregister a previously registered recording listener.
     * @param listener can be null.
     */
    public void unregisterRecordingListener( RecordingListener listener )
    {
        synchronized( recordingListeners )
        {
            // Tasks already on the executor are still delivered after removal.
            recordingListeners.remove( listener );
        }
    }

    /**
     * Register a dynamic vocabulary listener.
     * <p>
     * If a listener wishes to handle the event on the UI (a.k.a Main) thread, it should launch a task such as:
     * <pre>
    runOnUiThread(new Runnable()
        {
        public void run()
            {
            //TODO - handle event
            }
        });
     * </pre>
     * @param listener received asynchronously for each completed dynamic vocabulary; may be null.
     */
    public void registerDynamicVocabularyListener( DynamicVocabularyListener listener )
    {
        // A null listener is not stored.
        if( listener == null )
        {
            return;
        }

        // DynamicVocabularyDispatcher iterates under this same lock when it dispatches set and
        // error events.
        synchronized( dynamicVocabularyListeners )
        {
            // Keeps at most one entry per equal listener.
            if( !dynamicVocabularyListeners.contains( listener ) )
            {
                dynamicVocabularyListeners.add( listener );
            }
        }
    }

    /**
     * Unregister a previously registered dynamic vocabulary listener.
     * @param listener can be null.
     */
    public void unregisterDynamicVocabularyListener( DynamicVocabularyListener listener )
    {
        synchronized( dynamicVocabularyListeners )
        {
            // A no-op for null, because null is never stored.
            dynamicVocabularyListeners.remove( listener );
        }
    }

    /**
     * Register a dialog engine timeout listener.
     * <p>
     * If a listener wishes to handle the event on the UI (a.k.a Main) thread, it should launch a task such as:
     * <pre>
    runOnUiThread(new Runnable()
        {
        public void run()
            {
            //TODO - handle event
            }
        });
     * </pre>
     * @param listener received when a dialog engine timeout is approaching; may be null.
     */
    public void registerDialogEngineTimeoutListener( DialogEngineTimeoutListener listener )
    {
        // Null is ignored as elsewhere.
        if( listener == null )
        {
            return;
        }

        // Shares the lock used when dialog engine timeouts are fanned out.
        synchronized( dialogEngineTimeoutListeners )
        {
            // Duplicate registrations are collapsed to one entry.
            if( !dialogEngineTimeoutListeners.contains( listener ) )
            {
                dialogEngineTimeoutListeners.add( listener );
            }
        }
    }

    /**
     * Unregister a previously registered dialog engine timeout listener.
     * @param listener can be null.
     */
    public void unregisterDialogEngineTimeoutListener( DialogEngineTimeoutListener listener )
    {
        synchronized( dialogEngineTimeoutListeners )
        {
            // A timeout warning already queued may still arrive after this call returns.
            dialogEngineTimeoutListeners.remove( listener );
        }
    }

    /**
     * Register a recognition update listener.
     * <p>
     * If a listener wishes to handle the event on the UI (a.k.a Main) thread, it should launch a task such as:
     * <pre>
    runOnUiThread(new Runnable()
        {
        public void run()
            {
            //TODO - handle event
            }
        });
     * </pre>
     * @param listener received with intermediate recognition results; may be null.
     */
    public void registerRecognitionUpdateListener( RecognitionUpdateListener listener )
    {
        // Null is ignored.
        if( listener == null )
        {
            return;
        }

        // Adding a listener here changes the result of hasRecognitionUpdateListeners, which reads
        // this list without the lock.
        synchronized( recognitionUpdateListeners )
        {
            // The equals check keeps one entry per listener.
            if( !recognitionUpdateListeners.contains( listener ) )
            {
                recognitionUpdateListeners.add( listener );
            }
        }
    }

    /**
     * Unregister a previously registered recognition update listener.
     * @param listener can be null.
     */
    public void unregisterRecognitionUpdateListener( RecognitionUpdateListener listener )
    {
        synchronized( recognitionUpdateListeners )
        {
            // After the last listener is removed, hasRecognitionUpdateListeners returns false.
            recognitionUpdateListeners.remove( listener );
        }
    }

    /**
     * Registers for collected or cancelled audio from recording chains. Null is ignored, and an
     * equal listener is kept only once, as for every other list.
     */
    public void registerAudioCollectionListener( AudioCollectionListener listener )
    {
        if( listener == null )
        {
            return;
        }

        synchronized( audioCollectionListeners )
        {
            if( !audioCollectionListeners.contains( listener ) )
            {
                audioCollectionListeners.add( listener );
            }
        }
    }

    /**
     * Removes an equal listener under the list lock. Null or an unknown listener leaves the list
     * unchanged.
     */
    public void unregisterAudioCollectionListener( AudioCollectionListener listener )
    {
        synchronized( audioCollectionListeners )
        {
            audioCollectionListeners.remove( listener );
        }
    }

    /**
     * Null is ignored and duplicates are collapsed, matching the other register methods.
     */
    public void registerWakeupWordListener( WakeupWordListener listener )
    {
        if( listener == null )
        {
            return;
        }

        synchronized( wakeupWordListeners )
        {
            if( !wakeupWordListeners.contains( listener ) )
            {
                wakeupWordListeners.add( listener );
            }
        }
    }

    /**
     * Queued wake-up word tasks for the removed listener still run.
     */
    public void unregisterWakeupWordListener( WakeupWordListener listener )
    {
        synchronized( wakeupWordListeners )
        {
            wakeupWordListeners.remove( listener );
        }
    }

    // ------------------------------------------------------------------------------------------------------------------ //
    // implementation

    Observer()
    {
        // NB: Only classes in this package may instantiate this class.
    }

    /**
     * Must run before any chain or dispatch method, because those dereference the dispatcher
     * fields directly. Calling it again replaces the dispatchers, but forwarders already attached
     * keep the old ones. Those still deliver, since each dispatcher is an inner class with no
     * state of its own and reads this Observer's shared lists.
     */
    void initDispatchers()
    {
        connectionDispatcher = new ConnectionDispatcher();
        dynamicVocabularyDispatcher = new DynamicVocabularyDispatcher();
        endpointingDispatcher = new EndpointingDispatcher();
        energyLevelDispatcher = new EnergyLevelDispatcher();
        interpretationDispatcher = new InterpretationDispatcher();
        playbackDispatcher = new PlaybackDispatcher();
        recordingDispatcher = new RecordingDispatcher();
        dialogEngineTimeoutDispatcher = new DialogEngineTimeoutDispatcher();
        recognitionUpdateDispatcher = new RecognitionUpdateDispatcher();
        audioCollectionDispatcher = new AudioCollectionDispatcher();
        wakeupWordDispatcher = new WakeupWordDispatcher();
    }

    /**
     * Reads isEmpty without taking the list lock, so the answer can be stale by the time the
     * caller acts on it.
     */
    public boolean hasRecognitionUpdateListeners()
    {
        return !recognitionUpdateListeners.isEmpty();
    }

    /**
     * Entry point for a connection loss that is not tied to any deferred. It fans out through the
     * same dispatcher as connect and disconnect outcomes.
     */
    void dispatchConnectionLost( final ConnectionLost lost )
    {
        connectionDispatcher.onConnectionLost( lost );
    }

    /**
     * Builds a second deferred carrying the incoming request id, attaches the connect done and
     * fail forwarders to it, then pipes the caller's chain into it. Returning the piped deferred
     * lets callers attach further callbacks that see the same outcome the listeners get.
     */
    RequestDeferred<Connect,ConnectError,Object> chainConnect( RequestDeferred<Connect,ConnectError,Object> connectChain )
    {
        RequestDeferred<Connect,ConnectError,Object> result = new RequestDeferred<Connect,ConnectError,Object>( connectChain.getRequestId() );
        connectionDispatcher.attachConnectForwarders( result );
        connectChain.pipe( result );
        return result;
    }

    /**
     * Unlike chainConnect, there is no source chain and no request id is passed. Whoever resolves
     * or rejects the returned deferred drives it, and its done and fail outcomes reach connection
     * listeners as disconnect and disconnect-error events.
     */
    RequestDeferred<Disconnect,DisconnectError,Object> chainDisconnect()
    {
        RequestDeferred<Disconnect,DisconnectError,Object> result = new RequestDeferred<Disconnect,DisconnectError,Object>();
        connectionDispatcher.attachDisconnectForwarders( result );
        return result;
    }

    /**
     * Also built without a request id. Every progress value is offered to both the
     * playback-started forwarder and the energy-level forwarder, and each ignores the other's
     * type. Done carries PlaybackStopped and fail carries PlaybackError.
     */
    RequestDeferred<PlaybackStopped,PlaybackError,Object> chainPlaybackStopped()
    {
        RequestDeferred<PlaybackStopped,PlaybackError,Object> result = new RequestDeferred<PlaybackStopped,PlaybackError,Object>();
        playbackDispatcher.attachPlaybackForwarders( result );
        energyLevelDispatcher.attachPlaybackForwarder( result );
        return result;
    }

    /**
     * Hangs five consumers on one deferred. Done and fail go to interpretation listeners, while
     * each progress value goes to the recording, endpointing, energy-level and recognition-update
     * forwarders, each acting only on its own event types. For example, an EnergyLevel progress
     * value reaches only the energy-level dispatcher; the other three instanceof checks fail and
     * drop it.
     */
    RequestDeferred<Interpretation,InterpretationError,Object> chainInterpretation( RequestDeferred<Interpretation,InterpretationError,Object> interpretationChain )
    {
        RequestDeferred<Interpretation,InterpretationError,Object> result = new RequestDeferred<Interpretation,InterpretationError,Object>( interpretationChain.getRequestId() );
        interpretationDispatcher.attachInterpretationForwarders( result );
        recordingDispatcher.attachInterpretationForwarder( result );
        endpointingDispatcher.attachInterpretationForwarder( result );
        energyLevelDispatcher.attachInterpretationForwarder( result );
        recognitionUpdateDispatcher.attachRecognitionForwarder( result );
        // Piping comes last, so every forwarder is already attached to result when the source
        // chain is linked to it.
        interpretationChain.pipe( result );
        return result;
    }

    /**
     * Same shape as chainConnect: copy the request id, attach the set and error forwarders, then
     * pipe the source chain in.
     */
    RequestDeferred<DynamicVocabularySet,DynamicVocabularyError,Object> chainDynamicVocabulary( RequestDeferred<DynamicVocabularySet,DynamicVocabularyError,Object> dynamicVocabularyChain )
    {
        RequestDeferred<DynamicVocabularySet,DynamicVocabularyError,Object> result = new RequestDeferred<DynamicVocabularySet,DynamicVocabularyError,Object>( dynamicVocabularyChain.getRequestId() );
        dynamicVocabularyDispatcher.attachDynamicVocabularyForwarders( result );
        dynamicVocabularyChain.pipe( result );
        return result;
    }

    /**
     * Done carries an AudioCollection.Result to audio collection listeners, and fail carries a
     * RecordingError to recording listeners. Progress values are split by type among the
     * recording, endpointing and energy-level forwarders. A RecordingError can therefore reach
     * recording listeners either as the failure or as a progress value.
     */
    RequestDeferred<AudioCollection.Result,RecordingError,Object> chainRecording( RequestDeferred<AudioCollection.Result,RecordingError,Object> recordingChain )
    {
        RequestDeferred<AudioCollection.Result,RecordingError,Object> result = new RequestDeferred<AudioCollection.Result,RecordingError,Object>( recordingChain.getRequestId() );
        recordingDispatcher.attachRecordingForwarders( result );
        endpointingDispatcher.attachRecordingForwarder( result );
        energyLevelDispatcher.attachRecordingForwarder( result );
        audioCollectionDispatcher.attachAudioCollectionForwarder( result );
        recordingChain.pipe( result );
        return result;
    }

    /**
     * Attaches only the done and fail forwarders. Progress values on this chain, such as recording
     * events, speech endpoints, energy levels and partial results, reach no listener. Final
     * results and errors still do, including the session-expired connection loss.
     */
    RequestDeferred<Interpretation,InterpretationError,Object> chainInterpretationOnly( RequestDeferred<Interpretation,InterpretationError,Object> interpretationChain )
    {
        RequestDeferred<Interpretation,InterpretationError,Object> result = new RequestDeferred<Interpretation,InterpretationError,Object>( interpretationChain.getRequestId() );
        interpretationDispatcher.attachInterpretationChain( result );
        interpretationChain.pipe( result );
        return result;
    }

    /**
     * Public, unlike the chain methods. It pushes the timeout straight into the dispatcher without
     * going through a deferred.
     */
    public void dispatchDialogEngineTimeout( final DialogEngineTimeout timeout )
    {
        dialogEngineTimeoutDispatcher.onDialogEngineTimeoutApproaching( timeout );
    }

    /**
     * Public direct entry for a detected wake-up word. The event is logged and queued for wake-up
     * word listeners on the shared executor.
     */
    public void dispatchWakeupWord( final WakeupWord wakeupWord )
    {
        wakeupWordDispatcher.onWakeupWord( wakeupWord );
    }

    // ------------------------------------------------------------------------------------------------------------------ //
    // class WakeupWordDispatcher

    class WakeupWordDispatcher implements WakeupWordListener
    {
        /**
         * Each callback logs, then queues one task per listener while holding the list lock. The
         * lock is held only while tasks are queued, never while a listener runs, so a listener may
         * register or unregister from inside its callback without deadlock.
         */
        @Override
        public void onWakeupWord( final WakeupWord wakeupWord )
        {
            Logger.log( TAG, "onWakeupWord" );

            synchronized( wakeupWordListeners )
            {
                // The final loop variable is captured by the task, so each task calls the listener
                // that was in the list at queueing time, even if the list changes before the task
                // runs.
                for( final WakeupWordListener listener : wakeupWordListeners )
                {
                    executor.execute( new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            listener.onWakeupWord( wakeupWord );
                        }
                    } );
                }
            }
        }

        /**
         * Same fan-out for wake-up word errors. The error object is shared, not copied, across all
         * listener tasks.
         */
        @Override
        public void onWakeupWordError( final WakeupWordError wakeupWordError )
        {
            Logger.log( TAG, "onWakeupWordError" );

            synchronized( wakeupWordListeners )
            {
                for( final WakeupWordListener listener : wakeupWordListeners )
                {
                    executor.execute( new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            listener.onWakeupWordError( wakeupWordError );
                        }
                    } );
                }
            }
        }

        /**
         * Listening-started notices follow the same queue-per-listener pattern.
         */
        @Override
        public void onWakeupWordStartedListening( final WakeupWordStartedListening wakeupWordStartedListening )
        {
            Logger.log( TAG, "onWakeupWordStartedListening" );

            synchronized( wakeupWordListeners )
            {
                for( final WakeupWordListener listener : wakeupWordListeners )
                {
                    executor.execute( new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            listener.onWakeupWordStartedListening( wakeupWordStartedListening );
                        }
                    } );
                }
            }
        }

        /**
         * Listening-stopped notices are queued after any earlier wake-up events, because the
         * single executor keeps FIFO order.
         */
        @Override
        public void onWakeupWordStoppedListening( final WakeupWordStoppedListening wakeupWordStoppedListening )
        {
            Logger.log( TAG, "onWakeupWordStoppedListening" );

            synchronized( wakeupWordListeners )
            {
                for( final WakeupWordListener listener : wakeupWordListeners )
                {
                    executor.execute( new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            listener.onWakeupWordStoppedListening( wakeupWordStoppedListening );
                        }
                    } );
                }
            }
        }
    }

    // ------------------------------------------------------------------------------------------------------------------ //
    // class RecognitionUpdateDispatcher

    class RecognitionUpdateDispatcher implements RecognitionUpdateListener
    {
        /**
         * Reads result.requestId for the log line on the calling thread, so result must not be
         * null. The same result object is handed to every listener.
         */
        @Override
        public void onRecognitionUpdate( final RecognitionResult result )
        {
            Logger.log( TAG, "onRecognitionUpdate for req:" + result.requestId );

            synchronized( recognitionUpdateListeners )
            {
                for( final RecognitionUpdateListener listener : recognitionUpdateListeners )
                {
                    executor.execute( new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            listener.onRecognitionUpdate( result );
                        }
                    } );
                }
            }
        }

        /**
         * Attached only as a progress callback, so final interpretations never pass through here.
         */
        public void attachRecognitionForwarder( RequestDeferred<Interpretation,InterpretationError,Object> interpretationListener )
        {
            interpretationListener.progress( new RecognitionUpdateForwarder( this ) );
        }
    }

    // ------------------------------------------------------------------------------------------------------------------ //
    // class RecognitionUpdateForwarder

    static class RecognitionUpdateForwarder implements DeferredCallback<Object>
    {
        private final RecognitionUpdateDispatcher dispatcher;

        public RecognitionUpdateForwarder( RecognitionUpdateDispatcher dispatcher )
        {
            this.dispatcher = dispatcher;
        }

        /**
         * Progress values are typed Object because one interpretation deferred carries several
         * event kinds. Anything that is not a RecognitionResult is ignored here and left for the
         * sibling forwarders.
         */
        @Override
        public void onResult( Object event )
        {
            if (event instanceof RecognitionResult)
            {
                dispatcher.onRecognitionUpdate( (RecognitionResult) event );
            }
        }
    }

    // ------------------------------------------------------------------------------------------------------------------ //
    // class DialogEngineTimeoutDispatcher

    class DialogEngineTimeoutDispatcher implements DialogEngineTimeoutListener
    {
        @Override
        public void onDialogEngineTimeoutApproaching( final DialogEngineTimeout timeout )
        {
            // Builds the log line from requestId and secondsRemaining; request 7 with 10 seconds
            // left logs "onDialogEngineTimeoutApproaching for req:7; 10sec".
            Logger.log( TAG, "onDialogEngineTimeoutApproaching for req:" + timeout.requestId + "; " + timeout.secondsRemaining + "sec" );

            synchronized( dialogEngineTimeoutListeners )
            {
                // Each timeout listener gets its own task, and the tasks run in list order on the
                // shared thread.
                for( final DialogEngineTimeoutListener listener : dialogEngineTimeoutListeners )
                {
                    executor.execute( new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            listener.onDialogEngineTimeoutApproaching( timeout );
                        }
                    } );
                }
            }
        }
    }

    // ------------------------------------------------------------------------------------------------------------------ //
    // class AudioCollectionResultForwarder

    static class AudioCollectionResultForwarder implements DeferredCallback<AudioCollection.Result>
    {
        private final AudioCollectionDispatcher dispatcher;

        public AudioCollectionResultForwarder( AudioCollectionDispatcher dispatcher )
        {
            this.dispatcher = dispatcher;
        }

        @Override
        public void onResult( AudioCollection.Result event )
        {
            // Maps the result state to a listener event. COMPLETE puts the request id and
            // collected bytes into AudioCollected, and CANCELLED carries only the request id. Any
            // other state throws an Error on the thread resolving the deferred, before any
            // listener task is queued.
            switch( event.state )
            {
                case COMPLETE:
                {
                    AudioCollected audioCollected = new AudioCollected( event.requestId, event.data );
                    dispatcher.onAudioCollected( audioCollected );
                    break;
                }

                case CANCELLED:
                {
                    AudioCollectionCancelled cancelled = new AudioCollectionCancelled( event.requestId );
                    dispatcher.onAudioCollectionCancelled( cancelled );
                    break;
                }
                default:
                {
                    throw new Error( "unknown audio collection result state " + event.state );
                }
            }
        }
    }

    // ------------------------------------------------------------------------------------------------------------------ //
    // class AudioCollectionDispatcher

    class AudioCollectionDispatcher implements AudioCollectionListener
    {
        @Override
        public void onAudioCollected( final AudioCollected collected )
        {
            // collected.data.length is evaluated for the log line on the calling thread, so data
            // must be non-null by the time a COMPLETE result gets here.
            Logger.log( TAG, "onAudioCollected " + collected.requestId + " data size " + collected.data.length );

            synchronized( audioCollectionListeners )
            {
                for( final AudioCollectionListener listener : audioCollectionListeners )
                {
                    executor.execute( new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            listener.onAudioCollected( collected );
                        }
                    } );
                }
            }
        }

        @Override
        public void onAudioCollectionCancelled( final AudioCollectionCancelled cancelled )
        {
            // Cancellation carries only a request id, and this line logs nothing more.
            Logger.log( TAG, "onAudioCollectionCancelled " + cancelled.requestId );

            synchronized( audioCollectionListeners )
            {
                for( final AudioCollectionListener listener : audioCollectionListeners )
                {
                    executor.execute( new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            listener.onAudioCollectionCancelled( cancelled );
                        }
                    } );
                }
            }
        }

        /**
         * Uses done only. The recording deferred's failure path goes to recording listeners
         * through RecordingErrorForwarder instead.
         */
        public void attachAudioCollectionForwarder( RequestDeferred<AudioCollection.Result,RecordingError,Object> recordingListener )
        {
            recordingListener.done( new AudioCollectionResultForwarder( this ) );
        }
    }

    // ------------------------------------------------------------------------------------------------------------------ //
    // class RecordingErrorForwarder

    static class RecordingErrorForwarder implements DeferredCallback<RecordingError>
    {
        private final RecordingDispatcher dispatcher;

        public RecordingErrorForwarder( RecordingDispatcher dispatcher )
        {
            this.dispatcher = dispatcher;
        }

        @Override
        public void onResult( RecordingError event )
        {
            // Passes the failure straight to the recording dispatcher without any type check,
            // since the fail channel is typed RecordingError.
            dispatcher.onRecordingError( event );
        }
    }

    // ------------------------------------------------------------------------------------------------------------------ //
    // class RecordingEventForwarder

    static class RecordingEventForwarder implements DeferredCallback<Object>
    {
        private final RecordingDispatcher dispatcher;

        public RecordingEventForwarder( RecordingDispatcher dispatcher )
        {
            this.dispatcher = dispatcher;
        }

        @Override
        public void onResult( Object event )
        {
            // Checks the three recording event types in turn. Other progress values, such as
            // energy levels or speech endpoints, are ignored so the sibling forwarders can handle
            // them.
            if (event instanceof RecordingStarted)
            {
                dispatcher.onRecordingStarted( (RecordingStarted) event );
            }
            else if (event instanceof RecordingStopped )
            {
                dispatcher.onRecordingStopped( (RecordingStopped) event );
            }
            else if (event instanceof RecordingError )
            {
                dispatcher.onRecordingError( (RecordingError) event );
            }
        }
    }

    // ------------------------------------------------------------------------------------------------------------------ //
    // class RecordingDispatcher

    class RecordingDispatcher implements RecordingListener
    {
        @Override
        public void onRecordingStarted( final RecordingStarted started )
        {
            // Logs the request id before queueing, so the log shows the event even when no
            // listener is registered.
            Logger.log( TAG, "onRecordingStarted " + started.requestId );

            synchronized( recordingListeners )
            {
                for( final RecordingListener listener : recordingListeners )
                {
                    executor.execute( new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            listener.onRecordingStarted( started );
                        }
                    } );
                }
            }
        }

        @Override
        public void onRecordingStopped( final RecordingStopped stopped )
        {
            // Stop events share the executor with start events, so listeners see them in the order
            // the forwarder received them.
            Logger.log( TAG, "onRecordingStopped " + stopped.requestId );

            synchronized( recordingListeners )
            {
                for( final RecordingListener listener : recordingListeners )
                {
                    executor.execute( new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            listener.onRecordingStopped( stopped );
                        }
                    } );
                }
            }
        }

        @Override
        public void onRecordingError( final RecordingError error )
        {
            // Logs the reason along with the request id. The error reaches this method from either
            // the fail channel or the progress channel.
            Logger.log( TAG, "onRecordingError " + error.requestId + " " + error.reason );

            synchronized( recordingListeners )
            {
                for( final RecordingListener listener : recordingListeners )
                {
                    executor.execute( new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            listener.onRecordingError( error );
                        }
                    } );
                }
            }
        }

        /**
         * Only the progress path is used on interpretation chains, because their done and fail
         * outcomes belong to interpretation listeners.
         */
        public void attachInterpretationForwarder( RequestDeferred<Interpretation,InterpretationError,Object> interpretationListener )
        {
            interpretationListener.progress( new RecordingEventForwarder( this ) );
        }

        /**
         * Both fail and progress are forwarded. A recording failure and a RecordingError progress
         * value end up at the same onRecordingError.
         */
        public void attachRecordingForwarders( RequestDeferred<AudioCollection.Result,RecordingError,Object> recordingListener )
        {
            recordingListener.fail( new RecordingErrorForwarder( this ) );
            recordingListener.progress( new RecordingEventForwarder( this ) );
        }
    }

    // ------------------------------------------------------------------------------------------------------------------ //
    // class PlaybackStartedForwarder

    static class PlaybackStartedForwarder implements DeferredCallback<Object>
    {
        private final PlaybackDispatcher dispatcher;

        public PlaybackStartedForwarder( PlaybackDispatcher dispatcher )
        {
            this.dispatcher = dispatcher;
        }

        @Override
        public void onResult( Object event )
        {
            // Only PlaybackStarted progress values are dispatched here; energy levels on the same
            // deferred are left for EnergyLevelForwarder.
            if (event instanceof PlaybackStarted)
            {
                dispatcher.onPlaybackStarted( (PlaybackStarted) event );
            }
        }
    }

    // ------------------------------------------------------------------------------------------------------------------ //
    // class PlaybackErrorForwarder

    static class PlaybackErrorForwarder implements DeferredCallback<PlaybackError>
    {
        private final PlaybackDispatcher dispatcher;

        public PlaybackErrorForwarder( PlaybackDispatcher dispatcher )
        {
            this.dispatcher = dispatcher;
        }

        @Override
        public void onResult( PlaybackError event )
        {
            // Dispatches the error first and then, when the error reports an empty queue, a
            // PlaybackQueueEmptied with the same request id. Both fan-outs go to the one executor
            // thread, so every listener receives the error before any listener receives
            // queue-emptied.
            dispatcher.onPlaybackError( event );

            if( event.isQueueEmpty() )
            {
                dispatcher.onPlaybackQueueEmptied( new PlaybackQueueEmptied( event.requestId ) );
            }
        }
    }

    // ------------------------------------------------------------------------------------------------------------------ //
    // class PlaybackStoppedForwarder

    static class PlaybackStoppedForwarder implements DeferredCallback<PlaybackStopped>
    {
        private final PlaybackDispatcher dispatcher;

        public PlaybackStoppedForwarder( PlaybackDispatcher dispatcher )
        {
            this.dispatcher = dispatcher;
        }

        @Override
        public void onResult( PlaybackStopped event )
        {
            // The stop is always dispatched first. For request 3 stopping with an empty queue and
            // listeners A and B, the executor runs A-stopped, B-stopped, A-emptied, B-emptied in
            // that order.
            dispatcher.onPlaybackStopped( event );

            // With a non-empty queue, only the stopped event is sent and no queue-emptied follows.
            if( event.isQueueEmpty() )
            {
                dispatcher.onPlaybackQueueEmptied( new PlaybackQueueEmptied( event.requestId ) );
            }
        }
    }

    // ------------------------------------------------------------------------------------------------------------------ //
    // class PlaybackDispatcher

    class PlaybackDispatcher implements PlaybackListener
    {
        @Override
        public void onPlaybackStarted( final PlaybackStarted started )
        {
            // Triggered only through PlaybackStartedForwarder on the progress channel.
            Logger.log( TAG, "onPlaybackStarted " + started.requestId );

            synchronized( playbackListeners )
            {
                for( final PlaybackListener listener : playbackListeners )
                {
                    executor.execute( new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            listener.onPlaybackStarted( started );
                        }
                    } );
                }
            }
        }

        @Override
        public void onPlaybackStopped( final PlaybackStopped stopped )
        {
            // The stopped event object is shared by every listener task.
            Logger.log( TAG, "onPlaybackStopped " + stopped.requestId );

            synchronized( playbackListeners )
            {
                for( final PlaybackListener listener : playbackListeners )
                {
                    executor.execute( new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            listener.onPlaybackStopped( stopped );
                        }
                    } );
                }
            }
        }

        @Override
        public void onPlaybackError( final PlaybackError error )
        {
            // Logs the reason and request id before queueing.
            Logger.log( TAG, "onPlaybackError " + error.requestId + " " + error.reason );

            synchronized( playbackListeners )
            {
                for( final PlaybackListener listener : playbackListeners )
                {
                    executor.execute( new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            listener.onPlaybackError( error );
                        }
                    } );
                }
            }
        }

        @Override
        public void onPlaybackQueueEmptied( final PlaybackQueueEmptied emptied )
        {
            // Reached only from the stopped and error forwarders, after their own event has been
            // queued.
            Logger.log( TAG, "onPlaybackQueueEmptied " + emptied.requestId );

            synchronized( playbackListeners )
            {
                for( final PlaybackListener listener : playbackListeners )
                {
                    executor.execute( new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            listener.onPlaybackQueueEmptied( emptied );
                        }
                    } );
                }
            }
        }

        /**
         * Covers all three playback outcomes. Energy levels on the same deferred are added
         * separately in chainPlaybackStopped.
         */
        public void attachPlaybackForwarders( RequestDeferred<PlaybackStopped,PlaybackError,Object> playbackListener )
        {
            playbackListener.done( new PlaybackStoppedForwarder( this ) );
            playbackListener.fail( new PlaybackErrorForwarder( this ) );
            playbackListener.progress( new PlaybackStartedForwarder( this ) );
        }
    }

    // ------------------------------------------------------------------------------------------------------------------ //
    // class InterpretationErrorForwarder

    static class InterpretationErrorForwarder implements DeferredCallback<InterpretationError>
    {
        private final InterpretationDispatcher dispatcher;

        public InterpretationErrorForwarder( InterpretationDispatcher dispatcher )
        {
            this.dispatcher = dispatcher;
        }

        @Override
        public void onResult( InterpretationError event )
        {
            // Forwards the rejection unchanged. The session-expired check happens inside the
            // dispatcher, not here.
            dispatcher.onInterpretationError( event );
        }
    }

    // ------------------------------------------------------------------------------------------------------------------ //
    // class InterpretationForwarder

    static class InterpretationForwarder implements DeferredCallback<Interpretation>
    {
        private final InterpretationDispatcher dispatcher;

        public InterpretationForwarder( InterpretationDispatcher dispatcher )
        {
            this.dispatcher = dispatcher;
        }

        @Override
        public void onResult( Interpretation event )
        {
            // Forwards the resolved interpretation unchanged to the dispatcher.
            dispatcher.onInterpretation( event );
        }
    }

    // ------------------------------------------------------------------------------------------------------------------ //
    // class InterpretationDispatcher

    class InterpretationDispatcher implements InterpretationListener
    {
        @Override
        public void onInterpretation( final Interpretation interpretation )
        {
            // Reads interpretation.requestId on the calling thread, so a null interpretation would
            // fail before any listener is queued.
            Logger.log( TAG, "onInterpretation " + interpretation.requestId );

            synchronized( interpretationListeners )
            {
                for( final InterpretationListener listener : interpretationListeners )
                {
                    executor.execute( new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            listener.onInterpretation( interpretation );
                        }
                    } );
                }
            }
        }

        @Override
        public void onInterpretationError( final InterpretationError error )
        {
            // Logs the reason so session expiry shows up here as well as in the connection-lost
            // log that may follow.
            Logger.log( TAG, "onInterpretationError " + error.requestId + " " + error.reason );

            synchronized( interpretationListeners )
            {
                for( final InterpretationListener listener : interpretationListeners )
                {
                    executor.execute( new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            listener.onInterpretationError( error );
                        }
                    } );
                }
            }

            // Session expiry is also reported as a lost connection, carrying the request id, the
            // message and a null third argument. Those tasks are queued after the
            // interpretation-error tasks, so interpretation listeners hear of the error first. The
            // interpretation list lock is released before the connection dispatcher takes its own,
            // so the two locks are never held together.
            if (InterpretationError.Reason.SESSION_EXPIRED == error.reason)
            {
                connectionDispatcher.onConnectionLost( new ConnectionLost( error.requestId, ConnectionLost.Reason.SESSION_EXPIRED, null, error.message ) );
            }
        }

        public void attachInterpretationForwarders( RequestDeferred<Interpretation,InterpretationError,Object> interpretationListener )
        {
            attachForwarders( interpretationListener );
        }

        public void attachInterpretationChain( RequestDeferred<Interpretation,InterpretationError,Object> interpretationListener )
        {
            attachForwarders( interpretationListener );
        }

        /**
         * Both public attach methods delegate here, so chainInterpretation and
         * chainInterpretationOnly give interpretation listeners identical done and fail handling.
         */
        private void attachForwarders( RequestDeferred<Interpretation,InterpretationError,Object> interpretationListener )
        {
            interpretationListener.done( new InterpretationForwarder( this ) );
            interpretationListener.fail( new InterpretationErrorForwarder( this ) );
        }
    }

    // ------------------------------------------------------------------------------------------------------------------ //
    // class EnergyLevelForwarder

    static class EnergyLevelForwarder implements DeferredCallback<Object>
    {
        private final EnergyLevelDispatcher dispatcher;

        public EnergyLevelForwarder( EnergyLevelDispatcher dispatcher )
        {
            this.dispatcher = dispatcher;
        }

        @Override
        public void onResult( Object event )
        {
            // Only EnergyLevel values pass the check; every other progress value is dropped for
            // the sibling forwarders.
            if (event instanceof EnergyLevel)
            {
                dispatcher.onEnergyLevel( (EnergyLevel) event );
            }
        }
    }

    // ------------------------------------------------------------------------------------------------------------------ //
    // class EnergyLevelDispatcher

    class EnergyLevelDispatcher implements EnergyLevelListener
    {
        @Override
        public void onEnergyLevel( final EnergyLevel level )
        {
            // Logs the request id and value for every energy level before queueing a task per
            // listener.
            Logger.log( TAG, "onEnergyLevel " + level.requestId + " " + level.value );

            synchronized( energyLevelListeners )
            {
                for( final EnergyLevelListener listener : energyLevelListeners )
                {
                    executor.execute( new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            listener.onEnergyLevel( level );
                        }
                    } );
                }
            }
        }

        /**
         * Energy levels are wired as progress on three kinds of deferred. These typed entry points
         * all delegate to one helper.
         */
        public void attachPlaybackForwarder( RequestDeferred<PlaybackStopped,PlaybackError,Object> playbackListener )
        {
            attachEnergyLevelForwarder( playbackListener );
        }

        public void attachInterpretationForwarder( RequestDeferred<Interpretation,InterpretationError,Object> interpretationListener )
        {
            attachEnergyLevelForwarder( interpretationListener );
        }

        public void attachRecordingForwarder( RequestDeferred<AudioCollection.Result,RecordingError,Object> recordingListener )
        {
            attachEnergyLevelForwarder( recordingListener );
        }

        /**
         * The wildcard signature accepts any deferred, because only the Object progress type
         * matters to the forwarder.
         */
        void attachEnergyLevelForwarder( RequestDeferred<?,?,Object> listener )
        {
            listener.progress( new EnergyLevelForwarder( this ) );
        }
    }

    // ------------------------------------------------------------------------------------------------------------------ //
    // class EndpointingForwarder

    static class EndpointingForwarder implements DeferredCallback<Object>
    {
        private final EndpointingDispatcher dispatcher;

        public EndpointingForwarder( EndpointingDispatcher dispatcher )
        {
            this.dispatcher = dispatcher;
        }

        @Override
        public void onResult( Object event )
        {
            // The two checks are independent rather than else-if. A value that matched both types
            // would be dispatched as start of speech and then end of speech.
            if (event instanceof StartOfSpeech)
            {
                dispatcher.onStartOfSpeech( (StartOfSpeech) event );
            }
            if (event instanceof EndOfSpeech)
            {
                dispatcher.onEndOfSpeech( (EndOfSpeech) event );
            }
        }
    }

    // ------------------------------------------------------------------------------------------------------------------ //
    // class EndpointingDispatcher

    class EndpointingDispatcher implements EndpointingListener
    {
        @Override
        public void onStartOfSpeech( final StartOfSpeech started )
        {
            // Logs the request id of the start-of-speech event before fan-out.
            Logger.log( TAG, "onStartOfSpeech " + started.requestId );

            synchronized( endpointingListeners )
            {
                for( final EndpointingListener listener : endpointingListeners )
                {
                    executor.execute( new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            listener.onStartOfSpeech( started );
                        }
                    } );
                }
            }
        }

        @Override
        public void onEndOfSpeech( final EndOfSpeech ended )
        {
            // End-of-speech tasks are queued behind any start-of-speech tasks already on the
            // executor, which keeps their relative order.
            Logger.log( TAG, "onEndOfSpeech " + ended.requestId );

            synchronized( endpointingListeners )
            {
                for( final EndpointingListener listener : endpointingListeners )
                {
                    executor.execute( new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            listener.onEndOfSpeech( ended );
                        }
                    } );
                }
            }
        }

        /**
         * Interpretation and recording chains both carry speech endpoints, so both get an
         * endpointing forwarder on their progress path.
         */
        public void attachInterpretationForwarder( RequestDeferred<Interpretation,InterpretationError,Object> interpretationListener )
        {
            attachEndpointingForwarder( interpretationListener );
        }

        public void attachRecordingForwarder( RequestDeferred<AudioCollection.Result,RecordingError,Object> recordingListener )
        {
            attachEndpointingForwarder( recordingListener );
        }

        /**
         * A private helper with a wildcard type, because only the progress channel is used.
         */
        private void attachEndpointingForwarder( RequestDeferred<?,?,Object> listener )
        {
            listener.progress( new EndpointingForwarder( this ) );
        }
    }

    // ------------------------------------------------------------------------------------------------------------------ //
    // class DynamicVocabularyErrorForwarder

    static class DynamicVocabularyErrorForwarder implements DeferredCallback<DynamicVocabularyError>
    {
        private final DynamicVocabularyDispatcher dispatcher;

        public DynamicVocabularyErrorForwarder( DynamicVocabularyDispatcher dispatcher )
        {
            this.dispatcher = dispatcher;
        }

        @Override
        public void onResult( DynamicVocabularyError event )
        {
            // Forwards the rejection unchanged; session-expiry handling happens in the dispatcher.
            dispatcher.onDynamicVocabularyError( event );
        }
    }

    // ------------------------------------------------------------------------------------------------------------------ //
    // class DynamicVocabularySetForwarder

    static class DynamicVocabularySetForwarder implements DeferredCallback<DynamicVocabularySet>
    {
        private final DynamicVocabularyDispatcher dispatcher;

        public DynamicVocabularySetForwarder( DynamicVocabularyDispatcher dispatcher )
        {
            this.dispatcher = dispatcher;
        }

        @Override
        public void onResult( DynamicVocabularySet event )
        {
            // Forwards the resolved set event unchanged.
            dispatcher.onDynamicVocabularySet( event );
        }
    }

    // ------------------------------------------------------------------------------------------------------------------ //
    // class DynamicVocabularyDispatcher

    class DynamicVocabularyDispatcher implements DynamicVocabularyListener
    {
        @Override
        public void onDynamicVocabularySet( final DynamicVocabularySet set )
        {
            // Reads set.requestId on the calling thread for the log line.
            Logger.log( TAG, "onDynamicVocabularySet " + set.requestId );

            synchronized( dynamicVocabularyListeners )
            {
                for( final DynamicVocabularyListener listener : dynamicVocabularyListeners )
                {
                    executor.execute( new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            listener.onDynamicVocabularySet( set );
                        }
                    } );
                }
            }
        }

        @Override
        public void onDynamicVocabularyError( final DynamicVocabularyError error )
        {
            // Logs the reason and request id before queueing the error for each listener.
            Logger.log( TAG, "onDynamicVocabularyError " + error.requestId + " " + error.reason );

            synchronized( dynamicVocabularyListeners )
            {
                for( final DynamicVocabularyListener listener : dynamicVocabularyListeners )
                {
                    executor.execute( new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            listener.onDynamicVocabularyError( error );
                        }
                    } );
                }
            }

            // Mirrors the interpretation dispatcher: session expiry also raises a connection-lost
            // event with the request id and message, queued after the vocabulary-error tasks and
            // without holding the vocabulary list lock.
            if (DynamicVocabularyError.Reason.SESSION_EXPIRED == error.reason)
            {
                connectionDispatcher.onConnectionLost( new ConnectionLost( error.requestId, ConnectionLost.Reason.SESSION_EXPIRED, null, error.message ) );
            }
        }

        /**
         * Done and fail are the only outcomes forwarded; progress values on this deferred reach no
         * listener.
         */
        public void attachDynamicVocabularyForwarders( RequestDeferred<DynamicVocabularySet,DynamicVocabularyError,Object> dynamicVocabularyListener )
        {
            dynamicVocabularyListener.done( new DynamicVocabularySetForwarder( this ) );
            dynamicVocabularyListener.fail( new DynamicVocabularyErrorForwarder( this ) );
        }
    }

    // ------------------------------------------------------------------------------------------------------------------ //
    // class DisconnectErrorForwarder

    static class DisconnectErrorForwarder implements DeferredCallback<DisconnectError>
    {
        private final ConnectionDispatcher dispatcher;

        public DisconnectErrorForwarder( ConnectionDispatcher dispatcher )
        {
            this.dispatcher = dispatcher;
        }

        @Override
        public void onResult( DisconnectError disconnectError )
        {
            // Forwards disconnect failures unchanged to connection listeners.
            dispatcher.onDisconnectError( disconnectError );
        }
    }

    // ------------------------------------------------------------------------------------------------------------------ //
    // class DisconnectForwarder

    static class DisconnectForwarder implements DeferredCallback<Disconnect>
    {
        private final ConnectionDispatcher dispatcher;

        public DisconnectForwarder( ConnectionDispatcher dispatcher )
        {
            this.dispatcher = dispatcher;
        }

        @Override
        public void onResult( Disconnect disconnect )
        {
            // Forwards a completed disconnect unchanged.
            dispatcher.onDisconnect( disconnect );
        }
    }

    // ------------------------------------------------------------------------------------------------------------------ //
    // class ConnectErrorForwarder

    static class ConnectErrorForwarder implements DeferredCallback<ConnectError>
    {
        private final ConnectionDispatcher dispatcher;

        public ConnectErrorForwarder( ConnectionDispatcher dispatcher )
        {
            this.dispatcher = dispatcher;
        }

        @Override
        public void onResult( ConnectError error )
        {
            // Forwards connect failures unchanged.
            dispatcher.onConnectError( error );
        }
    }

    // ------------------------------------------------------------------------------------------------------------------ //
    // class ConnectForwarder

    static class ConnectForwarder implements DeferredCallback<Connect>
    {
        private final ConnectionDispatcher dispatcher;

        public ConnectForwarder( ConnectionDispatcher dispatcher )
        {
            this.dispatcher = dispatcher;
        }

        @Override
        public void onResult( Connect connect )
        {
            // Forwards a successful connect unchanged.
            dispatcher.onConnect( connect );
        }
    }

    // ------------------------------------------------------------------------------------------------------------------ //
    // class ConnectionDispatcher

    class ConnectionDispatcher implements ConnectionListener
    {
        @Override
        public void onConnectionLost( final ConnectionLost lost )
        {
            // Reached from three routes: dispatchConnectionLost, and the session-expired branches
            // of the interpretation and dynamic vocabulary dispatchers.
            Logger.log( TAG, "onConnectionLost " + lost.requestId + " " + lost.reason );

            synchronized( connectionListeners )
            {
                for( final ConnectionListener listener : connectionListeners )
                {
                    executor.execute( new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            listener.onConnectionLost( lost );
                        }
                    } );
                }
            }
        }

        @Override
        public void onConnect( final Connect connect )
        {
            // Connect results come only from chains built by chainConnect.
            Logger.log( TAG, "onConnect " + connect.requestId );

            synchronized( connectionListeners )
            {
                for( final ConnectionListener listener : connectionListeners )
                {
                    executor.execute( new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            listener.onConnect( connect );
                        }
                    } );
                }
            }
        }

        @Override
        public void onConnectError( final ConnectError error )
        {
            // Logs the reason alongside the request id before queueing.
            Logger.log( TAG, "onConnectError " + error.requestId + " " + error.reason );

            synchronized( connectionListeners )
            {
                for( final ConnectionListener listener : connectionListeners )
                {
                    executor.execute( new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            listener.onConnectError( error );
                        }
                    } );
                }
            }
        }

        @Override
        public void onDisconnect( final Disconnect disconnect )
        {
            // Disconnect results come only from deferreds returned by chainDisconnect.
            Logger.log( TAG, "onDisconnect " + disconnect.requestId );

            synchronized( connectionListeners )
            {
                for( final ConnectionListener listener : connectionListeners )
                {
                    executor.execute( new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            listener.onDisconnect( disconnect );
                        }
                    } );
                }
            }
        }

        @Override
        public void onDisconnectError( final DisconnectError error )
        {
            // Disconnect errors use the same connection listener list and lock as every other
            // connection event.
            Logger.log( TAG, "onDisconnectError " + error.requestId + " " + error.reason );

            synchronized( connectionListeners )
            {
                for( final ConnectionListener listener : connectionListeners )
                {
                    executor.execute( new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            listener.onDisconnectError( error );
                        }
                    } );
                }
            }
        }

        /**
         * Done maps to onConnect and fail to onConnectError. No progress forwarder is attached, so
         * progress values on connect chains reach no listener.
         */
        public void attachConnectForwarders( RequestDeferred<Connect,ConnectError,Object> connectListener )
        {
            connectListener.done( new ConnectForwarder( this ) );
            connectListener.fail( new ConnectErrorForwarder( this ) );
        }

        /**
         * Same pairing for disconnects: done maps to onDisconnect and fail to onDisconnectError.
         */
        public void attachDisconnectForwarders( RequestDeferred<Disconnect,DisconnectError,Object> disconnectListener )
        {
            disconnectListener.done( new DisconnectForwarder( this ) );
            disconnectListener.fail( new DisconnectErrorForwarder( this ) );
        }
    }
}
