/*
 * Supplies the twelve keys of a PIN pad, listed row by row with three keys to a row: nine digits,
 * then a back key, zero and an OK key. Digit keys show their text, while the back and OK keys show
 * a drawable instead. getItem still returns the key string, so a click handler can tell "BACK" and
 * "OK" from digits by value.
 */
package com.elneren.maxapplock.adapter;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.elneren.maxapplock.R;

public class KeypadAdapter extends BaseAdapter {

    /**
     * The order matters because getView picks the icon keys by fixed position, so moving an entry
     * here must be matched there.
     */
    public String[] keys = {
            "1", "2", "3",
            "4", "5", "6",
            "7", "8", "9",
            "BACK", "0", "OK"
    };

    private LayoutInflater inflater;
    private Context context;

    public KeypadAdapter(Context context) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return keys.length;
    }

    @Override
    public Object getItem(int position) {
        return keys[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        TextView txt;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.keypad_item, parent, false);
            txt = (TextView) convertView.findViewById(R.id.xTvText);
            // A text view that is neither focusable nor clickable leaves the touch to the parent
            // AdapterView, so its item click listener fires.
            txt.setFocusable(false);
            txt.setClickable(false);
            convertView.setTag(txt);
        } else {
            txt = (TextView) convertView.getTag();
            txt.setFocusable(false);
            txt.setClickable(false);
        }


        // position 9 is the back key, position 11 the OK key
        if (position == 9) {
            SpannableStringBuilder builder = new SpannableStringBuilder();
            // A single space carries the ImageSpan, which draws the icon in place of that one
            // character, the span from 0 to 1.
            builder.append(" ");
            builder.setSpan(new ImageSpan(context, R.drawable.ic_key_back_grey), (builder.length() - 1), builder.length(), 0);
            txt.setText(builder);
        } else if (position == 11) {
            SpannableStringBuilder builder = new SpannableStringBuilder();
            builder.append(" ");
            builder.setSpan(new ImageSpan(context, R.drawable.ic_key_ok_green), (builder.length() - 1), builder.length(), 0);
            txt.setText(builder);
        } else {
            txt.setText(keys[position]);
        }

        return convertView;
    }
}
