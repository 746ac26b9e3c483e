/*
 * Binds a list of ContactData rows to checkbox rows, writes each tick back into the item's
 * isChecked field, and notifies an optional FilterChangeListener after each change. getView reuses
 * row views through a ViewHolder and stores the current position on the CheckBox tag, so click
 * listeners created once per row view always act on the item that row shows now. When useSubText
 * is set, rows also show a sub-text line, and a long press opens one shared popup with the full
 * name and sub-text. allSelect and allClear change every item at once and redraw the list.
 */
package jp.co.norvazo.cal.w770.view;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import java.util.List;

import jp.co.norvazo.cal.w770.R;
import jp.co.norvazo.cal.w770.model.ContactData;

public class ContactArrayAdapter extends ArrayAdapter<ContactData> {
    private LayoutInflater mInflater;
    private FilterChangeListener listener;

    /**
     * One popup window and its content view serve every row; each long press refills the two text
     * views before showing it.
     */
    private PopupWindow mPopupWindow;
    private View mPopupView;

    public void setListener(FilterChangeListener listener) {
        this.listener = listener;
    }

    /**
     * Read when a row view is first built and again at each bind, so it should be set before any
     * row is created: a row inflated while it is false has no sub-text view and no long-press
     * listener.
     */
    public volatile boolean useSubText;

    public ContactArrayAdapter(final Context context, int resource, List<ContactData> data) {
        super(context, resource, data);
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mPopupWindow = new PopupWindow(context);
        // Inflated with no parent because the popup window, not the list, hosts this view.
        mPopupView = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.layout_gmail_item_tap_puwindow, null);
        mPopupView.findViewById(R.id.ll_gmail_pu).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap anywhere on the popup's content closes it.
                if (mPopupWindow.isShowing()) {
                    mPopupWindow.dismiss();
                }
            }
        });
        mPopupWindow.setContentView(mPopupView);
        mPopupWindow.setBackgroundDrawable(ResourcesCompat.getDrawable(context.getResources(), R.drawable.gmail_long_tap_bg_transparent, null));
        // Outside-touchable together with focusable lets a tap outside the popup dismiss it.
        mPopupWindow.setOutsideTouchable(true);
        mPopupWindow.setFocusable(true);
        // Converts 300 dp to pixels; for example, a display density of 2.0 gives 600 px.
        int width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 300.0f, context.getResources().getDisplayMetrics());
        mPopupWindow.setWidth(width);
        mPopupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        ContactData contact = getItem(position);

        // Only freshly inflated rows get a holder and listeners; recycled rows reuse both through
        // the tag in the else branch.
        if (null == convertView) {
            convertView = mInflater.inflate(R.layout.layout_filtering_list_row, parent, false);
            holder = new ViewHolder();

            holder.parent = (RelativeLayout) convertView;
            holder.nameText = (TextView) convertView.findViewById(R.id.contact_row_name_text);
            if (useSubText) {
                holder.subText = (TextView) convertView.findViewById(R.id.contact_row_name_subtext);
                holder.subText.setVisibility(View.VISIBLE);
            }
            holder.check = (CheckBox) convertView.findViewById(R.id.contact_row_check);
            // Final copy so the listeners below can reach this row's views.
            final ViewHolder holderRef = holder;
            holder.check.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // check変更イベントを受け、接触中のcheckboxの配置にあるデータに反映させる
                    ContactData data = getItem((int) holderRef.check.getTag());
                    // By the time onClick runs, the CheckBox has already toggled itself, so
                    // isChecked() returns the new state.
                    data.isChecked = holderRef.check.isChecked();

                    if (listener != null) {
                        listener.changed();
                    }
                }
            });
            holder.parent.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // setChecked does not fire the CheckBox's click listener, so this handler
                    // writes the item and notifies the listener itself.
                    holderRef.check.setChecked(!holderRef.check.isChecked());

                    // check変更イベントを受け、接触中のcheckboxの配置にあるデータに反映させる
                    ContactData data = getItem((int) holderRef.check.getTag());
                    data.isChecked = holderRef.check.isChecked();

                    if (listener != null) {
                        listener.changed();
                    }
                }
            });
            if (useSubText) {
                holder.parent.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        // The tag holds the position of the item this row shows now, set at the
                        // last bind.
                        ContactData cb = getItem((int) holderRef.check.getTag());
                        ((TextView) mPopupView.findViewById(R.id.tv_name)).setText(cb.displayName);
                        String subTextFromCheck = cb.subText;
                        // Splits a comma-separated sub-text onto separate lines; for example,
                        // "Home, Work" shows as "Home" and "Work".
                        String formatted_sub = subTextFromCheck.replace(", ", "\r\n");
                        ((TextView) mPopupView.findViewById(R.id.tv_sub)).setText(formatted_sub);
                        mPopupWindow.showAtLocation(
                                v,
                                Gravity.CENTER, 0, 0
                        );
                        // Returning true consumes the long press, so the row's click listener does
                        // not also toggle the checkbox.
                        return true;
                    }
                });
            }
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        holder.nameText.setText(contact.displayName);
        if (useSubText) {
            holder.subText.setText(contact.subText);
        }
        // Refreshed on every bind because a recycled row view can show a different position each
        // time.
        holder.check.setTag(position);
        // Setting the state here does not trigger the click listener, so binding never writes back
        // to the item or notifies the listener.
        holder.check.setChecked(contact.isChecked);
        return convertView;
    }

    /**
     * 全て選択状態にする
     */
    public void allSelect() {
        // Walks the adapter's current items by index and marks each one checked in place.
        for (int i = 0; i < getCount(); i++) {
            ContactData data = getItem(i);
            data.isChecked = true;
        }

        if (listener != null) {
            listener.changed();
        }
        // Rebinds the visible rows so their checkboxes show the new state.
        notifyDataSetChanged();
    }

    /**
     * 全て選択解除状態にする
     */
    public void allClear() {
        for (int i = 0; i < getCount(); i++) {
            ContactData data = getItem(i);
            data.isChecked = false;
        }

        if (listener != null) {
            listener.changed();
        }
        notifyDataSetChanged();
    }

    /**
     * Stored in the row view's tag so a recycled row skips the findViewById lookups.
     */
    private class ViewHolder {
        RelativeLayout parent;
        TextView nameText;
        TextView subText;
        CheckBox check;
    }

    /**
     * Called after any change to isChecked, whether it comes from a single row or from allSelect
     * or allClear.
     */
    public interface FilterChangeListener {
        public void changed();
    }
}
