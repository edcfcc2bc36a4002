/*
 * Shows KeyValuePair items in a list or drop-down by their value text and finds an item's position
 * by its key. Both view methods let ArrayAdapter build the row, cast it to TextView and replace
 * its text with the pair's value, so the resource must produce a TextView. getPosition(int) scans
 * the items in order.
 */
package jp.dalrezo.sdk.util;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

public class KeyValuePairArrayAdapter extends ArrayAdapter<KeyValuePair> {
    public KeyValuePairArrayAdapter(Context context, int textViewResourceId) {
        super(context, textViewResourceId);
    }

    public KeyValuePairArrayAdapter(Context context, int resource, List<KeyValuePair> objects) {
        super(context, resource, objects);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView v = (TextView) super.getView(position, convertView, parent);

        KeyValuePair p = getItem(position);
        v.setText(p.getValue());

        return v;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        TextView v = (TextView) super.getDropDownView(position, convertView, parent);

        KeyValuePair p = getItem(position);
        v.setText(p.getValue());

        return v;
    }


    /**
     * 指定キーを持つ項目の位置を取得(無ければ-1)
     *
     * @param defaultId
     */
    public int getPosition(int defaultId) {
        for (int i = 0; i < getCount(); i++) {
            // The Integer key is unboxed and compared by value; a null key throws
            // NullPointerException. The first matching position is returned when keys repeat.
            if (getItem(i).getKey() == defaultId) {
                return i;
            }
        }
        return -1;
    }
}
