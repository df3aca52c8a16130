package app.ui;

import app.base.CardListener;
import app.base.MainActivity;
import app.base.MainActivity.NavigationEntry;
import app.deeplink.DeepLink;
import app.deeplink.DeepLinkTarget;
import app.network.ConnectionManager;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import java.lang.reflect.Field;

import settings.Preferences;

/**
 * Base for card fragments whose host Activity implements CardListener. Playback is paused and
 * resumed on stop/start and on hide/show, and the hidden state survives recreation.
 */
public abstract class BaseCardFragment extends Fragment {
    private static final Field childFragmentManagerField;

    // ------------------------------------------------------------------------------------------ //
    //                   M E M B E R   V A R I A B L E S                                          //
    // ------------------------------------------------------------------------------------------ //

    /** Provides support for {@link #hide()} and {@link #show()} methods of the
     * {@link android.app.FragmentManager} system. */
    protected boolean hidden;

    /** Whether the media may keep running in background, read from the "audioBackground"
     * preference. By default, it should not be kept alive. */
    protected boolean audioBackground;

    /** Forces {@link #pauseIfNeeded()} and {@link #resumeIfNeeded()} to run even when
     * {@link #audioBackground} is set. It is cleared on resume. */
    protected boolean stopped;

    private DeepLinkTarget playbackInfo;
    protected CardListener listener;

    /** Set by subclasses to whether the last card they opened was shown. */
    protected boolean activeFragment;

    // ------------------------------------------------------------------------------------------ //
    //                   I N I T I A L I Z A T I O N                                              //
    // ------------------------------------------------------------------------------------------ //

    static {
        // Looked up once per process. It stays null if the platform Fragment has no such field,
        // and onDetach then skips the reset.
        Field mChildFragmentManager = null;

        try {
            mChildFragmentManager = Fragment.class.getDeclaredField("mChildFragmentManager");
            mChildFragmentManager.setAccessible(true);
        } catch (NoSuchFieldException e) {
            Log.e("BurgosAccesible", "Error getting mChildFragmentManager field", e);
        }

        childFragmentManagerField = mChildFragmentManager;
    }

    // ------------------------------------------------------------------------------------------ //
    //     A C H I E V E   L I F E   C Y C L E   M E T H O D S   A N D   S T A T E                //
    // ------------------------------------------------------------------------------------------ //

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        attachListener(activity);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        attachListener(context);
    }

    /** Gets the {@link CardListener} reference from the host Activity. */
    @SuppressWarnings("WeakerAccess")
    public void attachListener(Context context) {
        // A host that is not a CardListener makes the attach fail with ClassCastException.
        listener = (context instanceof CardListener ? (CardListener) context : null);

        if (listener == null) {
            String exceptionMsg = context.toString() + " must implement " + getClass().getName();
            throw new ClassCastException(exceptionMsg);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // All state is reset per instance. audioBackground is read only here, so a later
        // preference change affects only newly created fragments.
        hidden = false;
        playbackInfo = null;

        // Check for streaming on background
        audioBackground = Preferences.getInstance().getBoolean("audioBackground", false);
        stopped = false;

        // A fragment saved while hidden is hidden again. The flag is set before onStart, so
        // onStart does not resume playback for it.
        if (savedInstanceState != null && savedInstanceState.getBoolean("hiddenFragment", false)) {
            hidden = true;
            getFragmentManager().beginTransaction().hide(this).commit();
        }
    }

    @Override
    public Animator onCreateAnimator(int transit, final boolean enter, int nextAnim) {

        // A zero resource means no animation, so the end is reported at once.
        if (nextAnim != 0) {
            Animator animator = AnimatorInflater.loadAnimator(getActivity(), nextAnim);
            if (animator != null) {
                animator.addListener(new Animator.AnimatorListener() {

                    @Override
                    public void onAnimationCancel(Animator animation) {
                        // A cancel only reaches onAnimationCanceled from this callback;
                        // releasePlayback is sent only from onAnimationEnd.
                        onAnimationCanceled();
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        notifyAnimationEnd(enter);
                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) { }

                    @Override
                    public void onAnimationStart(Animator animation) { }
                });

                return animator;
            }
        } else {
            notifyAnimationEnd(enter);
        }

        return super.onCreateAnimator(transit, enter, nextAnim);
    }

    /** Method called when the animation that runs this Fragment has been canceled. */
    protected void onAnimationCanceled() {
        Log.e("BurgosAccesible", "animation Canceled" + getClass().getSimpleName());
    }

    /** Notifies the host activity the end of the animation that has been used to introduce/remove
     * this Fragment in the Activity layout. This method is intended to be overridden in case of need
     * more than notify this end event.
     *
     * @param enter {@code true} if the animation is used to enter the fragment or {@code false} if
     *                          used to remove it. */
    protected void notifyAnimationEnd(boolean enter) {
        // The listener is null after onDetach, so late animation ends are dropped.
        if (listener != null) {
            listener.releasePlayback(enter);
        }
    }

    public void onRestoreState(Bundle map, String prefix) {
        // No use yet
    }

    /** Hands the state of the screen popped above this one back to it. */
    public void restoreCardState(Bundle map, String prefix) {
        onRestoreState(map, prefix);
        onFragmentResult(map, prefix);
    }

    /** Receives the state a screen pushed from this one returned when it was closed. */
    public void onFragmentResult(Bundle args, String tag) {
        // Nothing by default
    }

    /** Whether the host keeps this fragment's saved state in its navigation entry. */
    public boolean isStateSavable() {
        return true;
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // The key must match the one read in onCreate.
        savedInstanceState.putBoolean("hiddenFragment", hidden);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Clearing the listener turns later notifications into no-ops, and playMedia then returns
        // false.
        listener = null;

        // Clear the child fragment manager through reflection
        if (childFragmentManagerField != null) {
            try {
                // Resets the platform's child manager on the detached instance. Failures are only
                // logged.
                childFragmentManagerField.set(this, null);
            } catch (Exception e) {
                Log.e("BurgosAccesible", "Error setting mChildFragmentManager field", e);
            }
        }
    }

    /** All the views can be managed from this method without side effects when using
     * {@link FragmentTransaction} and op-codes like {@code FragmentTransaction.hide()} or
     * {@code FragmentTransaction.show()}. The methods {@link #onStart()} or {@link #onStop()} are
     * not invoked when this is happening.
     *
     * @param hidden {@code true} if the fragment is being hidden and {@code false} if this is shown.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Stored before pausing or resuming, so onStart/onStop skip hidden fragments and playback
        // is not paused or resumed twice.
        this.hidden = hidden;
        onVisibilityChanged(!hidden);

        if (hidden) {
            pauseIfNeeded();
        } else {
            resumeIfNeeded();
        }
    }

    @Override
    public void onStart() {

        // The activity is on Background->Foreground transition
        if (!hidden) {
            // Runs before super.onStart. A hidden fragment stays paused until onHiddenChanged
            // shows it.
            resumeIfNeeded();
        }

        super.onStart();
    }

    @Override
    public void onStop() {

        // The activity is on Foreground->Background transition
        if (!hidden) {
            // A hidden fragment was already paused when it was hidden.
            pauseIfNeeded();
        }

        super.onStop();
    }

    //-------------------------------------------------------------------------------------------  //
    //         N O T I F Y   P L A Y B A C K   E V E N T   T O   H O S T   A C T I V I T Y          //
    //--------------------------------------------------------------------------------------------- //

    /**
     * Tells the host activity which help page fits this screen.
     * @param helpIndex The help index.
     */
    protected void setHelpIndex(int helpIndex) {
        if (listener != null) {
            listener.setHelpIndex(helpIndex);
        }
    }

    /** Pauses the playback when it is not allowed to keep running in background. */
    protected void pauseIfNeeded() {
        // The activity needs to be paused only when audio playback should be dismissed
        if (stopped || !audioBackground) {
            // With audioBackground true, this only runs when a subclass has set stopped.
            onPlaybackPaused();
        }
    }

    /** Resumes the playback when it was paused by {@link #pauseIfNeeded()}. */
    protected void resumeIfNeeded() {
        // The activity needs to be resumed if audio playback was dismissed
        if (stopped || !audioBackground) {
            onPlaybackResumed();
            // Cleared only after a resume, so a forced pause/resume pair happens once.
            stopped = false;
        }
    }

    // ------------------------------------------------------------------------------------------ //
    //         M E D I A   P L A Y B A C K   S E S S I O N                                        //
    // ------------------------------------------------------------------------------------------ //

    /**
     * Arguments to keep for a saved instance; none by default.
     */
    public Bundle getSavedArgs() {
        // Null means there is nothing extra to keep.
        return null;
    }

    /** The state handed back to the screen underneath when this one is closed. */
    public Bundle getResultExtras() {
        return getSavedArgs();
    }

    /**
     * Gets the last active {@link app.base.MainActivity.NavigationEntry} for this fragment.
     * @return The last active {@link app.base.MainActivity.NavigationEntry} for this fragment.
     */
    protected MainActivity.NavigationEntry getPlaybackSession() {
        // Null when detached or when no entry matches the channel name.
        return (listener != null ? listener.findEntryByTag(getChannelName()) : null);
    }

    /** Gets the tag used to look up the navigation entry of this fragment. */
    protected String getChannelName() {
        String name = getScreenName();
        if (name == null) {
            name = getTrackingName();
        }
        return (name != null ? name : getFragmentName());
    }

    /** The tag under the names the subclasses give it; one of them is overridden. */
    protected String getScreenName() {
        return null;
    }

    protected String getTrackingName() {
        return null;
    }

    protected String getFragmentName() {
        return null;
    }

    /**
     * This channel can't run on background (audio playback, video playback...)
     */
    @SuppressWarnings("BooleanMethodIsAlwaysInverted")
    public boolean isBackgroundAllowed() {
        return false;
    }

    /**
     * Opens the media through the host activity; type 255 is handled as a {@link DeepLink} action.
     *
     * @param mediaPath The path for the media to be played.
     * @param mediaType Type of media to be played.
     * @param current Current {@link app.base.MainActivity.NavigationEntry} that contains the session for this playback.
     */
    protected boolean playMedia(String mediaPath, int mediaType, NavigationEntry current, String logoPath,
                             String title, boolean finishActivity) {

        boolean playSuccess = false;

        if (listener != null) {
            // Type 255 treats mediaPath as a deep link and ignores current. Any other type
            // dereferences current, so it must be non-null then.
            boolean isAction = mediaType == 255;

            if (isAction) {
                DeepLink action = new DeepLink(mediaPath);
                playSuccess = handleAction(action, finishActivity);
            } else {
                playSuccess = listener.openCard(mediaPath, mediaType, current.getGuideId(), current.getPackageId(),
                    current.getProgramId(), current.getServer(), current.getLabel(), logoPath, title);
            }
        }

        return playSuccess;
    }

    /**
     * Performs an action with the specified {@link DeepLink}.
     * @param action The {@link DeepLink} containing the action to perform.
     * @param finishActivity {@code true} if the activity should be finished after the action has been
     *                                   performed, {@code false} otherwise.
     * @return {@code true} if the action was handled and {@code false} otherwise.
     */
    public boolean handleAction(DeepLink action, boolean finishActivity) {
        if (action != null) {

            // Sent before the listener check, so it happens even when detached.
            ConnectionManager.getInstance().logEvent(79, action.getUrl());

            if (listener != null && listener.openAction(action, getPlaybackInfo(), finishActivity)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Gets the information required to open a playback media session.
     * @return The information required to open a playback media session.
     */
    DeepLinkTarget getPlaybackInfo() {
        // Built again on each call for the fragment's entry as it is now, since the active entry
        // can change; null while the fragment has no entry yet.
        final NavigationEntry session = getPlaybackSession();
        playbackInfo = null;
        if (session != null) {
            playbackInfo = new DeepLinkTarget() {
                @Override
                public int getProgramId() {
                    return session.getProgramId();
                }

                @Override
                public String getServer() {
                    return session.getServer();
                }

                @Override
                public int getPackageId() {
                    return session.getPackageId();
                }

                @Override
                public int getGuideId() {
                    return session.getGuideId();
                }
            };
        }

        return playbackInfo;
    }

    /**
     * Used in order to dismiss or destroy the Media services. Called from {@link #pauseIfNeeded()}
     * when {@link #stopped} is set or {@link #audioBackground} is {@code false}.
     */
    protected void onPlaybackPaused() {
        onPauseMap();
        onStopAudio();
        onHidden();
    }

    /**
     * Used in order to restore the Media services. Called from {@link #resumeIfNeeded()}
     * when {@link #stopped} is set or {@link #audioBackground} is {@code false}.
     */
    protected void onPlaybackResumed() {
        onResumeMap();
        onReleaseAudio();
        onShown();
    }

    /**
     * Method called when this fragment is being destroyed.
     */
    protected void onPlaybackDestroyed() {
        onDetached();
    }

    // Hooks the subclasses override; the pause, resume and destroy ones above call them in turn.

    protected void onPauseMap() { }

    protected void onResumeMap() { }

    protected void onStopAudio() { }

    protected void onReleaseAudio() { }

    protected void onHidden() { }

    protected void onShown() { }

    protected void onDetached() { }

    /** Called with the new state whenever the fragment is hidden or shown. */
    protected void onVisibilityChanged(boolean visible) { }

    /** Audio hooks that the subclasses call themselves. */
    protected void stopAudio() { }

    protected void releaseAudio() { }

    protected void pauseAudio() { }

    protected void resumeAudio() { }

    /** Whether the screen handles Back itself. */
    public boolean allowsBack() {
        return false;
    }

    /** Whether the screen runs full screen. */
    public boolean isImmersive() {
        return false;
    }

    /**
     * {@link Fragment#getContext()} is only available from API 23; older versions use the host
     * activity.
     */
    @Override
    public Context getContext() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return super.getContext();
        } else {
            return getActivity();
        }
    }

    @Override
    public void onDestroy() {
        // Subclass teardown runs before the platform's onDestroy.
        onPlaybackDestroyed();
        super.onDestroy();
    }
}
