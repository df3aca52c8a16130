/*
 * Intro screen that binds this layout's views to the fields IntroActivity uses and shows an
 * animated logo. initViews builds the logo animation from a text-defined frame list, turns off
 * swiping, makes the progress bar ignore touches, and hides the download frame and action views.
 * onStart and onStop start and stop the logo animation, so it runs only while the screen is
 * visible. changeLanguage sets the skip label again after the base class switches language.
 */
package com.meldetec.rutando.tierraDinosaurios;

import app.text.TextManager;
import app.text.ViewUtils;

import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import java.util.ArrayList;

import settings.Preferences;

import app.base.IntroActivity;

public class SKIntroActivity extends IntroActivity {
    private ImageView logoView;

    @Override
    protected void initViews() {
        super.initViews();

        // Logo
        logoView = findViewById(R.id.logo);
        // The frame names come from one text entry, separated by "|", which must be escaped
        // because parseStringList splits on a regular expression.
        String frames = TextManager.getInstance().getString("view_01_icons");
        ArrayList<String> framesList =
                TextManager.parseStringList(frames, "\\|");
        Drawable logoAnimation = ViewUtils.createFrameAnimation(getBaseContext(), framesList,
                Preferences.getInstance().getInt("logoDuration", 10000));
        ViewUtils.setImageDrawableSafe(logoView, logoAnimation);

        label = findViewById(R.id.labelEnter);
        titleView = findViewById(R.id.centerBand);
        // Cleared so that no title text view is used on this layout.
        titleText = null;

        iconView = findViewById(R.id.backgroundFootImage);
        bottomView = findViewById(R.id.bottomStripeView);
        footFrame = findViewById(R.id.backgroundFootFrame);
        nameView = findViewById(R.id.backgroundTitle);
        subtitleText = findViewById(R.id.backgroundTransitionTitle);
        nextButton = findViewById(R.id.btnNext);
        previousButton = findViewById(R.id.btnPrevious);
        bottomBar = findViewById(R.id.viewEnter);

        progressText = findViewById(R.id.progressText);
        progressBar = findViewById(R.id.progressBar);
        actionButton = findViewById(R.id.cancelButton);

        // No scroll
        scaleSwipe = false;
        horizontalSwipe = false;

        if (null != footFrame) {
            // Puts the foot frame's pivot at its top-left corner, so scaling or rotating it stays
            // anchored there.
            footFrame.setPivotX(0f);
            footFrame.setPivotY(0f);
        }

        if (null != progressBar) {
            progressBar.setOnTouchListener(new View.OnTouchListener() {
                // Returning true consumes every touch, so the user cannot drag the progress bar.
                @Override public boolean onTouch(View v, MotionEvent event) { return true; }
            });
            progressBar.setFocusable(false);
        }

        // Cancel button
        if (null != actionButton && null != label) {
            // Gives the cancel button the same typeface as the skip label.
            actionButton.setTypeface(label.getTypeface());
        }

        // The intro starts with no download shown, so its frame is hidden.
        showingDownload = false;
        ViewUtils.setVisibilityValue(findViewById(R.id.downloadingFrame), View.GONE);

        setActionsVisible(View.GONE);
    }

    @Override
    protected void changeLanguage(String localeCode) {
        super.changeLanguage(localeCode);
        // Runs after the base class switches language, so the skip text uses the new locale.
        ViewUtils.setTextSafe(label, getResources().getString(R.string.view_01_skip_intro));
    }

    @Override
    public void onStart() {
        // The animation is started before the base onStart and stopped again in onStop.
        ViewUtils.startFrameAnimation(logoView, getBaseContext(),
                android.R.anim.fade_in, 500, 500);
        super.onStart();
    }

    @Override
    public void onStop() {
        ViewUtils.stopFrameAnimation(logoView);
        super.onStop();
    }
}
