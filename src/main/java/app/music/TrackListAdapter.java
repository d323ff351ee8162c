/*
 * Adapts a list of TrackInfo objects to rows in one of two layouts chosen by displayMode. Mode 1
 * shows title, duration, album and artist; mode 2 shows title, track number and duration. The
 * constructor copies the list into items, and getCount and getView read only that copy. Rows are
 * recycled through a ViewHolder stored as the view tag, so the lookups by id happen once per
 * inflated row.
 */
package app.music;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.zennolor.asc.cse.lch.musicplayer4dp.R;

import java.util.ArrayList;

public class TrackListAdapter extends ArrayAdapter<TrackInfo> {
    Context context;
    int displayMode;
    public ArrayList<TrackInfo> items;
    int layoutId;

    static class ViewHolder {
        TextView album;
        TextView artist;
        TextView time;
        TextView title;
        TextView trackNumber;

        ViewHolder() {
        }
    }

    public TrackListAdapter(Context context, int itemLayoutId, ArrayList<TrackInfo> trackInfos, int displayMode) {
        super(context, itemLayoutId, trackInfos);
        this.layoutId = itemLayoutId;
        this.context = context;
        // Because this is a copy, later changes to the caller's list or to the superclass's list
        // do not change getCount.
        this.items = new ArrayList<>(trackInfos);
        this.displayMode = displayMode;
    }

    @Override
    public int getCount() {
        if (this.items != null) {
            return this.items.size();
        }
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View rowView = convertView;
        if (rowView == null) {
            // The context must be an Activity for its layout inflater; any other Context type
            // fails the cast.
            rowView = ((Activity) this.context).getLayoutInflater().inflate(this.layoutId, parent, false);
            ViewHolder viewHolder = new ViewHolder();
            // A displayMode other than 1 or 2 leaves every holder view null, and the row is
            // returned with no text set.
            switch (this.displayMode) {
                case 1:
                    viewHolder.title = (TextView) rowView.findViewById(R.id.tune_name);
                    viewHolder.time = (TextView) rowView.findViewById(R.id.tune_duration);
                    viewHolder.album = (TextView) rowView.findViewById(R.id.tune_album);
                    viewHolder.artist = (TextView) rowView.findViewById(R.id.tune_artist);
                    break;
                case 2:
                    viewHolder.title = (TextView) rowView.findViewById(R.id.tune_album_title);
                    viewHolder.trackNumber = (TextView) rowView.findViewById(R.id.tune_album_tracknumber);
                    viewHolder.time = (TextView) rowView.findViewById(R.id.tune_album_time);
                    break;
            }
            rowView.setTag(viewHolder);
        }
        TrackInfo trackInfo = null;
        // A bad position is caught and logged, which leaves trackInfo null, so the row is returned
        // unbound and may still show a recycled row's text.
        try {
            trackInfo = this.items.get(position);
        } catch (NullPointerException | ArrayIndexOutOfBoundsException e) {
            e.printStackTrace();
        } catch (IndexOutOfBoundsException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        ViewHolder holder = null;
        if (trackInfo != null) {
            holder = (ViewHolder) rowView.getTag();
        }
        if (holder != null) {
            switch (this.displayMode) {
                case 1:
                    holder.title.setText(trackInfo.title);
                    holder.time.setText(MusicUtils.formatDuration(trackInfo.duration));
                    holder.album.setText(trackInfo.album);
                    // The artist gets a leading dash, so an artist named Foo shows as - Foo after
                    // the album text.
                    holder.artist.setText(" - " + trackInfo.artist);
                    break;
                case 2:
                    holder.title.setText(trackInfo.title);
                    holder.time.setText(MusicUtils.formatDuration(trackInfo.duration));
                    holder.trackNumber.setText(String.valueOf(trackInfo.track));
                    break;
            }
        }
        return rowView;
    }
}
