/*
 * Plays an animated image from a raw resource as a looping animation. setImageResource decodes the
 * resource into a Movie and allocates an offscreen bitmap of the same size. onMeasure sizes the
 * view from that movie. onDraw renders the current frame into the bitmap, scales it onto the view
 * and posts another redraw 30 ms later. setImageResource has to run before the first draw, because
 * onDraw reads the movie and the bitmap directly. The first draw also resizes a sibling spacer in
 * the parent layout to center the view.
 */
package com.privira.wrapper.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Movie;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.os.Handler;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.Display;
import android.view.View;
import android.widget.LinearLayout;

import java.io.IOException;
import java.io.InputStream;

public class PlayGifView  extends View{
    private static final String TAG="PlayGifView";
    private int movieResourceId;
    private Movie movie;
    private long mMovieStart;
     Bitmap movieBitmap = null;
    private final float scale=1f;
    public void setImageResource(int resId){
        this.movieResourceId=resId;
        try (InputStream stream = getResources().openRawResource(movieResourceId)) {
            movie= Movie.decodeStream(stream);
        } catch (IOException e) {
            // only closing the resource stream throws this
        }

        // The bitmap matches the movie's own pixel size; onDraw scales it to the view bounds when
        // it copies the bitmap out.
        movieBitmap = Bitmap.createBitmap(movie.width(), movie.height(), Bitmap.Config.ARGB_8888);
    }

    @SuppressLint("NewApi")
    public PlayGifView(Context context, AttributeSet attrs) {
        super(context, attrs);


        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        if (movie != null)
        {
            // Size is movie pixels times screen density, e.g. a 100x50 movie at density 2.0
            // measures 200x100; the parent's measure specs are not consulted.
            float density = this.getContext().getResources().getDisplayMetrics().density;
            int movieWidth = movie.width();
            int movieHeight = movie.height();
            int width = (int) ((movieWidth * density) * scale);
            int height = (int) ((movieHeight * density) * scale);
            this.setMeasuredDimension(width, height);
        }
        else
        {
            this.setMeasuredDimension(this.getSuggestedMinimumWidth(), this.getSuggestedMinimumHeight());
        }
    }
    boolean layoutParamsSet=false;
    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(Color.TRANSPARENT);
        super.onDraw(canvas);
        long now = SystemClock.uptimeMillis();


        // Zero marks that no frame has been drawn yet, so the first draw starts the clock.
        if (mMovieStart == 0) {
            mMovieStart = now;
        }

        int relTime = 0;
        int dur = movie.duration();
        // The frame time wraps around the duration, e.g. 2350 ms elapsed on a 1000 ms movie shows
        // the frame at 350 ms; a zero duration keeps frame 0.
        if (dur != 0) {
            relTime = (int) ((now - mMovieStart) % dur);
        }


        movie.setTime(relTime);


        Canvas movieCanvas = new Canvas(movieBitmap);
        movie.draw(movieCanvas, 0, 0);
        Rect src = new Rect(0, 0, movie.width(), movie.height());
        Rect dst = new Rect(0, 0, getWidth(), getHeight());



        LinearLayout parent=(LinearLayout)getParent();


        // Runs once per view. The parent must be a LinearLayout whose first child is the spacer,
        // and the context must be an Activity, or the casts throw.
        if(!layoutParamsSet){
            layoutParamsSet=true;
            Display defaultDisplay = ((Activity) getContext()).getWindowManager().getDefaultDisplay();
            Point point = new Point();
            defaultDisplay.getSize(point);
            float width = point.x;


            View spacer=((LinearLayout)getParent()).getChildAt(0);
            spacer.setLeft(0);
            spacer.setTop(0);
            // Spacer width is half the screen width minus half this view's width, e.g. a 1080 px
            // screen and a 300 px view give 390, which centers the view when it follows the
            // spacer.
            float spacerWidth= (width/2.0f);
            spacerWidth=spacerWidth-(getWidth()/2);
            spacer.setLayoutParams(new LinearLayout.LayoutParams((int)(spacerWidth),getHeight()));


            parent.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT));





        }


        canvas.drawBitmap(movieBitmap, src, dst,null);

        // Requests the next frame about 30 ms after each draw, which keeps the redraws looping on
        // the handler's thread.
        animationHandler.postDelayed(animationRunnable,30);

    }

    /**
     * Bound to the looper of the thread that constructs the view.
     */
    Handler animationHandler=new Handler();
    Runnable animationRunnable=new Runnable() {
        @Override
        public void run() {
            invalidate();
        }
    };




}
