/*
 * Shows the settings screen as a list of rows that onCreateView builds from fixed entries and the
 * inner ArrayAdapter draws, including the orientation segmented control. Rows are told apart by
 * their icon resource: the click handler compares iconRes to decide whether to clear downloads,
 * open the store page, share a link or list more apps. Rows with icon 0 act as disabled spacers.
 * Clearing downloads walks the download list in the shared string-list store, stops each manga's
 * thread, resets its saved chapters, deletes the cache folder and then refreshes the size shown in
 * the second row. The orientation choice is saved to preferences and applied to the host activity
 * at once.
 */
package com.welbeno.manga_german.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.welbeno.manga_german.R;
import com.welbeno.manga_german.download.AppUtils;
import com.welbeno.manga_german.download.Manga;
import com.welbeno.manga_german.download.MangaStore;
import com.welbeno.manga_german.segmented.SegmentedRadioGroup;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.io.FileUtils;

public final class SettingsFragment extends Fragment {
    /**
     * Shared with the click handler, which calls notifyDataSetChanged after it changes a row's
     * value.
     */
    SettingAdapter adapter;
    private ListView listView;
    /**
     * The same list instance is handed to the adapter, so changing an item's value shows up after
     * notifyDataSetChanged; index 1 must stay the cache row, because the dialog updates it by
     * position.
     */
    ArrayList<SettingItem> items = new ArrayList<>();

    public static SettingsFragment newInstance() {
        return new SettingsFragment();
    }

    @Override
    public final void onAttach(Activity activity) {
        // The host must be a MainActivity; any other activity makes the cast below throw
        // ClassCastException.
        super.onAttach(activity);
        ((MainActivity) activity).restoreSectionTitle(5);
    }

    @Override
    public final View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle savedInstanceState) {
        View rootView = layoutInflater.inflate(R.layout.settings, viewGroup, false);
        this.listView = (ListView) rootView.findViewById(R.id.listSetting);
        // The rows are built anew each time the view is made, so they are not added twice.
        this.items.clear();
        // Measured on the calling thread; a missing cache folder counts as 0 bytes, so the row
        // reads "0 bytes".
        File file = new File(AppUtils.cacheDir);
        String cacheSize = FileUtils.byteCountToDisplaySize(file.exists() ? FileUtils.sizeOfDirectory(file) : 0);
        // Row order matters only for the cache row at index 1; the entries at index 2 and 6 have
        // icon 0 and become spacers.
        this.items.add(new SettingItem(R.drawable.orientation, getString(R.string.setting_orientation), ""));
        this.items.add(new SettingItem(R.drawable.db, getString(R.string.setting_db), cacheSize));
        this.items.add(new SettingItem(0, "", ""));
        this.items.add(new SettingItem(R.drawable.rating, getString(R.string.setting_rating), ""));
        this.items.add(new SettingItem(R.drawable.share, getString(R.string.setting_share), ""));
        this.items.add(new SettingItem(R.drawable.more, getString(R.string.setting_more), ""));
        this.items.add(new SettingItem(0, "", ""));
        this.items.add(new SettingItem(R.drawable.info, getString(R.string.setting_info), "1.2.0"));
        this.adapter = new SettingAdapter(getActivity(), R.layout.cell_setting, this.items);
        this.listView.setAdapter(this.adapter);
        this.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public final void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // Dispatch goes by icon rather than position, so moving rows does not change what
                // a click does; spacer rows never arrive here because isEnabled rejects them.
                if (items.get(position).iconRes == R.drawable.db) {
                    AlertDialog dialog = new AlertDialog.Builder(getActivity()).create();
                    dialog.setMessage(getString(R.string.delete_msg));
                    dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.yes_msg), new DialogInterface.OnClickListener() {
                        public final void onClick(DialogInterface dialogInterface, int which) {
                            try {
                                // cancelThread only touches the thread map, not this list, so
                                // removing threads while iterating is fine.
                                Iterator<String> it = AppUtils.getStore(getActivity()).getList("DOWNLOAD").iterator();
                                while (it.hasNext()) {
                                    String mangaId = it.next();
                                    AppUtils.cancelThread(mangaId);
                                    Manga manga = MangaStore.load(mangaId);
                                    if (manga != null) {
                                        manga.downloaded = false;
                                        Iterator<Manga.Chapter> chapterIterator = manga.chapters.iterator();
                                        while (chapterIterator.hasNext()) {
                                            Manga.Chapter chapter = chapterIterator.next();
                                            // Marked (1) and downloaded (2) chapters both become
                                            // 1, and unmarked ones stay 0; for example, statuses
                                            // 0, 2, 1 become 0, 1, 1. ProgressPercentTask
                                            // therefore shows 0% afterwards, and the chapters stay
                                            // marked for a later download.
                                            chapter.status = chapter.status > 0 ? 1 : 0;
                                            // Page lists are dropped because the files they point
                                            // to are about to be deleted.
                                            chapter.pages.clear();
                                        }
                                        MangaStore.save(manga);
                                    }
                                }
                                File file = new File(AppUtils.cacheDir);
                                // Once the folder is gone, exists() is false and the size below
                                // comes out as 0.
                                FileUtils.deleteDirectory(file);
                                String cacheSize = FileUtils.byteCountToDisplaySize(file.exists() ? FileUtils.sizeOfDirectory(file) : 0);
                                items.get(1).value = cacheSize;
                                adapter.notifyDataSetChanged();
                                // The download list is emptied only when the loop and the deletion
                                // above finished without an IOException.
                                AppUtils.getStore(getActivity()).setList("DOWNLOAD", new ArrayList<String>());
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                            // Runs whether or not the block above threw, so the cache folder
                            // removal and the size refresh still happen after a failure there.
                            File cacheFolder = new File(AppUtils.cacheDir);
                            try {
                                FileUtils.deleteDirectory(cacheFolder);
                            } catch (Exception e) {
                                Log.e("cleanDirectory", e.getMessage());
                                e.printStackTrace();
                            }
                            // Refreshes the cache row again, so it shows the size even when the
                            // first refresh was skipped.
                            String newSize = FileUtils.byteCountToDisplaySize(cacheFolder.exists() ? FileUtils.sizeOfDirectory(cacheFolder) : 0);
                            items.get(1).value = newSize;
                            adapter.notifyDataSetChanged();
                        }
                    });
                    dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.no_msg), new DialogInterface.OnClickListener() {
                        public final void onClick(DialogInterface dialogInterface, int which) {
                            dialogInterface.dismiss();
                        }
                    });
                    dialog.show();
                }
                if (items.get(position).iconRes == R.drawable.rating) {
                    try {
                        // The market scheme needs a store app; when none handles it,
                        // ActivityNotFoundException switches to the web page below.
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getActivity().getPackageName())));
                    } catch (ActivityNotFoundException unused) {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + getActivity().getPackageName())));
                    }
                }
                if (items.get(position).iconRes == R.drawable.share) {
                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("text/plain");
                    intent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.app_name));
                    intent.putExtra(Intent.EXTRA_TEXT, "https://play.google.com/store/apps/details?id=" + getActivity().getPackageName());
                    // The chooser lets the user pick the sending app; the subject is the app name
                    // and the text is the store link.
                    startActivity(Intent.createChooser(intent, "Share..."));
                }
                if (items.get(position).iconRes == R.drawable.more) {
                    try {
                        // Same fallback as the rating row: store app first, web search page if no
                        // activity handles the market URI.
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=pub:Sample-Studio")));
                    } catch (ActivityNotFoundException unused) {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/search?q=pub:Sample-Studio")));
                    }
                }
            }
        });
        return rootView;
    }

    /**
     * One row of the list: iconRes 0 marks a spacer, and value is the text shown beside the title,
     * such as the cache size or the version.
     */
    public final class SettingItem {
        public int iconRes;
        public String title;
        public String value;

        public SettingItem(int iconRes, String title, String value) {
            this.iconRes = iconRes;
            this.title = title;
            this.value = value;
        }
    }

    final class SettingAdapter extends ArrayAdapter<SettingItem> {
        private Context context;
        private List<SettingItem> items;
        private int layoutRes;

        public SettingAdapter(Context context, int resource, List<SettingItem> list) {
            super(context, R.layout.cell_setting, list);
            this.items = list;
            this.layoutRes = R.layout.cell_setting;
            this.context = context;
        }

        /**
         * Spacer rows report disabled, so the ListView neither highlights them nor delivers their
         * clicks.
         */
        public final boolean isEnabled(int position) {
            return this.items.get(position).iconRes != 0;
        }

        public final View getView(int position, View convertView, ViewGroup parent) {
            // A fresh cell is inflated on every call, so visibility and the radio group listener
            // from another row never carry over.
            View cell = LayoutInflater.from(this.context).inflate(this.layoutRes, null);
            final SettingItem settingItem = this.items.get(position);
            final ImageView iconView = (ImageView) cell.findViewById(R.id.item_icon);
            final TextView titleView = (TextView) cell.findViewById(R.id.item_title);
            final TextView valueView = (TextView) cell.findViewById(R.id.item_value);
            final SegmentedRadioGroup segmentedRadioGroup = (SegmentedRadioGroup) cell.findViewById(R.id.segmentControl);
            // Starts every cell fully visible before the spacer or normal case adjusts it.
            iconView.setVisibility(View.VISIBLE);
            titleView.setVisibility(View.VISIBLE);
            valueView.setVisibility(View.VISIBLE);
            if (settingItem.iconRes == 0) {
                cell.setBackgroundResource(R.drawable.transparent);
                iconView.setVisibility(View.GONE);
                titleView.setVisibility(View.GONE);
                valueView.setVisibility(View.GONE);
                segmentedRadioGroup.setVisibility(View.GONE);
            } else {
                iconView.setImageResource(settingItem.iconRes);
                titleView.setText(settingItem.title);
                valueView.setText(settingItem.value);
                // INVISIBLE keeps the control's space in the layout, unlike GONE, so normal rows
                // keep the same height as the orientation row.
                segmentedRadioGroup.setVisibility(View.INVISIBLE);
            }
            if (settingItem.iconRes == R.drawable.orientation) {
                // Any stored value other than sensor landscape or sensor portrait, including the
                // default SENSOR, checks the Both button.
                switch (AppUtils.loadOrientation(SettingsFragment.this.getActivity())) {
                    default:
                        segmentedRadioGroup.check(R.id.btnBoth);
                        break;
                    case ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE:
                        segmentedRadioGroup.check(R.id.btnLandscape);
                        break;
                    case ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT:
                        segmentedRadioGroup.check(R.id.btnPortrait);
                        break;
                }
                // The button is checked before the listener is attached, so showing the row never
                // writes the preference.
                segmentedRadioGroup.setVisibility(View.VISIBLE);
                segmentedRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                    public final void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
                        if (checkedId == R.id.btnLandscape) {
                            AppUtils.saveOrientation(SettingsFragment.this.getActivity(), ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                        } else if (checkedId == R.id.btnPortrait) {
                            AppUtils.saveOrientation(SettingsFragment.this.getActivity(), ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
                        } else if (checkedId == R.id.btnBoth) {
                            AppUtils.saveOrientation(SettingsFragment.this.getActivity(), ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                        }
                        // The value is read back right after saving; apply() updates the in-memory
                        // preferences at once, so this yields the new choice.
                        SettingsFragment.this.getActivity().setRequestedOrientation(AppUtils.loadOrientation(SettingsFragment.this.getActivity()));
                    }
                });
            }
            return cell;
        }
    }
}
