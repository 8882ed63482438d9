/*
 * Supplies list rows for a list of Song objects. Each row is a reused or newly inflated song_item
 * view, filled with the song's title, artist and time, while its image URL goes to an ImageLoader
 * that is built, with its cache cleared, together with the adapter.
 */
package com.melnetor.mbe91b66fa;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

public class SongHistoryListAdapter extends BaseAdapter {
    Context ctx;
    LayoutInflater lInflater;
    /**
     * Same list object the caller passed in, not a copy, read afresh by getCount and getView.
     */
    ArrayList<Song> objects;
    public ImageLoader imageLoader;


    SongHistoryListAdapter(Context context, ArrayList<Song> listSong) {
        ctx = context;
        objects = listSong;
        lInflater = (LayoutInflater) ctx
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        imageLoader = new ImageLoader();
        //Очистка кэша изображений при создании адаптера
        imageLoader.clearCache();

    }


    @Override
    public int getCount() {
        return objects.size();
    }

    @Override
    public Object getItem(int position) {
        return objects.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids follow list order, not song identity.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        View view = convertView;
        // Inflates only when the list view offers no recycled row to reuse.
        if (view == null) {
            view = lInflater.inflate(R.layout.song_item, parent, false);
        }

        if(position < getCount())

        {
            Song song = getSong(position);

                // For a null song a recycled row keeps whatever it last showed.
                if(song != null)

                {
                    ((TextView) view.findViewById(R.id.songTitle)).setText(song.title);
                    ((TextView) view.findViewById(R.id.songArtist)).setText(song.artist);
                    ((TextView) view.findViewById(R.id.songTime)).setText(song.time);
                    imageLoader.DisplayImage(song.imageUrl, view.findViewById(R.id.songImage), R.drawable.avatar);
                }
         }
        return view;
    }

    Song getSong(int position)
    {
        return ((Song) getItem(position));
    }


}
