/*
 * Shows the recently played tracks in a list. Each time the fragment resumes, a background thread
 * fetches "History" from the server and turns every track into a Song. The title is split into
 * song and artist, and artwork is kept only when the stream is live. The finished list then
 * replaces the adapter's rows on the UI thread, using the activity saved in onAttach.
 */
package com.melnetor.mbe91b66fa;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SongHistoryContentFragment extends Fragment {
    Activity activity;
    View rootView;
    SongHistoryListAdapter songHistoryListAdapter;
    ArrayList<Song> songs = new ArrayList<>();

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Saved for runOnUiThread in getHistory; it stays null when the context is not an
        // Activity.
        if(context instanceof Activity)
        {
            this.activity = (Activity) context;
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.song_history, container, false);

        initListView();

        return rootView;
    }

    @Override
    public void onResume() {

        Log.d("RESUMING", "RESUMING");

        // Runs on every resume, so coming back to this screen fetches the history again.
        getHistory();

        super.onResume();
    }

    private void initListView(){
        // The adapter is given the songs list; getHistory later edits that list in place and calls
        // notifyDataSetChanged.
        songHistoryListAdapter = new SongHistoryListAdapter(rootView.getContext(), songs);

        ListView lvMain = rootView.findViewById(R.id.lvMain);

        lvMain.setAdapter(songHistoryListAdapter);
    }

    private void getHistory() {
        new Thread() {
            @Override
            public void run() {
                // The network call runs off the UI thread; a null response leaves the current rows
                // as they are.
                JSONObject jsonObject = APIManager.getDataFromServer("History");

                ConfigSingleton config = ConfigSingleton.getInstance();

                if(jsonObject != null){
                    try {

                        JSONArray jsonArray = jsonObject.getJSONArray("tracks");

                        // Filled here and swapped into the adapter's list on the UI thread, once
                        // every track has been read.
                        final ArrayList<Song> fetched = new ArrayList<>();

                        for(int i = 0; i < jsonArray.length(); i++){
                            JSONObject data = jsonArray.getJSONObject(i);

                            String[] temp;
                            String title = "";
                            String info = "";
                            int strLen = 0;

                            // "A - B" gives title B and info A, and "A - B - C" still gives title
                            // B. "A - " splits to just ["A"], so the title is A with no info.
                            if(data.getString("title").contains(" - ")){
                                temp = data.getString("title").split(" - ");
                                strLen = temp.length;

                                if(strLen != 0) {
                                    if (strLen != 1) {
                                        title = temp[1];
                                        info = temp[0];
                                    } else {
                                        title = temp[0];
                                    }
                                }
                            }else{
                                title = data.getString("title");
                            }

                            // The image URL is filled only for live; bigImageUrl and time are
                            // always empty here.
                            if(config.getLive()){
                                fetched.add(new Song(title, info, data.getString("artwork_url"), "", ""));
                            }else{
                                fetched.add(new Song(title, info, "", "", ""));
                            }

                        }

                        // The shared list is changed only on the UI thread, after every track has
                        // parsed.
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                songs.clear();
                                songs.addAll(fetched);
                                songHistoryListAdapter.notifyDataSetChanged();
                            }
                        });

                    } catch (JSONException e) {
                        // A malformed track stops the parse before the swap, so the previous rows
                        // stay on screen.
                        e.printStackTrace();
                    }

                }
            }
        }.start();
    }

}
