/*
 * Shows the assistant persona's animation centred between two side panels and changes it whenever
 * the persona's facial expression changes. onCreateView builds a horizontal row: it inflates the
 * gif into it, measures it, then adds left and right panels so the gif moves to index 1.
 * SetupObservable subscribes update to the persona icon's expression stream, and update maps each
 * expression to an animation through SetAnimation. Tapping the view wakes the persona, and
 * onDestroy removes the subscription.
 */
package com.privira.wrapper.activity;

import android.app.Fragment;
import android.graphics.Point;
import android.os.Bundle;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import au.com.bralenor.olo.android.app.R;

import com.privira.wrapper.view.PlayGifView;
import com.ixnotec.nina.persona.DruAssistFacialExpressions;
import com.ixnotec.nina.persona.ReferenceNinaPersona;

import java.util.Observable;
import java.util.Observer;

public class DruGifFragment extends Fragment implements Observer {
    private static final String TAG = "DruGifFragment";
    View view;
    private LinearLayout wrapper;
    private Observable druAssistObservable;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        ((HomeScreen) getActivity()).SetDruGifFragmentCreated();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        this.wrapper = new LinearLayout(getActivity());
        // Horizontal, so the panels and the gif sit side by side.
        this.wrapper.setOrientation(LinearLayout.HORIZONTAL);
        // With attachToRoot set to true, inflate returns the wrapper itself. The click listener
        // below therefore covers the whole row, including the side panels added later.
        this.view = inflater.inflate(R.layout.fragment_playgif, this.wrapper, true);
        this.view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ReferenceNinaPersona.getReference(DruGifFragment.this.getActivity()).wakeUp();
            }
        });
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        float screenWidth = size.x;
        // No layout pass has run yet: the gif gets the idle animation and is measured (0 is
        // UNSPECIFIED; the gif measures to the movie's size), so the wrapper's height is the gif's.
        ((PlayGifView) this.wrapper.getChildAt(0)).setImageResource(R.drawable.persona_idle_animation);
        this.wrapper.measure(0, 0);
        float gifWidth = this.wrapper.getChildAt(0).getMeasuredWidth();
        // Inflating with a null parent ignores the layout params in the XML, so the explicit
        // params in addView decide the size.
        View view_left = inflater.inflate(R.layout.dru_left, null);
        // Side panels centre the gif view horizontally on screen
        float leftWidth = screenWidth / 2.0f - gifWidth / 2.0f;
        // Inserting at index 0 moves the gif to index 1, which is the child SetAnimation changes.
        this.wrapper.addView(view_left, 0, new LinearLayout.LayoutParams((int) leftWidth, this.wrapper.getMeasuredHeight()));
        View view_right = inflater.inflate(R.layout.dru_right, null);
        this.wrapper.addView(view_right, 2, new LinearLayout.LayoutParams((int) (leftWidth + gifWidth), this.wrapper.getMeasuredHeight()));
        SetAnimation(R.drawable.persona_idle_animation);
        return this.wrapper;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rebuilds the activity's options menu, which this fragment takes part in because of
        // setHasOptionsMenu.
        getActivity().invalidateOptionsMenu();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (druAssistObservable != null) {
            // Stops the observable from holding on to this destroyed fragment.
            druAssistObservable.deleteObserver(this);
        }
    }

    public void SetAnimation(int resourceId) {
        // Calls made before onCreateView, while wrapper is still null, are ignored.
        if (this.wrapper != null) {
            ((PlayGifView) this.wrapper.getChildAt(1)).setImageResource(resourceId);
        }
    }

    /**
     * Registers this fragment so update receives each expression change from the persona icon,
     * until onDestroy.
     */
    public void SetupObservable(ReferenceNinaPersona ninaPersona) {
        // Calling this again with a different persona leaves the first observable subscribed,
        // because onDestroy only removes the observer from the last one.
        druAssistObservable = ninaPersona.ninaBar.ninaAnimatedIcon.GetDruAssistObservable();
        druAssistObservable.addObserver(this);
    }

    @Override
    public void update(Observable observable, Object data) {
        // Expressions without a case leave the current animation unchanged. A null data value
        // throws a NullPointerException in the switch.
        switch ((DruAssistFacialExpressions) data) {
            case Sleeping:
                SetAnimation(R.drawable.sleeping_animation);
                return;
            case Success:
                SetAnimation(R.drawable.success_animation);
                return;
            case PersonaIdle:
                SetAnimation(R.drawable.persona_idle_animation);
                return;
            case Listening2:
                SetAnimation(R.drawable.listening_animation);
                return;
            case Processing:
                SetAnimation(R.drawable.processing_animation);
                return;
            case Energy:
                SetAnimation(R.drawable.energy_animation);
                return;
            case ListeningEnergy:
                SetAnimation(R.drawable.listening_energy_animation);
                return;
            default:
                return;
        }
    }
}
