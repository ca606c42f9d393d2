/*
 * Shows a list of mangas, one row each, with name, last chapter, release, intro and cover. A
 * stored thumbnail is used when present; otherwise ImageLoadTask fetches the cover in the
 * background. A row click outside edit mode records the position, rebinds so only that row is
 * gray, and opens DetailActivity with the manga. In edit mode a click instead flips the row's
 * checkbox and adds or removes the manga's name in selectedNames.
 */
package com.welbeno.manga_german.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.welbeno.manga_german.R;
import com.welbeno.manga_german.activity.DetailActivity;
import com.welbeno.manga_german.download.AppUtils;
import com.welbeno.manga_german.download.ImageLoadTask;
import com.welbeno.manga_german.download.Manga;

import java.util.ArrayList;
import java.util.List;

public final class MangaAdapter extends BaseAdapter {
    private LayoutInflater inflater;
    private Context context;
    /**
     * Starts at -1, so no row is highlighted until one is clicked outside edit mode.
     */
    private int selectedPosition; // 当前选择
    /**
     * Read on each bind and click; rows already on screen show or hide the checkbox only when
     * bound again.
     */
    public boolean editMode = false;
    /**
     * Names of the checked mangas. Binding reads it so recycled rows show the right check, and
     * clicks in edit mode add or remove names.
     */
    public List<String> selectedNames;
    private List<Manga> mangas;

    public MangaAdapter(Context context, ArrayList<Manga> mangas, int selPos) {
    	this.context = context;
    	this.mangas = mangas;
        this.inflater = LayoutInflater.from(this.context);
        this.selectedPosition = -1;
        selectedNames = new ArrayList<String>();
    }

    @Override
    public final int getCount() {
        return this.mangas.size();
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
        MangaViewHolder holder;
        if (convertView == null) {
            convertView = this.inflater.inflate(R.layout.manga_cell, null);
            holder = new MangaViewHolder();
            convertView.setTag(holder);
        } else
            holder = (MangaViewHolder) convertView.getTag();
        holder.name = ((TextView) convertView.findViewById(R.id.txtManga));
        holder.chapters = ((TextView) convertView.findViewById(R.id.txtChapters));
        holder.views = ((TextView) convertView.findViewById(R.id.txtViews));
        holder.desc = ((TextView) convertView.findViewById(R.id.txtDesc));
        holder.cover = ((ImageView) convertView.findViewById(R.id.imgManga));
        holder.checkBox = ((CheckBox) convertView.findViewById(R.id.cbxManga));
        
        if (editMode) {
        	holder.checkBox.setVisibility(View.VISIBLE);
		}else {
			holder.checkBox.setVisibility(View.GONE);
		}

        // Bound as given, with no reload of stored state, so the row shows exactly what the list
        // holds.
        final Manga manga = this.mangas.get(position);
        // A recycled row's checkbox shows this manga's selection, not the last manga's.
        holder.checkBox.setChecked(selectedNames.contains(manga.name));
        holder.name.setText(manga.name);
        holder.chapters.setText(manga.lastChapter);
        holder.views.setText(manga.release);
        holder.desc.setText(manga.intro);

        // For example, a manga named "Abc" is looked up as "Abc.jpg" in AppUtils.coverDir and
        // downloaded under that name when missing.
        String filename = manga.name + ".jpg";
        Bitmap bitmap = AppUtils.loadThumbnail(filename, AppUtils.coverDir);
        if (bitmap != null)
            // Use the cover that was stored before.
            holder.cover.setImageBitmap(bitmap);
        else {
            ImageLoadTask task = new ImageLoadTask(holder.cover);
            // Start downloading of cover.
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{manga.cover, filename, AppUtils.coverDir});
        }
        
        convertView.setOnClickListener(new View.OnClickListener() { // 点击后颜色改变，跳入新Activity
            @Override
            public final void onClick(View v) {
            	if (!editMode) {
            		selectedPosition = position;
            		v.setBackgroundColor(0xFFCCCCCC);
            		// notifyDataSetChanged rebinds the visible rows, so the row selected before
            		// loses its gray.
            		notifyDataSetChanged();
            		Intent detailAction = new Intent(context, DetailActivity.class);
					// DetailActivity receives the manga under "MangaInfo".
					detailAction.putExtra("MangaInfo", manga);
					context.startActivity(detailAction);
				}else {
					// v is the row view, so its tag is this row's holder; the flipped checkbox
					// decides whether the name joins or leaves selectedNames.
					MangaViewHolder holder = (MangaViewHolder) v.getTag();
					holder.checkBox.setChecked(!holder.checkBox.isChecked());
					if (holder.checkBox.isChecked()) {
						selectedNames.add(manga.name);
						v.setBackgroundColor(0xFFCCCCCC);
					}else {
						selectedNames.remove(manga.name);
						v.setBackgroundColor(0x00000000);
					}
				}
            }
        });
        // Outside edit mode gray marks the last clicked row; inside it, gray marks checked rows.
        // It is set on every bind because recycled views keep their old colors.
        if (!editMode) {
        	if (position == selectedPosition) {
                convertView.setBackgroundColor(0xFFCCCCCC);
            } else {
                convertView.setBackgroundColor(0x00000000);
            }
		}else {
			if (holder.checkBox.isChecked()) {
				convertView.setBackgroundColor(0xFFCCCCCC);
			}else {
				convertView.setBackgroundColor(0x00000000);
			}
		}
        return convertView;
    }
    
    final class MangaViewHolder {
    	TextView name;
		TextView chapters;
		TextView views;
		TextView desc;
		ImageView cover;
		CheckBox checkBox;
    }
}
