package com.meldetec.rutando.jg.JGView_05;

import app.base.AppPreferences;
import app.text.TextManager;
import app.text.ViewUtils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Adapter;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ScrollView;
import android.widget.TextView;

import com.meldetec.library.extensions.gallery.JGGalleryView;
import com.meldetec.rutando.jg.JGView_00.JGAudioPlayer;
import com.meldetec.rutando.tierraDinosaurios.R;
import com.meldetec.rutando.tierraDinosaurios.SKView_05.CardImageInfo;

import app.gallery.GalleryListener;

import app.ui.Playable;
import listener.AudioPlayerListener;

import adapters.CardAdapter;

import content.ContentDescriptor;

import app.deeplink.DeepLink;

import settings.Preferences;

import cards.CardInfo;
import cards.CardItem;
import cards.CardSettings;

import java.io.File;
import java.util.ArrayList;

public class ContentView extends FrameLayout {
	private static final int SHOW_IMAGE_PREFIX_LENGTH = "showImage://".length();

	/**
	 * View to show a gallery and metadata
	 * @param context Android context
	 * @param attrs Android attributes
	 */
	public ContentView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initViews();
	}

	// Info panels
	private WebView headerWebView;
	private WebView infoWebView;
	protected JGGalleryView gallery;
	private ImageButton playPauseButton;
	private TextView progressText;
	private String progressFormat;
	private ScrollView scrollView;
	private CardImageInfo cardImageInfo;
	protected JGAudioPlayer audioPlayer;
	private View audioFrame;

	protected boolean syncGalleryCard;

	/** Number of slides */
	private int slideCount;
	/** Runtime data for the slide show */
	private CardInfo slideshowData;

	/** Number of pending web page loads */
	private int pendingPageLoads = 0;

	/** Font size for full-text display */
	private int fontSizePercentage;

	/** Keeps a reference to the parent fragment */
	private CardFragment parentFragment;

	/** Whether the gallery should resume when the audio playback completes */
	private boolean pendingPlay;

	private String queryString;

	/**
	 * Restarting rewinds the gallery, the audio and the scroll position together.
	 */
	private final View.OnClickListener restartClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (gallery != null) {
				gallery.setCurrentItem(0, true);
				gallery.startSlideShow();
			}
			if (audioPlayer != null) {
				audioPlayer.stop();
				audioPlayer.play();
			}
			if (scrollView != null)
				scrollView.smoothScrollTo(0, 0);
		}
	};

	/** Escapes a value to be embedded in a single-quoted JavaScript string */
	private static String escapeJs(String value) {
		if (value == null)
			return null;
		// Backslashes are escaped first so that backslashes added by the later replacements are
		// not escaped twice.
		return value.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r");
	}

	/** Callback for the web view body display */
	private WebViewClient webViewClient = new WebViewClient() {

		// Each finished load lowers the pending counter. Font size changes are only pushed through
		// JavaScript once this counter reaches zero.
		public void onPageFinished(WebView view, String url) {

			if (pendingPageLoads > 0)
				pendingPageLoads--;
			// The page script receives the font size and the escaped query string.
			view.loadUrl("javascript:calculateMenu(" + fontSizePercentage + ",'" + escapeJs(queryString) + "'" + " )");
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			String lowerUrl = url.toLowerCase();

			/* Intercept images */
			if (lowerUrl.startsWith("showimage://")) {
				// Matching ignores case, so the list is lowercased after the prefix is removed
				// from the original URL.
				selectCards(TextManager.parseStringList(url.substring(SHOW_IMAGE_PREFIX_LENGTH).toLowerCase(), ","));

				return true;
			}

			/* Intercept external applications */
			if (lowerUrl.startsWith("routeto://"))
				url = "https://www.google.com/maps" + url.substring("routeto://".length());

			/* Notify the parent fragment when web audio is disabled */
			else if (Preferences.getInstance().getBoolean("audio_web_disable", false) && parentFragment != null)
				parentFragment.markStopped();

			/* Native links */
			if ((parentFragment != null) && parentFragment.handleAction(new DeepLink(url), false))
				return true;

			/* External links */
			return super.shouldOverrideUrlLoading(view, url);
		}
	};

	/** Callback for the gallery */
	GalleryListener galleryListener = new GalleryListener() {

		@Override
		public void onItemSelected(int selectedItem, Object item) {
			if (progressText != null) {
				// The displayed index is one-based.
				progressText.setText(String.format(progressFormat, Integer.valueOf(selectedItem + 1), //
						Integer.valueOf(slideCount)));
			}
			if (cardImageInfo != null)
				cardImageInfo.setImageInfo((CardItem) item);
		}

		@Override
		public void onStatusChanged(int newStatus) {
			// Status 2 is treated as the playing state for the button's selected look.
			ViewUtils.setSelectedState(playPauseButton, newStatus == 2);
			super.onStatusChanged(newStatus);
		}

	};

	/**
	 * Binds card data to the view
	 * @param info Data source
	 * @param autoStart Should the sound start now?
	 * @param descriptor Content descriptor
	 */
	public void bindData(CardInfo info, boolean autoStart, ContentDescriptor descriptor) {
		// The query string is stored before any page loads, because onPageFinished sends it to the
		// page script.
		queryString = descriptor.getString("queryString", "");

		slideshowData = info;

		slideCount = info.getImageCount();
		// With one image or fewer, the navigation buttons stay disabled and get no listeners.
		boolean canScroll = slideCount > 1;

		// Update button panel
		// ----------------------------
		ImageButton button = findViewById(R.id.btnSlideshowPrevious);
		if (button != null)
		{
			button.setEnabled(canScroll);
			if (canScroll)
				button.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						previousSlide();
					}
				});
		}
		button = findViewById(R.id.btnSlideshowNext);
		if (button != null)
		{
			button.setEnabled(canScroll);
			if (canScroll)
				button.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						scrollGalleryNext();
					}
				});
		}

		playPauseButton = findViewById(R.id.btnSlideshowPlayPause);
		if (playPauseButton != null)
		{
			playPauseButton.setEnabled(canScroll);
			if (canScroll)
				playPauseButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						togglePlayPause();
					}
				});
		}

		if ((gallery != null) && canScroll)
			gallery.setParentScroll(scrollView);

		CardSettings settings = info.getSettings();

		if (settings != null) {
			settings.setValues(descriptor.getValues(getContext()));

			// Counts how many pages actually started loading, at most two. Each one is decremented
			// in onPageFinished.
			pendingPageLoads = (ViewUtils.loadHtml(headerWebView, settings.getHeaderHtml()) ? 1 : 0)
					+ (ViewUtils.loadHtml(infoWebView, settings.getInfoHtml()) ? 1 : 0);

			// Settings are released only after both pages have taken their HTML.
			settings.release();
		}

		if (audioPlayer != null)
		{
			File audioPath = info.getAudioFile();
			if (audioPath != null) {

				audioPlayer.setVisibility(View.VISIBLE);

				audioPlayer.load(audioPath, autoStart);
			} else {
				ViewUtils.setVisibilityValue(audioFrame, View.GONE);
				audioPlayer.setVisibility(View.GONE);
			}
		}
	}

	/** Create the gallery adapter. */
	protected void setupAdapter(int adapterWidth, int adapterHeight) {

		// The adapter is created only once, and only after both the data and the gallery exist.
		if (slideshowData == null || gallery == null || gallery.getAdapter() != null)
			return;

		CardAdapter adapter = createAdapter(slideshowData.getImages());

		/* Listen when a user click an item */
		adapter.setOnItemClickListener((parent, view, position) -> onItemClicked(parent, view, position));

		adapter.setItemSize(adapterWidth, adapterHeight);

		gallery.setAdapter(adapter);
		// An empty adapter hides the gallery.
		gallery.setVisibility(adapter.getCount() > 0 ? VISIBLE : GONE);
	}

	/** Stop playing sound */
	protected void stopAudio() {
		if (audioPlayer != null)
			audioPlayer.stop();
	}

	/** Scroll to the next slide. */
	private void scrollGalleryNext() {
		if (gallery == null)
			return;
		stopGallery();

		gallery.slideNext();
	}

	/** Scroll to the previous slide. */
	private void previousSlide() {
		if (gallery == null)
			return;
		stopGallery();

		gallery.slidePrevious();
	}

	/** Pause playing the slide show */
	private void pauseGallery() {
		// This does not check gallery for null. Callers rely on it existing; the audio listener is
		// only installed when it does.
		gallery.pauseSlideShow();
	}

	/** Resume playing the slide show */
	private void resumeGallery() {
		gallery.startSlideShow();
	}

	/** Toggle the slide show playing status */
	private void togglePlayPause() {
		if (gallery == null)
			return;
		if (gallery.isSlideShowOn())
			stopGallery();
		else
			resumeGallery();
	}

	/**
	 * Receive an array of objects from an Uri, and show the best candidate
	 * @param fileNames List of image names
	 */
	private void selectCards(ArrayList<String> fileNames) {
		if (fileNames == null)
			return;

		if (this.parentFragment != null) {
			// This branch assumes gallery and its adapter exist whenever a parent fragment is set.
			CardAdapter adapter = (CardAdapter) gallery.getAdapter();
			ArrayList<CardItem> candidates = new ArrayList<CardItem>(fileNames.size());
			for (String name : fileNames) {
				// A name that is not found still goes to getItem. Only non-null results are kept.
				CardItem card = (CardItem) adapter.getItem(adapter.findPosition(name));
				if (card != null)
					candidates.add(card);
			}
			parentFragment.openImages(candidates);
		} else if ((this.gallery != null) && (this.scrollView != null) && (fileNames.size() > 0)) {
			scrollView.smoothScrollTo(0, 0);
			// Only the first name is used when there is no parent fragment.
			gallery.setCurrentItem(((CardAdapter) (gallery.getAdapter())).findPosition(fileNames.get(0)), true);
		}
	}

	/**
	 * Stops any slide show animation going on in the gallery.
	 */
	private void stopGallery() {
		gallery.stopSlideShow();
	}

	/**
	 * Take action when an element on the content has been clicked
	 * @param parent Adapter of the clicked element
	 * @param view Clicked item
	 * @param position View index in the adapter
	 */
	private void onItemClicked(Adapter parent, Object view, int position) {
		// Let the parent fragment select the clicked image
		if (parentFragment != null) {
			if (view != null)
				parentFragment.selectImage(position);
		}
	}

	/**
	 * Update the gallery size
	 */
	protected void updateGallerySize() {
		// Before layout has measured the gallery, its width is 0, so nothing is set up.
		if ((gallery == null) || (gallery.getMeasuredWidth() <= 0))
			return;

		setupAdapter(gallery.getMeasuredWidth(), gallery.getMeasuredHeight());
	}

	public void clearGallery() {
		if (gallery != null)
			gallery.setAdapter(null);
	}

	public void refreshGallery() {
		if (gallery != null) {
			gallery.reattachAdapter();
		}
	}

	public void detachGallery() {
		if (gallery != null)
			gallery.detachAdapter();
	}

	protected void releaseAndSaveAudio(boolean reset) {
		if (audioPlayer != null)
			audioPlayer.releaseAndSave(reset);
	}

	protected void resumeAudio() {
		if (audioPlayer != null) {
			audioPlayer.resume();
		}
	}

	public int getFontSizePercentage() {
		return fontSizePercentage;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		if (isInEditMode())
			return;
		updateGallerySize();
	}

	/**
	 * Update the font size and save it as preference.
	 * 
	 * @param fontSize
	 *            font size, in percent related to the default font size
	 */
	public void setFontSizePercentage(int fontSize) {
		if (fontSizePercentage != fontSize) {
			fontSizePercentage = fontSize;

			AppPreferences.getPreferences().edit().putInt("htmlFontSizePercentage", fontSizePercentage).apply();

			// While pages are still loading, only the preference is saved. The new size reaches
			// the page through calculateMenu in onPageFinished.
			if (pendingPageLoads == 0) {

				if (infoWebView != null)
					infoWebView.loadUrl("javascript:changeFontSize(" + fontSize + ")");

				if (headerWebView != null)
					headerWebView.loadUrl("javascript:changeFontSize(" + fontSize + ")");
			}
		}
	}

	public void setParentFragment(CardFragment parentFragment) {
		this.parentFragment = parentFragment;
	}

	/**
	 * Creates an adapter with a card list
	 * 
	 * @param cards cards to show
	 * @return new adapter
	 */
	protected CardAdapter createAdapter(ArrayList<CardItem> cards)
	{
		return new CardAdapter(getContext(), cards, true);
	}

	/**
	 * Inflates the layout into this view and reads the gallery sync preference.
	 */
	protected void inflateLayout() {
		inflate(getContext(), R.layout.jgview_05_contentview, this);

		syncGalleryCard = Preferences.getInstance().getBoolean("syncGalleryCard", false);
	}

	/**
	 * Initializes the view and its components.
	 */
	@SuppressLint("SetJavaScriptEnabled")
	protected void initViews() {

		// In the layout editor nothing is inflated, so every view field stays null.
		if (isInEditMode())
			return;

		inflateLayout();

		queryString = "";

		// Retrieve the text size percentage from application preferences
		fontSizePercentage = AppPreferences.getPreferences().getInt("htmlFontSizePercentage", 100);

		audioPlayer = findViewById(R.id.audioPlayer);

		gallery = findViewById(R.id.cardImageGallery);

		headerWebView = findViewById(R.id.headerContent);
		infoWebView = findViewById(R.id.infoContent);

		scrollView = findViewById(R.id.scrollView);
		cardImageInfo = findViewById(R.id.cardImageInfo);

		progressText = findViewById(R.id.slideshowProgress);
		audioFrame = findViewById(R.id.frameAudioPlayer);
		View btnRestart = findViewById(R.id.btnRestart);

		ViewUtils.setClickListener(btnRestart,restartClickListener);

		// The progress text defined in the layout is reused as a format string with two integers.
		progressFormat = progressText != null ? (String) progressText.getText() : "";

		if ((audioPlayer != null) && (gallery != null)) {
			pendingPlay = false;
			audioPlayer.setListener(new AudioPlayerListener() {
				@Override
				public void onPlay(Playable playable) {
					pauseGallery();
					// The gallery resumes after audio completes only when gallery sync is enabled.
					pendingPlay = syncGalleryCard;
				}

				@Override
				public void onProgress(Playable playable, int currentMillis, int durationMillis) {
					// While playback runs, the audio position drives the current gallery card.
					if (syncGalleryCard && gallery.isSlideShowOn()) {
						gallery.setCurrentDuration(currentMillis);
					}
				}

				@Override
				public void onPause(Playable playable) {
					stopGallery();
					pendingPlay = syncGalleryCard;
				}

				@Override
				public void onStop(Playable playable) {
					if (pendingPlay) {
						resumeGallery();
						gallery.setCurrentDuration(playable.getPosition());
					}
					// Cleared whatever happened, so a later completion will not resume the gallery
					// without a new start or pause.
					pendingPlay = false;
				}
			});
		}

		if (gallery != null)
			gallery.setGalleryListener(galleryListener);

		if (headerWebView != null) {
			ViewUtils.setBackgroundColorCompat(headerWebView, getContext(), R.color.background_view_05);
			// Enable javascript
			if (!isInEditMode())
				headerWebView.getSettings().setJavaScriptEnabled(true);
			// To avoid scrolling inside the web view
			headerWebView.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					// All touches are swallowed, so the header can neither scroll nor follow links
					// by tap.
					return true;
				}
			});

			headerWebView.setVerticalScrollBarEnabled(false);
			headerWebView.setHorizontalScrollBarEnabled(false);

			// Force links to be opened inside WebView and not in a browser
			headerWebView.setWebViewClient(webViewClient);
		}

		if (infoWebView != null) {
			// To avoid scrolling inside the web view
			infoWebView.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					// Only move events are consumed. Taps still reach links while the outer
					// ScrollView handles scrolling.
					return event.getAction() == MotionEvent.ACTION_MOVE;
				}
			});

			infoWebView.setVerticalScrollBarEnabled(false);
			infoWebView.setHorizontalScrollBarEnabled(false);

			ViewUtils.setBackgroundColorCompat(infoWebView, getContext(), R.color.background_view_05);

			// Enable javascript
			if (!isInEditMode())
				infoWebView.getSettings().setJavaScriptEnabled(true);

			// Force links to be opened inside WebView and not in a browser
			infoWebView.setWebViewClient(webViewClient);
		}
	}
}
