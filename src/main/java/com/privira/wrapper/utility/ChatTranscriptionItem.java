package com.privira.wrapper.utility;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.privira.wrapper.activity.NinaChatFragment;

/**
 * Represents an item in a chat conversations transcript.
 */
public final class ChatTranscriptionItem implements NinaChatFragment.TranscriptionItem {
    private static final String VIEW_TAG = "CHAT_INPUT_OUTPUT_ITEM";

    /**
     * Value holder for values used by ChatTranscriptionItem objects in the creation of received
     * result Views.
     */
    public static final class Values {
        /** Output message bubble's background colour (when on screen). */
        public int outputBackgroundColor;

        /** Output message's text colour (when on screen). */
        public int outputTextColor;

        /** Input message's background colour (when on screen). */
        public int inputBackgroundColor;

        /** Input message's text colour (when on screen). */
        public int inputTextColor;

        /**
         * The bubble's representative avatar (when on screen).
         */
        public Bitmap avatarBitmap;

        /**
         * The padding of the bubble (when on screen).
         */
        public int bubblePadding;

        /**
         * The rounded corner radius of the bubble's background (when on screen).
         */
        public int bubbleRadius;

        /**
         * How long a transcription items View fades in for when on screen.
         */
        public int fadeinTimeMs;

        /**
         * Outer horizontal space between an item and an edge of the screen (when on screen).
         */
        public int itemLeftRightMargin;

        /**
         * Returns 0 when no avatar is set, so layout maths can add it unconditionally.
         */
        int getAvatarWidth() {
            return (avatarBitmap != null) ? avatarBitmap.getWidth() : 0;
        }
    }

    public enum Type {
        INPUT, OUTPUT
    }

    /**
     * Static, so it is shared by every item. It holds the last item flagged through
     * setMostRecentOutput and keeps it reachable until another item replaces it.
     */
    private static ChatTranscriptionItem mostRecentOutput;

    /**
     * May be null; the constructor checks only values and type.
     */
    public final String text;

    private final Type type;

    private final Values values;

    private boolean animate = true;

    /**
     * Instantiates a new transcription item.
     *
     * @param values Value holder for values used in the creation of received result Views.
     * @param text any string value to display
     * @param type the type of item
     */
    public ChatTranscriptionItem(Values values, String text, Type type) {
        // Both values and type are required. Text is the only optional argument.
        if (values == null) {
            throw new IllegalArgumentException("values parameter must not be null");
        }
        if (type == null) {
            throw new IllegalArgumentException("type parameter must not be null");
        }
        this.values = values;
        this.text = text;
        this.type = type;
    }

    /**
     * Flags this item as the most recent output item
     */
    public void setMostRecentOutput() {
        // Overwrites any earlier flag; only one item at a time is the most recent output.
        mostRecentOutput = this;
    }
    /**
     * Returns this items type.
     *
     * @return the type
     */
    public Type getType() {
        return type;
    }

    /**
     * Always builds a fresh empty LinearLayout. It does not reuse convertView, and firstLoad has
     * no effect.
     */
    @Override
    public View getView(View convertView, ViewGroup parent, boolean firstLoad) {

        Context context = parent.getContext();
        LinearLayout layout = new LinearLayout(context);

        return layout;

    }

}
