/*
 * Supplies the images for an avatar picker grid. The first construction copies resource ids from
 * AvatarManager's avatar-id map into a static array that all instances share. It reads the keys
 * -1, -2 and so on down to -(size-1), and each cell shows the resource at its position.
 */
package com.solmelor.bubblechat.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.solmelor.bubblechat.AvatarManager;
import com.solmelor.bubblechat.R;

import java.util.Map;

public class ChooseAvatarAdapter extends BaseAdapter {
    private static final String SELECTED = "#80FFBB33";
    private static final String NOT_SELECTED = "#00000000";
    private static final int NO_ITEM_SELECTED = -1;
    private static Integer[] mAvatarResourceIds;
    private static boolean sIsAvatarResourceIdsInitialized = false;
    private final LayoutInflater mInflater;
    private final Context mContext;

    public ChooseAvatarAdapter(Context c) {
        mContext = c;
        mInflater = (LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        initAvatarsArray();
    }

    private static void initAvatarsArray() {
        if (!sIsAvatarResourceIdsInitialized) {
            Map<Integer, Integer> tempMap = AvatarManager.getAvatarIdToResourceIdMap();
            // The array holds one entry fewer than the map; an empty map would give a negative
            // size and throw.
            mAvatarResourceIds = new Integer[tempMap.size() - 1];
            for (int i = 1; i < tempMap.size(); i++) {
                // Example: a map of 4 entries fills slots 0, 1 and 2 from keys -1, -2 and -3; a
                // key the map lacks stores null.
                mAvatarResourceIds[i - 1] = tempMap.get(-i);
            }
            sIsAvatarResourceIdsInitialized = true;
        }
    }

    public int getCount() {
        return mAvatarResourceIds.length;
    }

    public Integer getItem(int position) {
        return mAvatarResourceIds[position];
    }

    public long getItemId(int position) {
        // Items have no stable ids; every position reports 0.
        return 0;
    }

    // inflate or reuse the cell and show the avatar for this position
    public View getView(int position, View convertView, ViewGroup parent) {
        View view;
        if (convertView == null) {
            view = mInflater.inflate(R.layout.avatar_grid_view_image_view, null);
        } else {
            view = convertView;
        }
        ImageView imageView = (ImageView) view.findViewById(R.id.avatar_grid_view_image_view);
        imageView.setImageResource(getItem(position));
        return view;
    }

}
