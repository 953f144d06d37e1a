package com.melvovio.app.utils;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.melvovio.app.views.Separator;

import java.util.List;

public class ListAdapters {

    /**
     * List of mixed rows; this base draws every row as a header (a month label, for example) and
     * subclasses draw their own rows before falling back to it.
     */
    public static class BaseListAdapter extends BaseAdapter {
        private final Context context;
        /**
         * Untyped, so rows of any class can be mixed; subclasses check the type of each item.
         */
        private final List items;

        public BaseListAdapter(Context context, List items) {
            this.context = context;
            this.items = items;
        }

        public Context getContext() {
            return context;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position serves as the id, so ids move when items are inserted or removed.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A new Separator is built on every call and convertView is not reused. A null item
            // shows as "null".
            return new Separator(context, String.valueOf(items.get(position)));
        }
    }
}
