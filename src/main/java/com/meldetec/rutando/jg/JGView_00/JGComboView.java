/*
 * A compound view that shows a ComboSource's options in a spinner with a reset button. setItem
 * rebuilds the adapter and jumps to the option whose id is 0, which acts as the default. User
 * selections reach the listener as the source's prefix plus the option id, or as an empty string
 * for id 0. The reset button returns to the default and notifies the listener; it is visible only
 * while a non-default option is selected. reset() and setItem detach the selection listener around
 * setSelection, so that change is not reported.
 */
package com.meldetec.rutando.jg.JGView_00;

import app.text.ViewUtils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.Spinner;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.meldetec.rutando.tierraDinosaurios.R;

import app.ui.ComboListener;

import java.util.List;

import model.ComboOption;
import model.ComboSource;

public class JGComboView extends ConstraintLayout {
    /**
     * Uses each option's own id as the adapter item id, so the spinner's selected id is the option
     * id; a null item gives 0.
     */
    private static class ItemAdapter extends ArrayAdapter<ComboOption> {
        ItemAdapter(Context context, int layout, List<ComboOption> data)
        {
            super(context, layout, data);
        }

        @Override
        public long getItemId(int position)
        {
            ComboOption item = getItem(position);
            return (item == null) ? 0 : item.getId();
        }
    }

    private ComboListener listener;
    private ComboSource item;
    private Spinner spinner;
    private ImageButton resetButton;
    private int defaultIndex;

    private AdapterView.OnItemSelectedListener itemSelectedListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            if (listener != null) {
                // Example: prefix "opt" and id 7 give "opt7"; id 0 gives "".
                listener.onComboSelected(JGComboView.this, (id == 0 ? "" : item.getPrefix() + Long.toString(id)));
            }
            updateResetButton(id);
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }
    };

//------------------------
// Constructor
//

    public JGComboView(final Context context, AttributeSet attrs)
    {
        super(context, attrs);
        this.initView(context);
    }


//------------------------
// Private
//

    private void findDefaultIndex(List<ComboOption> options)
    {
        // The first position whose option id is 0, or -1 when there is none; with -1,
        // selectPosition does nothing.
        defaultIndex = -1;

        int itemIndex = 0;
        for (ComboOption option : options) {
            if (option.getId() == 0) {
                defaultIndex = itemIndex;
                break;
            }
            itemIndex++;
        }
    }

    private void initView(final Context context)
    {
        View.inflate(context, R.layout.jgview_00_comboview, this);
        spinner = findViewById(R.id.itemList);
        resetButton = findViewById(R.id.btnReset);
        // Attached here too, for sources with no id-0 option, which selectPosition never touches.
        if (spinner != null) spinner.setOnItemSelectedListener(itemSelectedListener);
        ViewUtils.setClickListener(resetButton, new OnClickListener() {
            @Override
            public void onClick(View v) {
                selectPosition(true, false);
            }
        });
    }

    private void selectPosition(boolean changed, boolean forced)
    {
        // forced selects the default even when it is already selected; setItem needs this after a
        // new adapter. changed keeps the listener attached so the reset button's change is
        // reported; otherwise the listener is detached only for the setSelection call.
        if (spinner != null && (spinner.getSelectedItemId() != 0 || forced) && defaultIndex >= 0) {
            if (!changed) spinner.setOnItemSelectedListener(null);
            spinner.setSelection(defaultIndex, false);
            updateResetButton(0);
            if (!changed) spinner.setOnItemSelectedListener(itemSelectedListener);
        }
    }

    private void updateResetButton(long id)
    {
        // Clear the selected state first, then set it from the current id
        spinner.setSelected(false);
        spinner.setSelected(id != 0);
        ViewUtils.setVisibilityValue(resetButton, (id == 0) ? View.INVISIBLE : View.VISIBLE);
    }

    private void refresh()
    {
        if (this.spinner != null) {
            if (this.item != null) {
                this.findDefaultIndex(this.item.getOptions());
                ItemAdapter adapter = new ItemAdapter(getContext(), R.layout.jgview_04_combo_item, this.item.getOptions());
                adapter.setDropDownViewResource(R.layout.jgview_04_combo_dropdown_item);
                this.spinner.setAdapter(adapter);
                this.selectPosition(false, true);
            } else {
                // With no source the adapter is cleared, and defaultIndex keeps its last value.
                this.spinner.setAdapter(null);
            }
        }
    }

//------------------------
// Public
//

    public void reset()
    {
        this.selectPosition(false, false);
    }

    public ComboSource getItem()
    {
        return this.item;
    }

    public ComboListener getListener()
    {
        return this.listener;
    }

    public void setItem(ComboSource item)
    {
        this.item = item;
        this.refresh();
    }

    public void setListener(ComboListener listener)
    {
        this.listener = listener;
    }
}
