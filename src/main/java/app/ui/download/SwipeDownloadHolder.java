/*
 * Drives a download list row that can be dragged left to reveal a delete button behind it. setItem
 * binds a Download by registering downloadCallback and a thumbnail data listener, then replaying
 * the download's current state. The callback's methods then set the status icon, progress bar,
 * status text, click targets and whether swiping is allowed. The touch listener is attached only
 * while swiping is enabled. It classifies a drag, moves frontView and the delete button together,
 * and on release animates the row open or closed from distance plus fling velocity. unbind runs
 * before each new binding so the old download stops reaching this row.
 */
package app.ui.download;

import app.text.TextManager;
import app.text.ViewUtils;

import app.network.ServerManager;
import app.network.ConnectionManager;
import app.network.ConnectionListener;
import app.network.ConnectionListenerAdapter;

import android.animation.ValueAnimator;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import app.download.DownloadItem;
import app.download.Download;
import app.download.DownloadCallback;

import com.meldetec.rutando.tierraDinosaurios.R;

import java.util.ArrayList;
import java.util.Locale;

import app.data.DataChangeListener;

public class SwipeDownloadHolder extends app.ui.BaseHolder {
    /**
     * Distance in pixels a finger must travel before a move is classified, either as a horizontal
     * swipe or as vertical scrolling; it is read from a dimension resource.
     */
    private final float swipeThreshold;
    /**
     * Gap between the front view's right edge and the delete button, added to every button
     * position; the constructor sets it to 0.
     */
    private final float swipeOffset;
    /**
     * Server online state captured when downloading starts; while downloading and false,
     * bindOfflineState replaces the status with the offline message.
     */
    private boolean offlineReady;
    private ArrayList<TextView> titleLines;
    private TextView titleLabel;
    private ImageView thumbImage;
    private View frontView;
    private View backView;
    private View disabledView;
    private View selectedView;
    private ImageButton deleteButton;
    private boolean swipeEnabled;
    private boolean opened;
    private boolean showDelete;
    private boolean clickable;

    /**
     * True once the progress bar's max has been set for the current phase; it is reset on bind and
     * on terminal statuses so that the next phase sets its own max.
     */
    private boolean maxSet;

    private ImageView statusImage;
    private View progressView;
    private SeekBar progressBar;
    private ProgressBar loadingView;
    private TextView statusLabel;

    private ImageView badgeIcon1;
    private ImageView badgeIcon2;
    private ImageView badgeIcon3;
    private TextView badgeCount1;
    private TextView badgeCount2;
    private TextView badgeCount3;

    private ImageView swipeHint;

    private VelocityTracker velocityTracker;
    /**
     * Pointer id recorded on ACTION_DOWN and used to read that finger's velocity on ACTION_UP.
     */
    private int activePointerId;
    private float touchStartX;
    private float touchStartY;
    /**
     * True from ACTION_DOWN until the drag passes the threshold either horizontally or vertically;
     * only while it is true can the gesture still become a swipe.
     */
    private boolean touchPending;
    private boolean horizontalSwipe;
    private boolean swiping;
    private app.guide3.SwipeListener swipeListener; // Listener para eventos de los botones
    /**
     * How far the front view slides when fully open; the open position is x = -backViewWidth and
     * the closed one is 0.
     */
    private final float backViewWidth;
    private boolean isUpdating;
    private boolean hidden;
    private boolean downloading;
    private ValueAnimator swipeAnimator;
    private int buttonState; // Estado que se envía al pulsar la celda ([0, 3], -1)
    private int buttonSubState; // Estado que se envía al pulsar el botón de borrar ([10, 11], -1)

    private String progressFormat;

    /**
     * Registered with ConnectionManager only while the downloading flag is true; setDownloading
     * adds and removes it.
     */
    private final ConnectionListener downloadListener = new ConnectionListenerAdapter() {
    };

    /**
     * Exists only when the layout has a thumbnail view, and redraws it from whichever download is
     * bound when the data changes.
     */
    private DataChangeListener dataListener;

    /**
     * setSwipeEnabled ANDs this with the requested value, so swiping turns on only when this is
     * true; the constructor sets it to false.
     */
    private boolean swipeable;
    /**
     * Limits showDelete in several statuses, and in status 3 to 5 it decides whether the delete
     * button appears next to the progress bar.
     */
    private boolean showProgressByDefault;

    private ServerManager server;

    private Download download;

    /**
     * Muestra el aviso de descarga sin conexión si se está descargando sin red.
     * Devuelve true en ese caso o si no hay elemento.
     */
    private boolean bindOfflineState(DownloadItem item) {
        if (downloading && !offlineReady) {
            ViewUtils.setTextSafe(statusLabel, TextManager.getInstance().getString("download_offline"));
            ViewUtils.setVisibilityValue(progressBar, View.GONE);
            ViewUtils.setVisibilityValue(loadingView, View.GONE);
            return true;
        }

        // Outside the offline case the result only reports a missing item, so callers skip
        // item-based updates whenever it returns true.
        return item == null;
    }

    /**
     * Inicializa el objeto que anima el desplazamiento de las vistas.
     */
    private void initAnimator() {
        swipeAnimator = new ValueAnimator();
        swipeAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                float x = (float) valueAnimator.getAnimatedValue();

                // Mueve la vista a la posición indicada
                frontView.setX(x);
                // The button tracks the front view's right edge: for width 400, x -80 and offset 0
                // it is placed at 320.
                ViewUtils.setXPosition(deleteButton, frontView.getWidth() + x + swipeOffset);
            }
        });
    }

    // Consume todos los eventos de toque sobre la barra de progreso.
    private static boolean ignoreTouch(View view, MotionEvent event) {
        // Always returning true keeps the seek bar from reacting to touches, so the user can't
        // drag it.
        return true;
    }

    /**
     * Inicializa el objeto de detección del gesto swipe.
     */
    private void resetVelocityTracker() {
        if (velocityTracker != null) {
            // The old tracker is recycled back to the platform pool before a fresh one is
            // obtained.
            velocityTracker.recycle();
        }
        velocityTracker = VelocityTracker.obtain();
    }

    /**
     * Libera del objeto de detección de swipe.
     */
    private void releaseVelocityTracker() {
        if (velocityTracker != null) {
            velocityTracker.recycle();
            velocityTracker = null;
        }
    }

    /**
     * Activa o desactiva la posibilidad de hacer swipe en el elemento
     */
    private void setSwipeEnabled(boolean enabled) {
        swipeEnabled = swipeable && enabled;
        // With the listener removed, touches go to the row's normal click handling and no drag is
        // tracked.
        itemView.setOnTouchListener(swipeEnabled ? touchListener : null);
        updateSwipeHint();
    }

    /**
     * Cambia el campo downloading y activa o desactiva los listeners en función de ello.
     */
    private void setDownloading(boolean value) {
        // The early return keeps ConnectionManager from receiving duplicate registrations or
        // removals.
        if (value == downloading) return;

        downloading = value;

        if (downloading) {
            ConnectionManager.getInstance().addListener(downloadListener, server);
            // server must be non-null when downloading starts; its online state is only sampled
            // here.
            offlineReady = server.isOnline();

        } else {
            ConnectionManager.getInstance().removeListener(downloadListener);
        }
    }

    /**
     * Cambia el estado de apertura de la celda.
     */
    private void setOpenState(boolean value, boolean animate, boolean animated) {
        // When animated is false, only the flag and clickability change; animateSwipe relies on
        // this and starts its own animation.
        opened = value;
        updateClickable();

        // Abrir/cerrar la vista de fondo. Si la animación es false mover la vista de forma instantánea.
        if (animated) {
            if (animate) {
                cancelAnimation();
                // The animation runs for 100 ms from wherever the front view currently is, so a
                // half-finished drag continues smoothly.
                swipeAnimator.setFloatValues(frontView.getX(), opened ? -backViewWidth : 0);
                swipeAnimator.setDuration(100).start();

            } else {
                frontView.setX(opened ? -backViewWidth : 0);
            }
        }
    }

    /**
     * Cambia la visibilidad del fondo con las opciones.
     */
    private void setDeleteVisibility(int value) {
        ViewUtils.setVisibilityValue(backView, value);
        // The delete button follows the back view only while showDelete is true; otherwise it
        // stays invisible even when the back view is shown.
        ViewUtils.setVisibilityValue(deleteButton, showDelete ? value : View.INVISIBLE);
        updateSwipeHint();

        // El botón se pone justo a la derecha de la vista frontal.
        if (value == View.VISIBLE) {
            ViewUtils.setXPosition(deleteButton, frontView.getWidth() + frontView.getX() + swipeOffset);
        }
    }

    /**
     * Cierra la opción de swipe si está abierta.
     */
    private void closeIfOpen() {
        if (opened) animateSwipe(false);
    }

    /**
     * Activa o desactiva el click en función de si debe estar abierta la opción swipe.
     */
    private void updateClickable() {
        // An open row is not clickable, so tapping it while the delete button shows does not
        // trigger a row click.
        itemView.setClickable(clickable && !opened);

        if (!opened) {
            // The selection highlight appears only when the closed row is clickable, and the
            // pressed state is cleared so the closed row does not keep a pressed look.
            ViewUtils.setVisibilityValue(selectedView, itemView.isClickable() ? View.VISIBLE : View.GONE);
            itemView.setPressed(false);
        }
    }

    /**
     * Función auxiliar para el binding de etiquetas (badges).
     */
    private void bindBadge(ImageView iconView, TextView countTextView, int count) {
        // A count of zero or less disables the icon and hides the number; a count of 3 enables the
        // icon and shows "3".
        ViewUtils.setEnabledState(iconView, count > 0);
        ViewUtils.setVisibilityValue(countTextView, count <= 0 ? View.GONE : View.VISIBLE);

        if (count > 0) {
            ViewUtils.setTextSafe(countTextView, String.valueOf(count));
        }
    }

    // region Listeners

    /**
     * Clase que escucha el evento touch para el funcionamiento de las opciones swipe.
     */
    private View.OnTouchListener touchListener = new View.OnTouchListener() {
        private void handleTouch(View view, MotionEvent motionEvent) {
            switch (motionEvent.getAction()) {
                case MotionEvent.ACTION_DOWN: {
                    // A new touch stops any running open or close animation, so the drag starts
                    // from the view's current position.
                    cancelAnimation();

                    // Se guarda el puntero que inició el evento; solo se sigue el primer dedo.
                    activePointerId = motionEvent.getPointerId(0);

                    horizontalSwipe = false;
                    swiping = false;
                    touchPending = true;

                    touchStartY = motionEvent.getRawY();
                    touchStartX = motionEvent.getRawX();
                    break;
                }

                case MotionEvent.ACTION_MOVE: {
                    if (touchPending) {
                        // For example, with threshold 10, dx 4 and dy 12 the drag is not
                        // horizontal, and touchPending turns false, so the gesture is left to the
                        // list as scrolling and can no longer become a swipe.
                        horizontalSwipe = Math.abs(touchStartX - motionEvent.getRawX()) > swipeThreshold;
                        touchPending = !horizontalSwipe && Math.abs(touchStartY - motionEvent.getRawY()) < swipeThreshold;
                    }

                    // El movimiento es horizontal.
                    if (horizontalSwipe) {
                        if (!swiping) {
                            // At the start of a swipe the listener hears that the row is
                            // deselected, and the back view and delete button are shown under the
                            // front view.
                            if (swipeListener != null) swipeListener.onRowDeselected(SwipeDownloadHolder.this);

                            setDeleteVisibility(View.VISIBLE);
                            swiping = true;

                            // Impide que la lista intercepte los toques durante el deslizamiento horizontal.
                            view.getParent().requestDisallowInterceptTouchEvent(true);

                            ViewUtils.setVisibilityValue(selectedView, View.INVISIBLE);
                        }

                        // The tracker is obtained on the first horizontal move and kept until the
                        // finger lifts, so the velocity is measured over the whole swipe.
                        if (velocityTracker == null) resetVelocityTracker();

                        // The offset is the raw x distance from the touch start, which moveTo
                        // clamps to the open range.
                        moveTo(motionEvent.getRawX() - touchStartX);
                    }

                    break;
                }

                case MotionEvent.ACTION_UP: {
                    // Abre o cierra el menú en función del desplazamiento y la velocidad.
                    if (horizontalSwipe) {
                        // Units of 1000 give the velocity in pixels per second.
                        velocityTracker.computeCurrentVelocity(1000);
                        float xVelocity = velocityTracker.getXVelocity(activePointerId);
                        // Adding the velocity to the distance makes a fast fling count as a longer
                        // drag; a -30 drag at -200 px/s gives -230.
                        float currentXDelta = motionEvent.getRawX() - touchStartX + xVelocity;
                        // With backViewWidth 200 on a closed row, -230 becomes 230 > 100, and true
                        // != false opens the row. On an open row, a +150 drag gives 150 > 100, and
                        // true != true closes it.
                        float xDelta = opened ? currentXDelta : -currentXDelta; // El signo cambia en función del estado
                        releaseVelocityTracker();
                        animateSwipe(xDelta > backViewWidth * 0.5f != opened);
                    }

                    // Termina el deslizamiento: ajusta la vista de fondo y devuelve los toques a la lista.
                    if (swiping) {
                        // The back view stays visible only if the row ends open, and the list
                        // regains touch interception.
                        setDeleteVisibility(opened ? View.VISIBLE : View.INVISIBLE);
                        swiping = false;
                        view.getParent().requestDisallowInterceptTouchEvent(false);
                    }

                    // Limpia las variables de seguimiento de movimiento
                    touchPending = false;
                    horizontalSwipe = false;
                    break;
                }

                case MotionEvent.ACTION_CANCEL: {
                    // Se cancela el gesto: limpia el seguimiento de velocidad.
                    if (velocityTracker != null) velocityTracker.clear();
                    break;
                }
            }
        }

        // Clamps the front view's x into [-backViewWidth, 0], measuring from the open position
        // when the row is open. With width 200, an open row dragged +50 sits at -150, and a closed
        // row dragged -250 stops at -200.
        void moveTo(float xPos) {
            float adjustedPos;

            if (opened) {
                adjustedPos = Math.max(Math.min(xPos - backViewWidth, 0), -backViewWidth);

            } else {
                adjustedPos = Math.min(Math.max(xPos, -backViewWidth), 0);
            }

            float deletePos = frontView.getWidth() + adjustedPos + swipeOffset;
            ViewUtils.setXPosition(deleteButton, deletePos);
            frontView.setX(adjustedPos);
        }

        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            handleTouch(view, motionEvent);

            // The movement is added after handleTouch, so the tracker created on the first
            // horizontal move also records that same event.
            if (velocityTracker != null) velocityTracker.addMovement(motionEvent);
            // The row's own touch handling still runs so pressed and click states work, while
            // returning true keeps the events here.
            view.onTouchEvent(motionEvent); // Devuelve true porque ha usado los eventos

            return true;
        }
    };

    /**
     * Listener para detectar la pulsación en las celdas.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (swipeListener != null) {
                // One listener serves both the row and the delete button, and the view passed in
                // tells them apart.
                int state = itemView.equals(v) ? buttonState : buttonSubState; // La celda envía su estado; el botón de borrar, el suyo.
                swipeListener.onRowClicked(SwipeDownloadHolder.this, state);
            }
        }
    };

    /**
     * Listener para los cambios de estado y el progreso de la descarga.
     */
    private DownloadCallback downloadCallback = new DownloadCallback() {

        // Maps a download state to its status drawable; states 1 and those above 5 fall back to
        // the progress base image.
        int getStatusIcon(int status, int progress) {
            switch (status) {
                case 5:
                    return R.drawable.p2_btn_actualizar_guia;
                case 4:
                    return R.drawable.p2_btn_ver_guia;
                case 2:
                case 0:
                    return R.drawable.p2_btn_comprar_guia;
                case 3:
                    return R.drawable.p2_btn_descargar_guia;

                default:
                    return R.drawable.p2_base_1_progreso;

            }
        }

        // Hiding the progress also closes an open row, and the delete button stays hidden until a
        // later state shows it again.
        private void hideProgress() {
            ViewUtils.setVisibilityValue(progressBar, View.GONE);
            closeIfOpen();
            showDelete = false;
        }

        // In swipe mode the button appears only while the back view is visible; otherwise it shows
        // whenever showDelete is true.
        private void updateDeleteButton() {
            if (swipeable) {
                if (backView == null) return;

                ViewUtils.setVisibilityValue(deleteButton, showDelete ? backView.getVisibility() : View.INVISIBLE);
            }
            else {
                ViewUtils.setVisibilityValue(deleteButton, showDelete ? View.VISIBLE : View.INVISIBLE);
            }
        }

        @Override
        public void onItemStatusChanged(Download download, DownloadItem item, int status) {
            // Sin elemento o sin conexión solo se oculta el progreso si el estado es -1.
            if (bindOfflineState(item)) {
                if (status == -1)
                    hideProgress();

                return;
            }

            // The format is cleared first, so a status without a percentage does not reuse the
            // previous text.
            progressFormat = null;
            showDelete = true;

            switch (status) {
                case 0:
                case 1:
                case 2:
                    showDelete = showProgressByDefault;
                    setSwipeEnabled(true);
                    ViewUtils.setVisibilityValue(progressBar, View.GONE);
                    ViewUtils.setVisibilityValue(loadingView, View.VISIBLE);
                    ViewUtils.setTextSafe(statusLabel, TextManager.getInstance().getString("download_status_preparing"));
                    return;

                case 3:
                    ViewUtils.setVisibilityValue(loadingView, View.VISIBLE);
                    progressFormat = TextManager.getInstance().getString(isUpdating ? "download_status_updating" : "download_status_downloading");
                    break;

                case 4:
                    ViewUtils.setVisibilityValue(loadingView, View.VISIBLE);
                    progressFormat = TextManager.getInstance().getString(isUpdating ? "download_status_updating_extra" : "download_status_downloading_extra");
                    break;

                case 5:
                    ViewUtils.setVisibilityValue(loadingView, View.VISIBLE);
                    progressFormat = TextManager.getInstance().getString(isUpdating ? "download_status_updating_map" : "download_status_downloading_map");
                    break;

                case 6:
                    showDelete = false;
                    ViewUtils.setTextSafe(statusLabel, TextManager.getInstance().getString(isUpdating ? "finishing_status_updating_map" : "finishing_status_downloading_map"));
                    maxSet = false;
                    break;

                case -1:
                    hideProgress();
                    showDelete = showProgressByDefault;
                    maxSet = false;
                    return;

                default:
                    showDelete = showProgressByDefault;
                    maxSet = false;
                    return;
            }

            // For status 3 with showProgressByDefault false, the bar is shown but the delete
            // button ends hidden.
            ViewUtils.setVisibilityValue(progressBar, showDelete ? View.VISIBLE : View.GONE);
            showDelete &= showProgressByDefault;
            updateDeleteButton();
            setSwipeEnabled(true);
            // The percentage and bar are drawn at once from the item's current numbers, not left
            // until the next progress event.
            onProgress(download, item, item.getProgress(), item.getTotal());
        }

        @Override
        public void onQueuePositionChanged(Download download, DownloadItem item, int position) {
            if (!bindOfflineState(item)) {
                // A positive position is formatted into the queue text, and 0 or less shows the
                // preparing text instead.
                ViewUtils.setTextSafe(statusLabel, position > 0 ? String.format(Locale.ENGLISH, TextManager.getInstance().getString("download_status_queue"), position) : TextManager.getInstance().getString("download_status_preparing"));
            }
        }

        @Override
        public void onStateChanged(Download download, int state, int extra) { // Nuevo estado de la descarga

            DownloadItem item = download.getItem();
            // The field is set directly here; setSwipeEnabled later combines it with swipeable and
            // attaches or removes the touch listener.
            swipeEnabled = true;

            showDelete = false;

            isUpdating = download.isUpdating();
            // This local shadows the field, and setDownloading copies it over after the switch.
            boolean downloading = false;

            ViewUtils.setVisibilityValue(statusImage, View.VISIBLE);
            ViewUtils.setVisibilityValue(loadingView, View.GONE);

            // Both click states start at -1, so a state without a case below sends -1 on click.
            buttonState = -1;
            buttonSubState = -1;

            ViewUtils.setImageResourceSafe(statusImage, getStatusIcon(state, download.getProgress()));

            switch (state) {
                case 0:
                    swipeEnabled = false;
                    buttonState = 0;
                    break;

                case 2:
                    swipeEnabled = false;
                    buttonState = 1;
                    break;

                case 3:
                    swipeEnabled = false;
                    buttonState = 2;
                    break;

                case 4:
                    buttonSubState = 10;
                    buttonState = 3;
                    showDelete = download.isDeletable();
                    closeIfOpen();
                    break;

                case 5:
                    buttonSubState = 10;
                    buttonState = 2;
                    showDelete = download.isDeletable();
                    break;

                case 6:
                    buttonSubState = 11;
                    showDelete = true;
                    // The queue text uses the holder's bound download and the item's own queue
                    // position, or 0 when there is no item.
                    onQueuePositionChanged(SwipeDownloadHolder.this.download, item, item != null ? item.getQueuePosition() : 0);
                    downloading = true;
                    break;

                case 7:
                    buttonSubState = 11;
                    downloading = true;
                    break;

                case 8:
                    closeIfOpen();
                    // Continúa en el siguiente
                case 9:
                    ViewUtils.setVisibilityValue(loadingView, View.VISIBLE);
                    break;
            }

            // States below 3 cover the row with the disabled overlay.
            ViewUtils.setVisibilityValue(disabledView, state < 3 ? View.VISIBLE : View.GONE);
            ViewUtils.setVisibilityValue(progressView, downloading || state == 9 ? View.VISIBLE : View.GONE);

            setDownloading(downloading);
            ViewUtils.setVisibilityValue(progressBar, state == 7 ? View.VISIBLE : View.GONE);
            setSwipeEnabled(swipeEnabled);

            if (downloading) {
                // In state 7 with an item, the item's status is replayed to fill in the progress
                // text; otherwise only the offline notice is checked.
                if (item != null && state == 7) {
                    onItemStatusChanged(download, item, item.getStatus());

                } else {
                    bindOfflineState(item);
                }
            }

            updateDeleteButton();
            // States 6 and above leave the row unclickable, while the delete button keeps its own
            // listener.
            clickable = state < 6;
            updateClickable();
        }

        @Override
        public void onProgress(Download download, DownloadItem item, int done, int max) { // Progreso actual y total
            // Actualizar el porcentaje de progreso.
            String percent;

            if (progressFormat != null) {
                // The percentage is rounded; done 37 of max 120 is 30.83, which shows as 31.
                percent = String.format(Locale.ENGLISH, progressFormat, Math.round(done * 100.0f / max));
                ViewUtils.setTextSafe(statusLabel, percent);
            }

            if (progressBar != null && max > 0) {
                // The max is set once per phase, so later calls only move the progress value.
                if (!maxSet) {
                    progressBar.setMax(max);
                    maxSet = true;
                }

                progressBar.setProgress(done);
            }
        }
    };

    // endregion

    public SwipeDownloadHolder(View view, ServerManager server) {
        super(view);

        // The animator must exist before the touch listener or setDeleteVisibility can call into
        // it.
        initAnimator();

        view.setOnClickListener(clickListener);

        swipeable = false;
        showProgressByDefault = false;
        hidden = false;
        this.server = server;
        swipeThreshold = view.getContext().getResources().getDimension(R.dimen.view_padding_5);
        swipeOffset = 0;
        velocityTracker = null;

        swipeEnabled = false;
        opened = false;
        showDelete = true;
        clickable = false;
        swipeListener = null;
        maxSet = false;

        titleLabel = view.findViewById(R.id.titleLabel);
        if (titleLabel == null) {
            // Without a single title label, the title lines are found by numbered view names, and
            // bindItem fills them from the title.
            titleLines = ViewUtils.findViewsByNamePattern(view, "titleLines_%d");
        }

        // Vistas de la celda
        thumbImage = view.findViewById(R.id.thumbImage);
        frontView = view.findViewById(R.id.frontView);
        backView = view.findViewById(R.id.backView);
        disabledView = view.findViewById(R.id.disabledView);
        selectedView = view.findViewById(R.id.selectedView);
        deleteButton = view.findViewById(R.id.btnDelete);
        statusImage = view.findViewById(R.id.statusImage);

        progressView = view.findViewById(R.id.progressView);
        progressBar = view.findViewById(R.id.progressBar);
        loadingView = view.findViewById(R.id.loadingView);
        statusLabel = view.findViewById(R.id.titleProgress);

        badgeIcon1 = null;
        badgeIcon2 = null;
        badgeIcon3 = null;
        badgeCount1 = null;
        badgeCount2 = null;
        badgeCount3 = null;
        swipeHint = view.findViewById(R.id.icnSwipe);

        backViewWidth = view.getContext().getResources().getDimension(R.dimen.view_02_guide_back_view_width);

        buttonState = -1;
        buttonSubState = -1;

        // The row starts closed, with the back view and delete button hidden; updateSwipeHint,
        // called from here, needs backView to be present.
        setDeleteVisibility(View.INVISIBLE);

        if (progressBar != null) {
            progressBar.setOnTouchListener((view1, motionEvent) -> ignoreTouch(view1, motionEvent));
        }

        if (deleteButton != null) {
            // The delete button shares clickListener, which sends buttonSubState for it instead of
            // buttonState.
            deleteButton.setOnClickListener(clickListener);
        }

        if (thumbImage != null) {
            dataListener = new DataChangeListener() {
                @Override
                public void onDataChanged(Object object, int flags) {
                    if (download != null) {
                        thumbImage.setImageDrawable(download.getThumbnail());
                    }
                }
            };
        }
    }

    private void cancelAnimation() {
        // Detiene la animación si está en curso
        if (swipeAnimator.isRunning()) swipeAnimator.cancel();
    }

    // region Public

    @Override
    public void unbind() {
        // Removes its listeners before the reference is dropped, so a recycled holder no longer
        // gets updates for its old item.
        if (download != null) {
            download.removeCallback(downloadCallback);
            download.removeDataListener(2, dataListener);
            // Setting downloading to false also unregisters the connection listener.
            setDownloading(false);
            download = null;
        }
    }

    public void setSwipeListener(app.guide3.SwipeListener swipeListener) {
        this.swipeListener = swipeListener;
    }

    public void setItem(Download item) {
        // Setting the same download again does nothing, which avoids duplicate callback and
        // listener registrations.
        if (item == download) return;

        unbind();
        download = item;

        if (download != null) {
            bindItem(item);
            bindBadges(item);
        }
    }

    public void setOpenAnimated(boolean value, boolean animate) {
        // The public call always moves the view, either animated or instantly depending on
        // animate.
        setOpenState(value, animate, true);
    }

    /**
     * Precondición: backView != null
     */
    private void updateSwipeHint() {
        // The swipe hint shows only while swiping is enabled and the back view is hidden.
        ViewUtils.setVisibilityValue(swipeHint, swipeEnabled && backView.getVisibility() != View.VISIBLE ? View.VISIBLE : View.GONE);
    }

    // endregion

    private void bindItem(Download item) {
        // maxSet is reset before the replay below, so the first progress event sets the bar's max
        // for this download.
        maxSet = false;

        download.addCallback(downloadCallback);
        // Replaying the current state right after registering fills the row at once instead of
        // waiting for the next change.
        downloadCallback.onStateChanged(download, download.getState(), 0); // Actualiza la vista con el estado actual de la descarga

        if (titleLines != null) {
            ViewUtils.setTextLines(titleLines, item.getTitle());

        } else {
            item.getTitle().indexOf("\n");
            ViewUtils.setTextSafe(titleLabel, item.getTitle());
        }
        if (thumbImage != null) thumbImage.setImageDrawable(item.getThumbnail());

        registerImageListener();
    }

    private void animateSwipe(boolean value) {
        // setOpenState with animated false only updates the flag and clickability; the 100 ms
        // animation here then moves the view, and the listener hears the new open state.
        setOpenState(value, false, false);
        swipeAnimator.setFloatValues(frontView.getX(), opened ? -backViewWidth : 0);
        swipeAnimator.setDuration(100).start();

        if (swipeListener != null) swipeListener.onRowCheckedChanged(SwipeDownloadHolder.this, opened);
    }

    private void registerImageListener() {
        download.addDataListener(2, dataListener);
    }

    private void bindBadges(Download download) {
        bindBadge(badgeIcon1, badgeCount1, download.getPrimaryBadgeCount());
        bindBadge(badgeIcon3, badgeCount3, download.getTertiaryBadgeCount());
        bindBadge(badgeIcon2, badgeCount2, download.getSecondaryBadgeCount());
    }
}
