/*
 * Stand-in for the support library's MediaRouteButton: a tap lists the routes matching its
 * selector (the default route to stop casting) and selects the one picked
 * (mediarouter-v7 is not served here; see README "Stand-ins").
 */
package android.support.v7.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.media.MediaRouteSelector;
import android.support.v7.media.MediaRouter;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import java.util.ArrayList;
import java.util.List;

public class MediaRouteButton extends Button {
    private MediaRouteSelector selector;

    public MediaRouteButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setText("Cast");
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showDialog();
            }
        });
    }

    public void setRouteSelector(MediaRouteSelector selector) {
        this.selector = selector;
    }

    /** False when no selector is set yet. */
    public boolean showDialog() {
        if (selector == null) {
            return false;
        }
        final MediaRouter router = MediaRouter.getInstance(getContext());
        final List<MediaRouter.RouteInfo> routes = new ArrayList<>();
        List<String> names = new ArrayList<>();
        for (MediaRouter.RouteInfo route : router.getRoutes()) {
            if (route.isDefault() || route.matchesSelector(selector)) {
                routes.add(route);
                names.add(route.getName());
            }
        }
        new AlertDialog.Builder(getContext())
                .setTitle("Cast to")
                .setItems(names.toArray(new String[0]), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        routes.get(which).select();
                    }
                })
                .show();
        return true;
    }
}
