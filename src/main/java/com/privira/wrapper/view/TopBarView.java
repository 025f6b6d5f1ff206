/*
 * Compound top bar that inflates its own layout into itself and exposes the media route button
 * inside it. Both constructors reach initView, so the button is looked up before either setter can
 * forward a visibility or a route selector to it.
 */
package com.privira.wrapper.view;

import android.content.Context;
import android.support.v7.app.MediaRouteButton;
import android.support.v7.media.MediaRouteSelector;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;

import au.com.bralenor.olo.android.app.R;

public class TopBarView extends RelativeLayout {

    private Context context;
    private MediaRouteButton mediaRouteButton;

    public TopBarView(Context context) {
        this(context, null);
    }

    public TopBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initView();
    }

    private void initView() {
        // Attaching to this view makes the inflated layout its children, so findViewById below can
        // reach the button.
        LayoutInflater.from(context).inflate(R.layout.top_bar_layout, this, true);
        mediaRouteButton = findViewById(R.id.media_route_button);
    }

    public void setRouteButtonVisibility(int visible) {
        mediaRouteButton.setVisibility(visible);
    }

    public void setRouteButtonSeletor(MediaRouteSelector selector) {
        mediaRouteButton.setRouteSelector(selector);
    }
}
