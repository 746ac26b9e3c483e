/*
 * Binds SNSFriend items to rows holding a name and a checkbox, with the checked state kept on each
 * SNSFriend rather than in the views, so recycled rows always show the model. Tapping the checkbox
 * or the row writes the new state into the item at the row's tagged position and notifies the
 * optional FilterChangeListener. Helper methods read every name, only checked names or all items,
 * or set every item checked or unchecked and redraw.
 */
package jp.co.norvazo.cal.w770.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import jp.co.norvazo.cal.w770.R;
import jp.co.norvazo.cal.w770.model.SNSFriend;

public class SNSFriendArrayAdapter extends ArrayAdapter<SNSFriend> {

  public interface FilterChangeListener {
    void changed();
  }

  private LayoutInflater mInflater;
  /**
   * Optional; when null, check changes are stored without any notification.
   */
  private FilterChangeListener listener;

  public void setListener(FilterChangeListener listener) {
    this.listener = listener;
  }

  public SNSFriendArrayAdapter(Context context, int resourcesId, List<SNSFriend> contacts) {
    super(context, resourcesId, contacts);
    mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
  }

  private class ViewHolder {
    RelativeLayout parent;
    TextView nameText;
    CheckBox check;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    final ViewHolder holder;
    SNSFriend friend = this.getItem(position);

    // Inflates and wires listeners only for a new row; recycled rows reuse their holder and find
    // their current item through the position tag.
    if (convertView == null) {
      convertView = mInflater.inflate(R.layout.layout_filtering_list_row, parent, false);
      holder = new ViewHolder();
      holder.parent = (RelativeLayout) convertView;
      holder.nameText = (TextView) convertView.findViewById(R.id.contact_row_name_text);
      holder.check = (CheckBox) convertView.findViewById(R.id.contact_row_check);
      holder.check.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          // The checkbox has already toggled itself, so its new state is copied to the item.
          getItem((Integer) holder.check.getTag()).isChecked = holder.check.isChecked();
          if (listener != null) {
            listener.changed();
          }
        }
      });
      holder.parent.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          // A row tap toggles the checkbox by hand, then copies the result to the item as above.
          holder.check.setChecked(!holder.check.isChecked());
          getItem((Integer) holder.check.getTag()).isChecked = holder.check.isChecked();
          if (listener != null) {
            listener.changed();
          }
        }
      });
      convertView.setTag(holder);
    } else {
      holder = (ViewHolder) convertView.getTag();
    }

    holder.nameText.setText(friend.name);
    // Rebinding updates the tag so a recycled row's listeners act on its current position.
    holder.check.setTag(position);
    // setChecked does not fire the click listeners, so binding never triggers changed().
    holder.check.setChecked(friend.isChecked);
    return convertView;
  }

  /**
   * チェックしたフレンドの名前のみを返す
   *
   * @return 名前List
   */
  public List<String> getCheckedFriendNames() {
    List<String> checkedList = new ArrayList<String>();
    // Walks items in adapter order; an empty adapter gives an empty list.
    for (int i = 0; i < getCount(); i++) {
      SNSFriend friend = getItem(i);
      if (friend.isChecked) {
        checkedList.add(friend.name);
      }
    }
    return checkedList;
  }

  public List<String> getFriendNames() {
    List<String> nameList = new ArrayList<String>();
    for (int i = 0; i < getCount(); i++) {
      SNSFriend friend = getItem(i);
      nameList.add(friend.name);
    }
    return nameList;
  }

  public List<SNSFriend> getFriends() {
    List<SNSFriend> friends = new ArrayList<SNSFriend>();
    for (int i = 0; i < getCount(); i++) {
      friends.add(getItem(i));
    }
    return friends;
  }

  public void allSelect() {
    for (int i = 0; i < getCount(); i++) {
      SNSFriend friend = getItem(i);
      friend.isChecked = true;
    }
    // Neither bulk change calls the FilterChangeListener; notifyDataSetChanged only redraws the
    // rows.
    notifyDataSetChanged();
  }

  public void allClear() {
    for (int i = 0; i < getCount(); i++) {
      SNSFriend friend = getItem(i);
      friend.isChecked = false;
    }
    notifyDataSetChanged();
  }
}
