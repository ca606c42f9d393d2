/*
 * Fills the navigation drawer's rows from parallel arrays indexed by position: a title, an
 * optional icon and an optional subtitle. The row whose position equals selection[0] gets a gray
 * background. Positions 0 to 5 get fixed bold colors, and position 5 is a white, non-clickable
 * row. Later positions use smaller, normal-weight white titles.
 */
package com.welbeno.manga_german.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.welbeno.manga_german.R;

import java.util.List;

public final class DrawerAdapter extends BaseAdapter {
    private LayoutInflater inflater;
    private Context context;
    /**
     * Only selection[0] is read, on each bind. The caller keeps the array, so a change to it shows
     * when rows are next bound.
     */
    private int[] selection; // 当前选择
    private List<String> titles;
    /**
     * Subtitles and icons are indexed by position and may be shorter than titles; a missing entry
     * hides its view.
     */
    private String [] subtitles;
    private int[] icons;


    public DrawerAdapter(Context context, List<String> titles, String[] subtitles, int[] icons, int[] selection) {
    	this.context = context;
    	this.titles = titles;
    	this.subtitles = subtitles;
    	this.icons = icons;
        this.inflater = LayoutInflater.from(this.context);
        this.selection = selection;
    }

    @Override
    public final int getCount() {
        return titles.size();
    }

    @Override
    public final Object getItem(int position) {
        return null;
    }

    @Override
    public final long getItemId(int position) {
        return 0L;
    }

    @Override
    public final View getView(final int position, View convertView, ViewGroup parent) {
    	DrawerViewHolder holder;
    	if(convertView == null) {
    		convertView = inflater.inflate(R.layout.drawer_list, null);
    		holder = new DrawerViewHolder();
    		convertView.setTag(holder);
    	}else{
    		holder = (DrawerViewHolder) convertView.getTag();
    	}
    	holder.title = (TextView) convertView.findViewById(R.id.textView1);
    	holder.icon = (ImageView) convertView.findViewById(R.id.imageView1);
    	holder.subtitle = (TextView) convertView.findViewById(R.id.textView2);
    	
    	holder.title.setText(titles.get(position));

    	// For example, with 3 icons and 8 titles, positions 3 to 7 hide their icon. VISIBLE is set
    	// again because a recycled view may have been hidden.
    	if (icons.length <= position) {
    		holder.icon.setVisibility(View.GONE);
		}else {
			holder.icon.setVisibility(View.VISIBLE);
			holder.icon.setImageResource(icons[position]);
		}
    	
        // Set subtitle to specific menu entries.
    	if (subtitles.length <= position ) {
			holder.subtitle.setVisibility(View.GONE);
		}else if (subtitles[position] == null) {
			holder.subtitle.setVisibility(View.GONE);
		}else{
			holder.subtitle.setVisibility(View.VISIBLE);
			holder.subtitle.setText(subtitles[position]);
		}

        // Set on every bind because recycled views keep the old color; position 5 overrides it
        // further down.
        if (position == selection[0]) {
            convertView.setBackgroundColor(0xFFCCCCCC);
        } else {
            convertView.setBackgroundColor(0x00000000);
        }
        
        
        

        /* Title */
        holder.title.setTypeface(null, Typeface.BOLD);
        // Bold at 16 is the default for positions 0 to 5. The default branch, positions 6 and up,
        // switches to normal weight, size 14 and white.
        holder.title.setTextSize(16);
        switch (position) {
        case 0:
        	holder.title.setTextColor(Color.parseColor("#FEFB00"));
			break;
        case 1:
        	holder.title.setTextColor(Color.parseColor("#AD101B"));
			break;
        case 2:
        	holder.title.setTextColor(Color.parseColor("#008E00"));
			break;
        case 3:
        	holder.title.setTextColor(Color.parseColor("#AA7941"));
			break;
        case 4:
        	holder.title.setTextColor(Color.parseColor("#000000"));
			break;
        case 5: // Not selectable entry on white background.
        	// This white background replaces the selection gray set above, even when selection[0]
        	// is 5.
        	convertView.setBackgroundColor(Color.WHITE);
        	convertView.setClickable(false);
        	convertView.setFocusable(false);
        	holder.title.setTextColor(Color.parseColor("#000000"));
            break;
        default:
        	holder.title.setTypeface(null, Typeface.NORMAL);
        	holder.title.setTextColor(Color.parseColor("#FFFFFF"));
        	holder.title.setTextSize(14);
			break;
		}
        
        return convertView;
    }
    
    final class DrawerViewHolder {
    	TextView title;
    	ImageView icon;
    	TextView subtitle;
    }
}
