/*
 * A list adapter over the connectionInfo list the caller passes in, read in place and not copied.
 * getView builds each row in code from the item's bmp and name. It attaches listeners that forward
 * a tap or long tap to the subclass's abstract onClick or onLongClick with that row's item.
 */
package os.devwom.smbrowserlibrary.plugins;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import os.devwom.smbrowserlibrary.plugins.PluginManager.connectionInfo;

/**
 * One row a connection, with its icon and name. A tap goes to onClick, a long tap to onLongClick.
 */
public abstract class UrisAdapter extends BaseAdapter {
    private final Context context;
    private final ArrayList<connectionInfo> items;

    public UrisAdapter(Context context, ArrayList<connectionInfo> items) {
        this.context = context;
        this.items = items;
    }

    public abstract void onClick(connectionInfo item);

    public abstract boolean onLongClick(connectionInfo item);

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public connectionInfo getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the position itself.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Final so the listeners below capture this row's item.
        final connectionInfo item = items.get(position);
        // convertView is ignored, so every call builds a new row.
        LinearLayout row = new LinearLayout(context);
        ImageView icon = new ImageView(context);
        // A null bmp leaves the icon empty.
        icon.setImageBitmap(item.bmp);
        row.addView(icon);
        TextView name = new TextView(context);
        name.setText(item.name);
        row.addView(name);
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UrisAdapter.this.onClick(item);
            }
        });
        row.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // The subclass's return value tells Android whether the long press was consumed.
                return UrisAdapter.this.onLongClick(item);
            }
        });
        return row;
    }
}
