/*
 * Shows a list of AppInfo entries as rows, each with the decoded icon, the title and a checked
 * mark that mirrors the entry's lock flag. The constructor keeps the caller's list itself rather
 * than a copy, so changes to that list appear after notifyDataSetChanged. Each inflated row stores
 * a ViewHolder in its tag, and recycled rows reuse it.
 */
package com.elneren.maxapplock.adapter;

import android.content.Context;
import android.support.v7.widget.AppCompatCheckedTextView;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.elneren.maxapplock.R;
import com.elneren.maxapplock.common.AppInfo;
import com.elneren.maxapplock.common.Utils;

import java.util.ArrayList;

public class AppLockAdapter extends BaseAdapter {

    private LayoutInflater inflater;
    private ArrayList<AppInfo> items = new ArrayList<>();

    public AppLockAdapter(Context context, ArrayList<AppInfo> items) {
        this.items = items;
        this.inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids stay stable only while the list order does.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder holder = null;
        try {
            // A new row is inflated and gets its holder in the tag; a recycled row reuses that
            // holder and skips the findViewById lookups.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.app_lock_item, parent, false);
                holder = new ViewHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // The icon is stored as Base64 text and decoded again on every bind; a null or
            // undecodable string gives a null bitmap, which clears the image.
            holder.icon.setImageBitmap(Utils.decodeIcon(items.get(position).getIcon()));
            holder.title.setText(items.get(position).getTitle());

            boolean lock = items.get(position).locked;

            holder.title.setChecked(lock);

            return convertView;

        } catch (InflateException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return convertView;
    }

    /**
     * Holds the icon and title views, looked up once for each inflated row.
     */
    private class ViewHolder {
        ImageView icon;
        AppCompatCheckedTextView title;

        public ViewHolder(View item) {
            icon = (ImageView) item.findViewById(R.id.xIvIcon);
            title = (AppCompatCheckedTextView) item.findViewById(R.id.xTvTitle);
        }
    }


}
