/*
 * List adapter that draws rows in one of two layouts chosen by type. Type 1 shows background-video
 * entries with a thumbnail, title, description, download button and progress bar. Every other type
 * uses the song layout, and type 0 fills it with a six-wide number, name and artist from either
 * KaraokeInfo or MusicItem items. setData replaces the backing list and refreshes the view. Row
 * views are reused through a Holder stored as the view tag. The download button carries its row
 * position as a tag, and a click passes the row view, item and position to the registered
 * Callback. The pos and progress fields decide which row shows a progress bar and what value it
 * shows.
 */
package com.tordeno.maestroconsole.util;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.tordeno.maestroconsole.MainPage;
import com.tordeno.maestroconsole.R;
import com.tordeno.maestroconsole.bean.BgvInfo;
import com.tordeno.maestroconsole.bean.KaraokeInfo;
import com.tordeno.maestroconsole.bean.MusicItem;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class CustomAdapter extends BaseAdapter {

    /**
     * Raw list, so one adapter can hold KaraokeInfo, MusicItem or BgvInfo items; getView checks
     * each element's class before reading it.
     */
    List list = new ArrayList();
    int type;
    /**
     * Percentage shown on the row at pos. A value of 100 or more also hides that row's download
     * button.
     */
    int progress = -1;
    Context mContext;
    Callback callback;
    /**
     * Position of the row whose progress bar is visible. With -1 no row matches, so every bar
     * stays hidden.
     */
    int pos = -1;

    Holder holder = new Holder();

    public CustomAdapter(int type, Context context) {
        this.type = type;
        mContext = context;
    }

    /**
     * Leaves type at 0, which gives song rows.
     */
    public CustomAdapter(Context context) {
        mContext = context;
    }

    public void setCallback(Callback c) {
        callback = c;
    }

    /**
     * A null argument empties the current list in place. Otherwise the caller's list object itself
     * becomes the backing list.
     */
    public void setData(List l) {
        if (l == null) {
            list.clear();
        } else {
            list = l;
        }
        notifyDataSetChanged();
    }


    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row position serves as the id.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        if (convertView == null) {
            // each row view needs its own holder
            holder = new Holder();
            switch (type) {
                case 0:
                    convertView = LayoutInflater.from(mContext).inflate(R.layout.item_reserved, parent, false);
                    holder.number = (TextView) convertView.findViewById(R.id.item_number);
                    holder.name = (TextView) convertView.findViewById(R.id.item_name);
                    holder.artist = (TextView) convertView.findViewById(R.id.item_artist);
                    break;
                case 1:
                    // Final copy of the new row, so the click listener can hand the row view to
                    // the callback.
                    final View finalConvertView = convertView = LayoutInflater.from(mContext).inflate(R.layout.item_bgv, parent, false);
                    holder.icon = (ImageView) convertView.findViewById(R.id.item_icon);
                    holder.name = (TextView) convertView.findViewById(R.id.item_title);
                    holder.artist = (TextView) convertView.findViewById(R.id.item_desc);
                    holder.progress = (ProgressBar) convertView.findViewById(R.id.item_progress);
                    holder.download = (TextView) convertView.findViewById(R.id.item_download);
                    holder.download.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (callback != null) {
                                try {
                                    // The tag holds the position set on the latest getView, so a
                                    // recycled view reports the item it now shows. A missing tag
                                    // or a bad index is caught and logged.
                                    int inx = Integer.parseInt(v.getTag(R.string.bgv_download_tag).toString());
                                    callback.download(finalConvertView, (BgvInfo) CustomAdapter.this.list.get(inx), inx);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    MainPage.LOG("holder.download parse pos error");
                                }
                            }
                        }
                    });
                    break;
                // Any type other than 0 or 1 inflates the same layout as type 0.
                default:
                    convertView = LayoutInflater.from(mContext).inflate(R.layout.item_reserved, parent, false);
                    holder.number = (TextView) convertView.findViewById(R.id.item_number);
                    holder.name = (TextView) convertView.findViewById(R.id.item_name);
                    holder.artist = (TextView) convertView.findViewById(R.id.item_artist);
                    break;
            }
            convertView.setTag(holder);
        } else {
            holder = (Holder) convertView.getTag();
        }

        if (type == 1) {
            // Set on every call, not only when the row is inflated, because recycled rows move to
            // new positions.
            holder.download.setTag(R.string.bgv_download_tag, position);
        }

        if (list.size() > 0) {
            Object obj = list.get(position);
            switch (type) {
                case 0:
                    if (obj instanceof KaraokeInfo) {
                        // %6d pads the code on the left to six characters; for example, 42 becomes
                        // four spaces followed by 42.
                        holder.number.setText(String.format(Locale.getDefault(), "%6d", ((KaraokeInfo) obj).getCode()));
                        holder.name.setText(String.format(Locale.getDefault(), "%s", ((KaraokeInfo) obj).getName()));
                        holder.artist.setText(String.format(Locale.getDefault(), "%s", ((KaraokeInfo) obj).getArtist()));
                    } else if (obj instanceof MusicItem) {
                        holder.number.setText(String.format(Locale.getDefault(), "%6d", ((MusicItem) obj).getSongNumber()));
                        holder.name.setText(String.format(Locale.getDefault(), "%s", ((MusicItem) obj).getSongName()));
                        holder.artist.setText(String.format(Locale.getDefault(), "%s", ((MusicItem) obj).getSinger()));
                    }
                    break;
                case 1:
                    if (obj instanceof BgvInfo) {
                        // Decodes the thumbnail from disk each time the row is bound. A missing or
                        // unreadable file gives a null bitmap.
                        holder.icon.setImageBitmap(BitmapFactory.decodeFile(((BgvInfo) obj).getThumbPath()));
                        holder.name.setText(String.format(Locale.getDefault(), "%s", ((BgvInfo) obj).getTitle()));
                        holder.artist.setText(String.format(Locale.getDefault(), "%s", ((BgvInfo) obj).getDesc()));
                        File file = new File(((BgvInfo) obj).getBgvPath());

                        // The button is hidden once the video file exists at its local path.
                        if (file.exists()) {
                            holder.download.setVisibility(View.INVISIBLE);
                        } else {
                            holder.download.setVisibility(View.VISIBLE);
                        }
                        if (pos == position) {
                            holder.progress.setVisibility(View.VISIBLE);
                            holder.progress.setProgress(progress);

                            // Hides the button as soon as the reported progress reaches 100, even
                            // while the file check above still shows it.
                            if (progress >= 100) {
                                holder.download.setVisibility(View.INVISIBLE);
                            }
                        } else {
                            holder.progress.setVisibility(View.INVISIBLE);
                        }
                    }
                    break;
            }
        }

        return convertView;
    }

    class Holder {
        TextView number;
        TextView name;
        TextView artist;
        TextView download;
        ProgressBar progress;
        ImageView icon;
    }

    public interface Callback {
        void download(View view, BgvInfo bean, int position);
    }
}
