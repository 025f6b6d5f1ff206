/*
 * Builds or recycles one transcript row and restyles it on every bind according to the item's
 * type. getView reuses a recycled view only when it carries this class's tag, otherwise it builds
 * a horizontal LinearLayout with the avatar at child 0 and the bubble at child 1. All items share
 * the static mostRecentOutput. The fade runs only for the item set there before its view is bound,
 * and each item's own animate flag limits it to one fade.
 */
package com.ixnotec.nina.app;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.PaintDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * One bubble of the chat transcript: the user's input on the right, the persona's output on the
 * left beside its avatar. The most recent output fades in the first time it is shown.
 */
public final class ChatTranscriptionItem implements NinaChatFragment.TranscriptionItem {
    /**
     * Marks rows built here, so a recycled view of another kind is never cast to LinearLayout or
     * read by child index.
     */
    private static final String VIEW_TAG = "CHAT_INPUT_OUTPUT_ITEM";

    /**
     * Colours and sizes of the bubbles, set by the fragment from its resources.
     */
    public static final class Values {
        public int outputBackgroundColor;
        public int outputTextColor;
        public int inputBackgroundColor;
        public int inputTextColor;
        public Bitmap avatarBitmap;
        public int bubblePadding;
        public int bubbleRadius;
        public int fadeinTimeMs;
        public int itemLeftRightMargin;

        /**
         * 0 when no avatar is set.
         */
        int getAvatarWidth() {
            return (avatarBitmap != null) ? avatarBitmap.getWidth() : 0;
        }
    }

    public enum Type {
        INPUT, OUTPUT
    }

    /**
     * Static, so one slot for all items. Setting a newer item stops an older one from fading even
     * if the older one was never shown.
     */
    private static ChatTranscriptionItem mostRecentOutput;

    private final Values values;
    private final String text;
    private final Type type;
    /**
     * Cleared after the first fade, so rebinding the same item while scrolling does not replay the
     * animation.
     */
    private boolean animate = true;

    public ChatTranscriptionItem(Values values, String text, Type type) {
        this.values = values;
        this.text = text;
        this.type = type;
    }

    public static void setMostRecentOutput(ChatTranscriptionItem item) {
        mostRecentOutput = item;
    }

    public Type getType() {
        return type;
    }

    @Override
    public View getView(View convertView, ViewGroup container, boolean activeDialogSession) {
        final LinearLayout row;
        final ImageView avatar;
        final TextView bubble;
        if (convertView == null || !VIEW_TAG.equals(convertView.getTag())) {
            Context context = container.getContext();
            row = new LinearLayout(context);
            row.setTag(VIEW_TAG);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
                    AbsListView.LayoutParams.WRAP_CONTENT));
            avatar = new ImageView(context);
            // The avatar width is fixed when the row is built. A recycled row keeps the width it
            // was created with.
            row.addView(avatar, new LinearLayout.LayoutParams(values.getAvatarWidth(), LinearLayout.LayoutParams.WRAP_CONTENT));
            bubble = new TextView(context);
            row.addView(bubble, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT));
        } else {
            row = (LinearLayout) convertView;
            // Child order 0 = avatar, 1 = bubble comes from the building branch above, and
            // recycled rows rely on it.
            avatar = (ImageView) row.getChildAt(0);
            bubble = (TextView) row.getChildAt(1);
        }

        final boolean output = Type.OUTPUT == type;
        row.setPadding(values.itemLeftRightMargin, 0, values.itemLeftRightMargin, 0);
        // Gravity places the children: output hugs the start edge beside the avatar, input the end
        // edge.
        row.setGravity(output ? Gravity.START : Gravity.END);
        avatar.setImageBitmap(values.avatarBitmap);
        // GONE rather than INVISIBLE, so an input row reserves no avatar space and its bubble can
        // reach the end edge.
        avatar.setVisibility(output ? View.VISIBLE : View.GONE);

        // A fresh background on every bind, because a recycled row may come from the other type
        // and would otherwise keep that type's colour.
        final PaintDrawable background = new PaintDrawable(output ? values.outputBackgroundColor : values.inputBackgroundColor);
        background.setCornerRadius(values.bubbleRadius);
        bubble.setBackground(background);
        bubble.setPadding(values.bubblePadding, values.bubblePadding, values.bubblePadding, values.bubblePadding);
        bubble.setTextColor(output ? values.outputTextColor : values.inputTextColor);
        bubble.setText(text);

        if (animate && this == mostRecentOutput) {
            animate = false;
            AlphaAnimation fadeIn = new AlphaAnimation(0f, 1f);
            fadeIn.setDuration(values.fadeinTimeMs);
            row.startAnimation(fadeIn);
        }
        return row;
    }
}
