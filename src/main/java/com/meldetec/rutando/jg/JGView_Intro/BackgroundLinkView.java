/*
 * Displays one deep link as a tile in a ConstraintLayout parent, in one of two forms chosen by the
 * link's position flag. Ordinary links get a themed background, an action label and one or two
 * title lines, and are pinned to the parent's edges by a ConstraintSet built from the view's own
 * layout params on first attach. Positioned links get a pressed/unpressed state background with no
 * text and lay themselves out. Tapping the tile or its enter button passes the bound link to the
 * listener, and the tile stays invisible until a link is bound.
 */
package com.meldetec.rutando.jg.JGView_Intro;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.util.StateSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;

import app.deeplink.PositionedDeepLink;
import app.text.TextManager;
import app.text.ViewUtils;

import com.meldetec.rutando.tierraDinosaurios.R;

import app.gallery.LinkListener;

public class BackgroundLinkView extends RelativeLayout {
    private TextView buttonLabel;
    private TextView titleLabelUp;
    private TextView titleLabelDown;
    private ImageView enterButton;
    private PositionedDeepLink item;
    private ConstraintSet constraintSet;
    private ConstraintLayout.LayoutParams layoutParams;
    private LinkListener listener;

    public BackgroundLinkView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    // flags: bits 8-11 pick the background, bits 0-3 the label color, bits 4-7 the title color
    private void applyTheme(int flags)
    {
        // Example: flags 0x211 give the green background, the light label color and the light
        // title color; flags 0 give the dark background and dark colors.
        Drawable background;
        switch (flags & 0xF00)
        {
            case 0x100:
                background = ViewUtils.getDrawableCompat(getContext(), R.drawable.linkview_backgroud_purple);
                break;
            case 0x200:
                background = ViewUtils.getDrawableCompat(getContext(), R.drawable.linkview_backgroud_green);
                break;
            case 0x300:
                background = ViewUtils.getDrawableCompat(getContext(), R.drawable.linkview_backgroud_red);
                break;
            default:
                background = ViewUtils.getDrawableCompat(getContext(), R.drawable.linkview_backgroud_dark);
                break;
        }

        ViewUtils.setBackgroundDrawableCompat(this, background);

        int color;
        if((flags & 0xF) == 0x01) {
            color = ViewUtils.getColorCompat(getContext(), R.color.link_info_light);
            ViewUtils.setTextColorSafe(buttonLabel, color);
        } else {
            color = ViewUtils.getColorCompat(getContext(), R.color.link_info_dark);
            ViewUtils.setTextColorSafe(buttonLabel, color);
        }

        if((flags & 0xF0) == 0x10) {
            color = ViewUtils.getColorCompat(getContext(), R.color.link_title_light);
            ViewUtils.setTextColorSafe(titleLabelUp, color);
        } else {
            color = ViewUtils.getColorCompat(getContext(), R.color.link_title_dark);
            ViewUtils.setTextColorSafe(titleLabelUp, color);
        }

        // The lower title reuses whichever color was chosen for the upper one.
        ViewUtils.setTextColorSafe(titleLabelDown, color);
    }

    private Drawable createBackground(Drawable pressed, Drawable unpressed) {

        final StateListDrawable states = new StateListDrawable();
        // Pressed is added first because a StateListDrawable uses the first matching state, and
        // the wildcard matches every state. With both drawables null, the result draws nothing.
        if( pressed != null) {
            states.addState(new int[] {android.R.attr.state_pressed},  pressed);
        }

        if( unpressed != null) {
            states.addState(StateSet.WILD_CARD, unpressed);
        }
        return states;
    }

    private void applyConstraints() {
        // Built only from the first attach, and applied to the parent later by bindItem.
        constraintSet = new ConstraintSet();

        final int id = getId();
        // Unset (negative) left and top anchors choose anchoring to the right and bottom edges; otherwise the
        // tile is anchored left and top, each with its own margin.
        if(layoutParams.leftToLeft < 0) {
            constraintSet.connect(id, ConstraintSet.RIGHT, ConstraintSet.PARENT_ID, ConstraintSet.RIGHT, layoutParams.rightMargin);
        } else {
            constraintSet.connect(id, ConstraintSet.LEFT, ConstraintSet.PARENT_ID, ConstraintSet.LEFT, layoutParams.leftMargin);
        }

        if(layoutParams.topToTop < 0) {
            constraintSet.connect(id, ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM, layoutParams.bottomMargin);
        } else {
            constraintSet.connect(id, ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP, layoutParams.topMargin);
        }

        // Width and height are copied from the layout params, so applying the set keeps the view's
        // declared size.
        constraintSet.constrainWidth(id, layoutParams.width);
        constraintSet.constrainHeight(id, layoutParams.height);
    }

    private void setTitle(String text) {
        String[] lines;
        if(TextManager.isEmpty(text)) {
            lines = new String[] {""};
        } else {
            // Example: a two-line title A and B puts A in the upper label and B in the lower one.
            // A single line goes to the lower label with the upper one cleared, and any lines past
            // the second are dropped.
            lines = text.split("\n");
        }

        if(lines.length > 1) {
            ViewUtils.setTextSafe(titleLabelUp, lines[0]);
            ViewUtils.setTextSafe(titleLabelDown, lines[1]);
        } else {
            ViewUtils.setTextSafe(titleLabelDown, lines[0]);
            ViewUtils.setTextSafe(titleLabelUp, "");
        }
    }

    public void initView(Context context) {
        inflate(context, R.layout.skview_01_link_view, this);

        // In the layout editor only the inflated layout is shown; lookups, listeners and binding
        // are skipped.
        if(isInEditMode()) {
            return;
        }
        buttonLabel = findViewById(R.id.buttonLabel);
        titleLabelUp = findViewById(R.id.titleLabelUp);
        titleLabelDown = findViewById(R.id.titleLabelDown);
        OnClickListener onClick = new OnClickListener() {
            @Override
            public void onClick(View v) {
                if(listener != null && item != null) {
                    listener.onLinkSelected(item);
                }
            }
        };

        enterButton = findViewById(R.id.btnEnter);
        ViewUtils.setClickListener(enterButton, onClick);
        ViewUtils.setClickListener(this, onClick);
        // Theme 0 sets the dark defaults, and binding null hides the tile until a link arrives.
        applyTheme(0);

        if(!isInEditMode()) {
            bindItem(null, null, null);
        }
    }

    public void bindItem(PositionedDeepLink item, Drawable pressed, Drawable unpressed) {
        this.item = item;
        if(item != null) {
            // A positioned link shows only its state background. Its titles are cleared and its
            // label and enter button are hidden, though they keep their space.
            if(item.hasPositionFlag())
            {
                ViewUtils.setBackgroundDrawableCompat(this, createBackground(pressed, unpressed));
                // Before the first attach, constraintSet is still null, so onAttachedToWindow
                // applies a positioned link's layout instead.
                if(constraintSet != null) {
                    this.item.applyLayout(this);
                }
                ViewUtils.setTextSafe(titleLabelDown, "");
                ViewUtils.setTextSafe(titleLabelUp, "");
                ViewUtils.setVisibilityValue(enterButton, View.INVISIBLE);
                ViewUtils.setVisibilityValue(buttonLabel, View.INVISIBLE);
            } else {
                ViewUtils.setVisibilityValue(buttonLabel, View.VISIBLE);
                ViewUtils.setVisibilityValue(enterButton, View.VISIBLE);
                if(constraintSet != null) {
                    constraintSet.applyTo((ConstraintLayout) getParent());
                }

                applyTheme(this.item.getFlags());
                // The label uses the position spec when it is not empty, and the default link
                // title otherwise.
                String text = TextManager.isEmpty(this.item.getPositionSpec()) ? TextManager.getInstance().getStringById(R.string.view_01_link_title) : this.item.getPositionSpec();
                ViewUtils.setTextSafe(buttonLabel, text);
                setTitle(this.item.getTitle());
            }
        }
        // A null link leaves the tile INVISIBLE rather than GONE, so it still takes its space in
        // the parent.
        ViewUtils.setVisibilityValue(this, (this.item == null) ? View.INVISIBLE : View.VISIBLE);
    }

    public PositionedDeepLink getItem()
    {
        return item;
    }

    public LinkListener getListener()
    {
        return listener;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // Runs only on the first attach, because layoutParams stays set afterwards and later
        // reattachments do not rebuild the constraints.
        if(layoutParams == null) {
            // The cast requires the view to sit in a ConstraintLayout, and bindItem likewise casts
            // the parent.
            layoutParams = (ConstraintLayout.LayoutParams)getLayoutParams();
            applyConstraints();
            if(item != null && item.hasPositionFlag()) {
                item.applyLayout(this);
            }
        }
    }

    public void setListener(LinkListener listener)
    {
        this.listener  = listener;
    }
}
