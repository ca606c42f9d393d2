/*
 * Shows the mangas of the download list, one row each. Every bind reads the manga's stored state
 * through AppUtils.mergeChapters and shows a cover, either a cached thumbnail or one fetched by
 * ImageLoadTask. A per-row Runnable fills in the storage size, the finished and queued chapter
 * counts and the play or pause icon. While a download runs, that Runnable starts a
 * ProgressPercentTask and reposts itself on the shared Handler. The button's tag (0 or 1) chooses
 * between queueing a download and cancelling it; both paths pass the manga to MangaStore.save. A
 * row click opens DetailActivity, or in edit mode toggles the manga's name in selectedNames.
 */
package com.welbeno.manga_german.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.welbeno.manga_german.R;
import com.welbeno.manga_german.activity.DetailActivity;
import com.welbeno.manga_german.download.AppUtils;
import com.welbeno.manga_german.download.AppUtils.ProgressPercentTask;
import com.welbeno.manga_german.download.AppUtils.StorageSizeTask;
import com.welbeno.manga_german.download.Manga;
import com.welbeno.manga_german.download.Manga.Chapter;
import com.welbeno.manga_german.download.MangaStore;
import com.welbeno.manga_german.download.PressHighlightListener;
import com.welbeno.manga_german.download.ImageLoadTask;

import java.util.ArrayList;
import java.util.List;

public final class DownloadAdapter extends BaseAdapter {
    private LayoutInflater inflater;
    private Context context;
    /**
     * Starts at -1, so no row is highlighted until one is clicked outside edit mode.
     */
    private int selectedPosition; // 当前选择
    /**
     * Read on each bind and click. When true, rows show a checkbox and a click toggles selection
     * instead of opening details; rows already drawn change only once they are bound again.
     */
    public boolean editMode = false;
    /**
     * Names of the checked mangas. Binding reads it to restore checkboxes, and a click in edit
     * mode adds or removes the name.
     */
    public List<String> selectedNames;
    private List<Manga> mangas;
    /**
     * Every row's refresh runnable is posted to and removed from this one handler by identity,
     * which lets a rebind cancel a row's old loop.
     */
    private Handler handler = new Handler();

    public DownloadAdapter(Context context, ArrayList<Manga> mangas, int selPos) {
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
    	DownloadViewHolder holder;
        if (convertView == null) {
            convertView = this.inflater.inflate(R.layout.download_cell, null);
            holder = new DownloadViewHolder();
            convertView.setTag(holder);
        } else
            holder = (DownloadViewHolder) convertView.getTag();
        holder.name = ((TextView) convertView.findViewById(R.id.txtManga));
        holder.chapters = ((TextView) convertView.findViewById(R.id.txtChapters));
        holder.views = ((TextView) convertView.findViewById(R.id.txtViews));
        holder.download = ((TextView) convertView.findViewById(R.id.txtDownload));
        holder.storage = ((TextView) convertView.findViewById(R.id.txtStorage));
        holder.percent = ((TextView) convertView.findViewById(R.id.txtPercent));
        holder.cover = ((ImageView) convertView.findViewById(R.id.imgManga));
        holder.newBadge = ((ImageView) convertView.findViewById(R.id.imgNew));
        holder.downloadButton = ((ImageButton) convertView.findViewById(R.id.btnDownload));
        holder.checkBox = ((CheckBox) convertView.findViewById(R.id.cbxManga));
        
        if (editMode) {
        	holder.checkBox.setVisibility(View.VISIBLE);
		}else {
			holder.checkBox.setVisibility(View.GONE);
		}

        // The row shows the stored state from mergeChapters, not the list entry itself, so counts
        // reflect saved download progress.
        final Manga manga = AppUtils.mergeChapters(this.mangas.get(position));
        // A recycled row's checkbox shows this manga's selection, not the last manga's.
        holder.checkBox.setChecked(selectedNames.contains(manga.name));
        holder.name.setText(manga.name);
        holder.chapters.setText(this.context.getString(R.string.chapter_name) + ": " + manga.chapters.size());
        holder.views.setText(manga.release);

        // Cover file key: a manga named "Abc" is looked up as "Abc.jpg" in AppUtils.coverDir and
        // downloaded there when missing.
        String filename = manga.name + ".jpg";
        Bitmap bitmap = AppUtils.loadThumbnail(filename, AppUtils.coverDir);
        if (bitmap != null)
            holder.cover.setImageBitmap(bitmap);
        else {
            ImageLoadTask task = new ImageLoadTask(holder.cover);
            // Start downloading of cover.
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{manga.cover, filename, AppUtils.coverDir});
        }

        final DownloadViewHolder viewHolder = holder;
        final Runnable runnable = new Runnable() {
            @Override
            public final void run() {
                // Merged again on every run, so each 10-second refresh reads the current stored
                // status rather than the state captured at bind time.
                Manga m = AppUtils.mergeChapters(manga);
                StorageSizeTask task = new StorageSizeTask(viewHolder.storage);
                // The storage task measures the manga's own folder under the cache directory,
                // cacheDir + "/" + name.
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{AppUtils.cacheDir + "/" + m.name});
                // total counts chapters with a non-zero status, and finished those in state 2; for
                // example 5 queued and 3 finished shows "3/5".
                int total = 0, finished = 0;
                for (Chapter chapter : m.chapters) {
                    if (chapter.status != 0) {
                        total++;
                        if (chapter.status == 2) // Finished download.
                            finished++;
                    }
                }
                viewHolder.download.setText(context.getString(R.string.download_manga_name) + ": " + finished + "/" + total + " " + context.getString(R.string.chapter_name).toLowerCase());
                if (m.isDownloading) { // Download running.
                    // Tag 1 marks a running download; the click handler below reads it to choose
                    // pause over start.
                    viewHolder.downloadButton.setTag(1);
                    viewHolder.downloadButton.setImageResource(R.drawable.pause);
                    ProgressPercentTask percentTask = new ProgressPercentTask(viewHolder.percent);
                    percentTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{m.name});
                    // While the download runs the runnable reposts itself every 10 seconds, in place
                    // of its own post still waiting, and stops repeating once downloading is false.
                    handler.removeCallbacks(this);
                    handler.postDelayed(this, 10000);
                } else {
                    viewHolder.downloadButton.setTag(0);
                    viewHolder.downloadButton.setImageResource(R.drawable.play);
                    // The percent text is cleared because no ProgressPercentTask is started for a
                    // stopped manga.
                    viewHolder.percent.setText("");
                }
            }
        };
        // The row's refresh for the manga it showed before is dropped, so it cannot write into the
        // row now; this one runs once synchronously so the row is filled before it is returned.
        handler.removeCallbacks(holder.refresh);
        holder.refresh = runnable;
        runnable.run();

        if (manga.isNew) // New chapter.
            holder.newBadge.setVisibility(View.VISIBLE);
        else
            holder.newBadge.setVisibility(View.INVISIBLE);

        holder.downloadButton.setOnTouchListener(new PressHighlightListener());
        holder.downloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ImageButton btn = (ImageButton) v;
                Manga m = AppUtils.mergeChapters(manga);
                // The tag is never null here, because the synchronous run during bind sets it to 0
                // or 1 before the listener can fire.
                if (btn.getTag().equals(0)) { // Run Download service.
                    m.isDownloading = true;
                    MangaStore.save(m);
                    AppUtils.queueDownload(m.name);
                    // Runs the refresh right away. It starts the percent task and the 10-second
                    // repost only if the reloaded state shows isDownloading.
                    runnable.run();
                    btn.setTag(1);
                    btn.setImageResource(R.drawable.pause);
                } else {
                    // Cancels by name and saves isDownloading as false. A refresh already posted
                    // still runs once, and it stops reposting if the reloaded state shows the
                    // download stopped.
                    AppUtils.cancelThread(m.name);
                    m.isDownloading = false;
                    MangaStore.save(m);
                    btn.setTag(0);
                    btn.setImageResource(R.drawable.play);
                }
            }
        });
        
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
					detailAction.putExtra("MangaInfo", manga);
					context.startActivity(detailAction);
				}else {
					// v is the row view, so its tag is this row's holder; the flipped checkbox
					// decides whether the name joins or leaves selectedNames.
					DownloadViewHolder holder = (DownloadViewHolder) v.getTag();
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
    
    final class DownloadViewHolder {
    	TextView name;
		TextView chapters;
		TextView views;
		TextView download;
		TextView storage;
		TextView percent;
		ImageView cover;
		ImageView newBadge;
		ImageButton downloadButton;
		CheckBox checkBox;
		/**
		 * The row's current self-reposting runnable, kept so the next bind of this view can remove
		 * it from the handler.
		 */
		Runnable refresh;
    }
}
