// Stand-in for the absent speech SDK core (NinaCore): one speech recognition, handed on to Android's
// SpeechRecognizer; its events go to the deferred as progress (recording, start/end of speech,
// energy, partial results) and the final result as an Interpretation. Written from its callers.
package NinaCore;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;

import com.ixnotec.nina.mobile.EndpointingValues;
import com.ixnotec.nina.mobile.InputSource;
import com.ixnotec.nina.mobile.NinaMobileController;
import com.ixnotec.nina.mobile.RecognitionResult;
import com.ixnotec.nina.mobile.listeners.EndOfSpeech;
import com.ixnotec.nina.mobile.listeners.EnergyLevel;
import com.ixnotec.nina.mobile.listeners.Interpretation;
import com.ixnotec.nina.mobile.listeners.InterpretationError;
import com.ixnotec.nina.mobile.listeners.RecordingStarted;
import com.ixnotec.nina.mobile.listeners.RecordingStopped;
import com.ixnotec.nina.mobile.listeners.StartOfSpeech;

import java.util.ArrayList;

public class RecognitionRequest {
    private final Session session;
    private final RequestDeferred<Interpretation, InterpretationError, Object> deferred;
    private final EndpointingValues endpointingValues;
    /** SpeechRecognizer must be used from the main thread. */
    private final Handler main = new Handler(Looper.getMainLooper());
    private SpeechRecognizer recognizer;
    private volatile boolean started;

    public RecognitionRequest(Session session, RequestDeferred<Interpretation, InterpretationError, Object> deferred,
                              EndpointingValues endpointingValues) {
        this.session = session;
        this.deferred = deferred;
        this.endpointingValues = endpointingValues;
    }

    public RequestDeferred<Interpretation, InterpretationError, Object> getDeferred() {
        return deferred;
    }

    public boolean isActive() {
        return started && deferred.isPending();
    }

    public void start() {
        if (session == null || !session.isActive()) {
            deferred.reject(new InterpretationError(deferred.getRequestId(), InterpretationError.Reason.EXCEPTION,
                    null, "no active session"));
            return;
        }
        started = true;
        main.post(() -> {
            if (!deferred.isPending()) {
                return;
            }
            Context context = NinaMobileController.getInstance().getContext();
            recognizer = SpeechRecognizer.createSpeechRecognizer(context);
            recognizer.setRecognitionListener(new Listener());
            Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
            intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
            intent.putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true);
            intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 5);
            // the end length counts 10 ms frames of silence
            intent.putExtra(RecognizerIntent.EXTRA_SPEECH_INPUT_COMPLETE_SILENCE_LENGTH_MILLIS,
                    endpointingValues.getVadEndLength() * 10L);
            recognizer.startListening(intent);
        });
    }

    /** Ends the utterance; what was heard so far is still recognized. */
    public void stop() {
        main.post(() -> {
            if (recognizer != null) {
                recognizer.stopListening();
            }
        });
    }

    /** Cancels the recognition: the request fails with CANCELLED at once. */
    public boolean cancel(final boolean shutdownSource) {
        deferred.reject(new InterpretationError(deferred.getRequestId(), InterpretationError.Reason.CANCELLED,
                null, "recognition cancelled"));
        main.post(() -> {
            if (recognizer != null) {
                recognizer.cancel();
                if (shutdownSource) {
                    recognizer.destroy();
                    recognizer = null;
                }
            }
        });
        return true;
    }

    private void finish() {
        if (recognizer != null) {
            recognizer.destroy();
            recognizer = null;
        }
    }

    private RecognitionResult toResult(Bundle bundle, boolean isFinal) {
        ArrayList<String> texts = bundle == null ? null : bundle.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
        float[] scores = bundle == null ? null : bundle.getFloatArray(SpeechRecognizer.CONFIDENCE_SCORES);
        int count = texts == null ? 0 : texts.size();
        RecognitionResult.Transcription[] transcriptions = new RecognitionResult.Transcription[count];
        for (int i = 0; i < count; i++) {
            float confidence = scores != null && i < scores.length ? scores[i] : 0f;
            String[] words = texts.get(i).trim().split("\\s+");
            RecognitionResult.Transcription.Word[] scored = new RecognitionResult.Transcription.Word[words.length];
            for (int j = 0; j < words.length; j++) {
                scored[j] = new RecognitionResult.Transcription.Word(words[j], confidence);
            }
            transcriptions[i] = new RecognitionResult.Transcription(scored);
        }
        return new RecognitionResult(deferred.getRequestId(), isFinal, transcriptions);
    }

    private class Listener implements RecognitionListener {
        private final long id = deferred.getRequestId();

        @Override
        public void onReadyForSpeech(Bundle params) {
            deferred.notifyProgress(new RecordingStarted(id));
        }

        @Override
        public void onBeginningOfSpeech() {
            deferred.notifyProgress(new StartOfSpeech(id));
        }

        @Override
        public void onRmsChanged(float rmsdB) {
            deferred.notifyProgress(new EnergyLevel(id, rmsdB));
        }

        @Override
        public void onBufferReceived(byte[] buffer) {
        }

        @Override
        public void onEndOfSpeech() {
            deferred.notifyProgress(new EndOfSpeech(id));
            deferred.notifyProgress(new RecordingStopped(id));
        }

        @Override
        public void onError(int error) {
            finish();
            if (error == SpeechRecognizer.ERROR_NO_MATCH || error == SpeechRecognizer.ERROR_SPEECH_TIMEOUT) {
                deferred.resolve(new Interpretation(id, InputSource.SPEECH, Interpretation.ResultStatus.NO_MATCH,
                        null, null, null));
            } else {
                deferred.reject(new InterpretationError(id, InterpretationError.Reason.EXCEPTION, null,
                        "speech recognizer error " + error));
            }
        }

        @Override
        public void onResults(Bundle results) {
            finish();
            RecognitionResult result = toResult(results, true);
            deferred.notifyProgress(result);
            deferred.resolve(new Interpretation(id, InputSource.SPEECH,
                    result.getTranscriptions().length == 0 ? Interpretation.ResultStatus.NO_MATCH
                            : Interpretation.ResultStatus.SUCCESS,
                    result, null, null));
        }

        @Override
        public void onPartialResults(Bundle partialResults) {
            deferred.notifyProgress(toResult(partialResults, false));
        }

        @Override
        public void onEvent(int eventType, Bundle params) {
        }
    }
}
