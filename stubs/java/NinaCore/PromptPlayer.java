// Stand-in for the absent speech SDK core (NinaCore): plays queued prompts one after another, text
// and SSML through Android's TextToSpeech, audio URIs and raw resources through MediaPlayer; each
// prompt's deferred gets PlaybackStarted as progress and PlaybackStopped or PlaybackError at the end.
package NinaCore;

import android.content.Context;
import android.content.res.Resources;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;

import com.ixnotec.nina.mobile.listeners.PlaybackError;
import com.ixnotec.nina.mobile.listeners.PlaybackStarted;
import com.ixnotec.nina.mobile.listeners.PlaybackStopped;

import java.util.ArrayDeque;
import java.util.Locale;

public class PromptPlayer {
    private final Context context;
    private final Resources resources;
    /** Players are driven from the main thread, where Android delivers their callbacks. */
    private final Handler main = new Handler(Looper.getMainLooper());
    private final ArrayDeque<Prompt> queue = new ArrayDeque<Prompt>();
    private Prompt current;
    private TextToSpeech tts;
    private boolean ttsReady;
    private MediaPlayer mediaPlayer;
    private boolean released;

    PromptPlayer(Session session, Context context, Resources resources) {
        this.context = context;
        this.resources = resources;
    }

    public void play(Prompt prompt) {
        synchronized (this) {
            if (released) {
                fail(prompt, new IllegalStateException("player released"), "player released");
                return;
            }
            queue.add(prompt);
        }
        main.post(this::next);
    }

    /** True when nothing is playing or queued. */
    public synchronized boolean isIdle() {
        return current == null && queue.isEmpty();
    }

    /** Blocks until every queued prompt has finished. */
    public synchronized void waitForCompletion() throws InterruptedException {
        while (!isIdle()) {
            wait();
        }
    }

    /** Stops the playing prompt and drops the queued ones; each ends with PlaybackStopped. */
    public void stop() {
        Prompt playing;
        Prompt[] dropped;
        synchronized (this) {
            playing = current;
            current = null;
            dropped = queue.toArray(new Prompt[0]);
            queue.clear();
            notifyAll();
        }
        main.post(() -> {
            if (tts != null) {
                tts.stop();
            }
            releaseMediaPlayer();
        });
        if (playing != null) {
            playing.deferred.resolve(new PlaybackStopped(playing.deferred.getRequestId(), dropped.length == 0));
        }
        for (int i = 0; i < dropped.length; i++) {
            dropped[i].deferred.resolve(new PlaybackStopped(dropped[i].deferred.getRequestId(), i == dropped.length - 1));
        }
    }

    public void release() {
        stop();
        synchronized (this) {
            released = true;
        }
        main.post(() -> {
            if (tts != null) {
                tts.shutdown();
                tts = null;
            }
        });
    }

    /** Starts the next prompt when none is playing (main thread). */
    private void next() {
        Prompt prompt;
        synchronized (this) {
            if (current != null || queue.isEmpty()) {
                return;
            }
            if (queue.peek() instanceof TtsPrompt && ((TtsPrompt) queue.peek()).type != PromptType.URI && !ttsReady) {
                startTts();
                return;
            }
            prompt = queue.poll();
            current = prompt;
        }
        try {
            if (prompt instanceof ResourcePrompt) {
                int id = ((ResourcePrompt) prompt).resourceId;
                MediaPlayer player = newMediaPlayer(prompt);
                player.setDataSource(context, Uri.parse("android.resource://" + resources.getResourcePackageName(id) + "/" + id));
                player.prepareAsync();
            } else if (((TtsPrompt) prompt).type == PromptType.URI) {
                MediaPlayer player = newMediaPlayer(prompt);
                player.setDataSource(context, Uri.parse(((TtsPrompt) prompt).text));
                player.prepareAsync();
            } else {
                speak((TtsPrompt) prompt);
            }
        } catch (Exception e) {
            finished(prompt, e);
        }
    }

    private void startTts() {
        if (tts != null) {
            return;
        }
        tts = new TextToSpeech(context, status -> main.post(() -> {
            synchronized (this) {
                ttsReady = status == TextToSpeech.SUCCESS;
            }
            if (status != TextToSpeech.SUCCESS) {
                failQueuedTts("text to speech did not start: " + status);
            }
            next();
        }));
        tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
            @Override
            public void onStart(String utteranceId) {
                Prompt prompt = byUtterance(utteranceId);
                if (prompt != null) {
                    prompt.deferred.notifyProgress(new PlaybackStarted(prompt.deferred.getRequestId()));
                }
            }

            @Override
            public void onDone(String utteranceId) {
                Prompt prompt = byUtterance(utteranceId);
                if (prompt != null) {
                    main.post(() -> finished(prompt, null));
                }
            }

            @Override
            public void onError(String utteranceId) {
                Prompt prompt = byUtterance(utteranceId);
                if (prompt != null) {
                    main.post(() -> finished(prompt, new IllegalStateException("text to speech failed")));
                }
            }
        });
    }

    private void failQueuedTts(String message) {
        java.util.List<Prompt> failed = new java.util.ArrayList<Prompt>();
        synchronized (this) {
            for (java.util.Iterator<Prompt> it = queue.iterator(); it.hasNext();) {
                Prompt prompt = it.next();
                if (prompt instanceof TtsPrompt && ((TtsPrompt) prompt).type != PromptType.URI) {
                    failed.add(prompt);
                    it.remove();
                }
            }
            notifyAll();
        }
        for (Prompt prompt : failed) {
            fail(prompt, new IllegalStateException(message), message);
        }
    }

    private synchronized Prompt byUtterance(String utteranceId) {
        return current != null && String.valueOf(current.deferred.getRequestId()).equals(utteranceId) ? current : null;
    }

    private void speak(TtsPrompt prompt) {
        if (prompt.language != null) {
            tts.setLanguage(Locale.forLanguageTag(prompt.language.replace('_', '-')));
        }
        int result = tts.speak(prompt.getSpokenText(), TextToSpeech.QUEUE_ADD, null,
                String.valueOf(prompt.deferred.getRequestId()));
        if (result != TextToSpeech.SUCCESS) {
            finished(prompt, new IllegalStateException("text to speech refused the prompt: " + result));
        }
    }

    private MediaPlayer newMediaPlayer(Prompt prompt) {
        releaseMediaPlayer();
        MediaPlayer player = new MediaPlayer();
        mediaPlayer = player;
        player.setOnPreparedListener(mp -> {
            mp.start();
            prompt.deferred.notifyProgress(new PlaybackStarted(prompt.deferred.getRequestId()));
        });
        player.setOnCompletionListener(mp -> finished(prompt, null));
        player.setOnErrorListener((mp, what, extra) -> {
            finished(prompt, new IllegalStateException("media player error " + what + "/" + extra));
            return true;
        });
        return player;
    }

    private void releaseMediaPlayer() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    /** Ends the current prompt and starts the next one (main thread). */
    private void finished(Prompt prompt, Exception error) {
        boolean queueEmpty;
        synchronized (this) {
            if (current != prompt) {
                return; // stopped meanwhile
            }
            current = null;
            queueEmpty = queue.isEmpty();
            notifyAll();
        }
        if (!(prompt instanceof TtsPrompt) || ((TtsPrompt) prompt).type == PromptType.URI) {
            releaseMediaPlayer();
        }
        if (error == null) {
            prompt.deferred.resolve(new PlaybackStopped(prompt.deferred.getRequestId(), queueEmpty));
        } else {
            prompt.deferred.reject(new PlaybackError(prompt.deferred.getRequestId(), PlaybackError.Reason.EXCEPTION,
                    error, error.getMessage(), queueEmpty));
        }
        next();
    }

    private void fail(Prompt prompt, Exception error, String message) {
        prompt.deferred.reject(new PlaybackError(prompt.deferred.getRequestId(), PlaybackError.Reason.EXCEPTION,
                error, message, isIdle()));
    }
}
