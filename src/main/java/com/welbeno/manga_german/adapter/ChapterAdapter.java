/*
 * Binds one manga's chapters to list rows. Each bind reloads the manga through
 * AppUtils.mergeChapters, shows the chapter name and how many of its pages exist in the cache
 * directory, and dims chapters marked read. A click moves the manga to the head of the stored
 * RECENT list, passes it to MangaStore.save and opens ChapterActivity with the row position and
 * the manga. The row at selectedPosition gets a gray background; that index comes from the
 * constructor, a click or setSelectedPosition.
 */
package com.welbeno.manga_german.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.welbeno.manga_german.R;
import com.welbeno.manga_german.activity.ChapterActivity;
import com.welbeno.manga_german.download.AppUtils;
import com.welbeno.manga_german.download.Manga;
import com.welbeno.manga_german.download.Manga.Chapter;
import com.welbeno.manga_german.download.Manga.PageImage;
import com.welbeno.manga_german.download.MangaStore;

import java.util.ArrayList;

public final class ChapterAdapter extends BaseAdapter {
    private Context context;
    private LayoutInflater inflater;
    /**
     * Index of the highlighted row. A click changes it, but rows already on screen keep their
     * color until they are bound again.
     */
    private int selectedPosition; // 当前选择
    private Manga manga;

    public ChapterAdapter(Context context, Manga manga, int selPos) {
        this.context = context;
        this.manga = manga;
        inflater = LayoutInflater.from(this.context);
        this.selectedPosition = selPos;
    }

    /**
     * Counts the adapter's current chapter list. getView swaps the manga for the merged copy, so
     * the count follows the last bind.
     */
    public final int getCount() {
        return manga.chapters.size();
    }

    /**
     * Returns null, and getItemId returns 0 for every row, so rows are addressed only by position.
     */
    public final Object getItem(int position) {
        return null;
    }

    public final long getItemId(int position) {
        return 0L;
    }

    public final View getView(final int position, View convertView, ViewGroup parent) {
        ChapterViewHolder holder;
        if(convertView == null) {
            convertView = inflater.inflate(R.layout.detail_cell, null);
            holder = new ChapterViewHolder();
            convertView.setTag(holder);
        }else {
        	holder = (ChapterViewHolder) convertView.getTag();
        }
        holder.title = (TextView) convertView.findViewById(R.id.txtChapterName);
        holder.download = (TextView) convertView.findViewById(R.id.txtDownload);
        // The adapter's manga is replaced by whatever AppUtils.mergeChapters returns, on every row
        // bind, so the click handler below sends that reloaded object.
        manga = AppUtils.mergeChapters(manga);
        Chapter chapter = manga.chapters.get(position);
        holder.title.setText(chapter.name);
        // For example, 12 of 20 page files present shows "12/20" in gray and 20 of 20 shows
        // "20/20" in blue. None present, or a chapter with no pages, leaves the text empty.
        int imageCached = 0;
        for(PageImage img : chapter.pages){
        	if (AppUtils.fileExists(img.fileName,AppUtils.cacheDir)) {
        		imageCached++;
			}
        }
        if (imageCached>0) {
        	if (imageCached==chapter.pages.size()) {
        		holder.download.setTextColor(Color.parseColor("#2F5A87"));
			}else {
				holder.download.setTextColor(Color.GRAY);
			}
        	holder.download.setText(imageCached+"/"+chapter.pages.size());
		}else {
			holder.download.setText("");
		}
        
        if (chapter.read) { // Gelesen markierung
        	holder.title.setAlpha(0.6f);
        	holder.download.setAlpha(0.6f);
		}else {
			// Full opacity is set again because a recycled view may still carry the dimming of a
			// read chapter.
			holder.title.setAlpha(1f);
			holder.download.setAlpha(1f);
		}
        
        convertView.setOnClickListener(new View.OnClickListener() { // 点击后颜色改变，跳入新Activity
            @Override
            public final void onClick(View v) {
                selectedPosition = position;
                v.setBackgroundColor(0xFFCCCCCC);
                // Removing the name before inserting it at index 0 moves an existing entry to the
                // front instead of listing it twice.
                ArrayList<String> recent = AppUtils.getStore(context).getList("RECENT");
                recent.remove(manga.name);
                recent.add(0, manga.name);
                AppUtils.getStore(context).setList("RECENT", recent);
                
                MangaStore.save(manga);
                
                Intent intent = new Intent(context, ChapterActivity.class);
                // ChapterActivity receives the row position under "iPosChapter" and the merged
                // manga under "MangaInfo".
                intent.putExtra("iPosChapter", position );
                intent.putExtra("MangaInfo", manga);
                context.startActivity(intent);
            }
        });
        // Set on every bind because a recycled view keeps the background of the row it showed
        // last.
        if (position == selectedPosition) {
            convertView.setBackgroundColor(0xFFCCCCCC);
        } else {
            convertView.setBackgroundColor(0x00000000);
        }
        return convertView;
    }

    /**
     * Visible rows are not refreshed here; the new highlight appears when rows are next bound.
     */
    public final void setSelectedPosition(int position) {
        this.selectedPosition = position;
    }

    class ChapterViewHolder {
    	TextView title;
    	TextView download;
    }
}
