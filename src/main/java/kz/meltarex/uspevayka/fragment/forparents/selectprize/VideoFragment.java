/*
 * Lets a parent choose YouTube playlists or single videos from one channel as a prize, and turns
 * that choice into a prize string or restores it from one. Creating the view builds a Volley queue
 * and requests the channel's playlists. Tapping a playlist requests its items. The video ids from
 * those items are joined into a third request that fetches titles, thumbnails and durations.
 * Parsed results go into the static lists of YouTubeContent, after which the matching adapter is
 * notified. The visibility of the two lists and of the back arrow serves as the mode state, and
 * the select-all box, the details callback and getPrizeString all read it.
 */
package kz.meltarex.uspevayka.fragment.forparents.selectprize;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.AppCompatSpinner;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kz.meltarex.uspevayka.R;
import kz.meltarex.uspevayka.adapter.PlaylistsAdapter;
import kz.meltarex.uspevayka.adapter.VideoAdapter;
import kz.meltarex.uspevayka.fragment.forparents.grouptaskdialog.PrizeFragment;
import kz.meltarex.uspevayka.helper.ItemClickSupport;
import kz.meltarex.uspevayka.model.YouTubeContent;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VideoFragment extends Fragment implements PrizeFragment.PrizeSetListener, Serializable {

    /**
     * URL pieces and JSON keys that are concatenated into YouTube Data API v3 requests, plus the
     * prefixes of the prize string. No page token is ever sent, so each request reads at most the
     * 50 items allowed by maxResults.
     */
    private static final String ARG_KEY = "&key=",
            ARG_PLAYLIST_URL = "https://www.googleapis.com/youtube/v3/playlists?part=snippet",
            ARG_CHANNEL_ID = "&channelId=",
            ARG_MEDIUM = "medium",
            ARG_MAX_RESULT = "&maxResults=50",
            ARG_THUMBNAILS = "thumbnails",
            ARG_URL = "url",
            ARG_LOCALIZED = "localized",
            ARG_TITLE = "title",
            ARG_SNIPPET = "&part=snippet%2CcontentDetails",
            ARG_VIDEOS_URL = "https://www.googleapis.com/youtube/v3/playlistItems?playlistId=",
            ARG_VIDEO_ID = "videoId",
            ARG_CONTENT_DETAILS = "contentDetails",
            ARG_VIDEO_DETAILS_URL = "https://www.googleapis.com/youtube/v3/videos/?id=",
            ARG_ID = "id",
            ARG_SNIPPET_ITEM = "snippet",
            ARG_VIDEO_DURATION = "duration",
            ARG_ITEMS = "items",

    PREFIX_VIDEO = "video:", PREFIX_RANDOM = "random:", PREFIX_ORDER = "order:", PREFIX_PLAYLISTS =
            "playlists:",   PREFIX_VIDEOS = "videos:";


    private ProgressBar mProgressBar;
    /**
     * Only one of these lists is shown at a time, and while a request is loading both are hidden;
     * the other methods use their visibility to tell which mode is active.
     */
    private RecyclerView mRvPlaylists, mRvVideos;
    private RequestQueue mQueue;
    private PlaylistsAdapter mPlaylistsAdapter;
    private VideoAdapter mVideoAdapter;
    private AppCompatSpinner mSelectOrder;
    private CheckBox mCbSelectAll;
    /**
     * Visible only between a playlist tap and a return to playlists, which makes it the marker
     * that isShowingVideos relies on.
     */
    private ImageView mBackToPlaylists;

    public VideoFragment() {
    }

    /**
     * Acts only in videos mode (including while a playlist's videos are still loading); in
     * playlists mode it does nothing.
     */
    public void onBackPressed() {
        if (isShowingVideos()) {
            setPlaylistsMode();
        }
    }

    /**
     * Both lists are GONE while loading, yet the arrow is already VISIBLE, so this is true during
     * a video load. Trace: a tap runs setLoading, then loadVideos shows the arrow, so this gives
     * true. If back is pressed before the details arrive, the playlists list becomes visible and
     * the arrow invisible, so this gives false.
     */
    private boolean isShowingVideos() {
        return mBackToPlaylists.getVisibility() == View.VISIBLE &&
                mRvPlaylists.getVisibility() != View.VISIBLE;
    }

    /**
     * The playlists list is made visible before setChecked(false), so the checkbox listener sends
     * its selectAll(false) to the playlists adapter and not to the videos adapter.
     */
    private void setPlaylistsMode() {
        mRvVideos.setVisibility(View.GONE);
        mRvPlaylists.setVisibility(View.VISIBLE);
        mPlaylistsAdapter.getSelectedPositions().clear();
        mPlaylistsAdapter.notifyDataSetChanged();
        mBackToPlaylists.setVisibility(View.INVISIBLE);
        mCbSelectAll.setText(R.string.all_playlists);
        mCbSelectAll.setChecked(false);
    }

    /**
     * Clears selections left from an earlier playlist, so old positions don't carry over onto a
     * new video list.
     */
    private void setVideosMode() {
        mRvVideos.setVisibility(View.VISIBLE);
        mVideoAdapter.getSelectedPositions().clear();
        mVideoAdapter.notifyDataSetChanged();
    }

    /**
     * Neither list is shown again by setLoadingComplete, which only hides the bar; the mode
     * methods decide which list comes back.
     */
    private void setLoading() {
        mProgressBar.setVisibility(View.VISIBLE);
        mRvPlaylists.setVisibility(View.GONE);
        mRvVideos.setVisibility(View.GONE);
    }

    private void setLoadingComplete() {
        mProgressBar.setVisibility(View.GONE);
    }


    /**
     * The views and both adapters are set up before loadPlaylists runs, because its callbacks use
     * all of them.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_video, container, false);

        mProgressBar = (ProgressBar) view.findViewById(R.id.pbLoadingVideo);

        mBackToPlaylists = (ImageView) view.findViewById(R.id.backToPlaylists);
        mBackToPlaylists.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        // Position 0 means random and position 1 means in order; getPrizeString and setupPrize
        // both depend on this order of the two entries.
        mSelectOrder = (AppCompatSpinner) view.findViewById(R.id.spSelectOrder);
        List<String> playInOrder = new ArrayList<>();
        playInOrder.add(getString(R.string.play_randomly));
        playInOrder.add(getString(R.string.play_by_order));
        ArrayAdapter<String> orderAdapter = new ArrayAdapter<>(getActivity(),
                R.layout.spinner_text_style, playInOrder);
        orderAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mSelectOrder.setAdapter(orderAdapter);

        mCbSelectAll = (CheckBox) view.findViewById(R.id.cbSelectAll);
        // The box routes to whichever list is visible; while loading, both lists are hidden, so a
        // change then reaches neither adapter.
        mCbSelectAll.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (mRvPlaylists.getVisibility() == View.VISIBLE && mPlaylistsAdapter != null) {
                    mPlaylistsAdapter.selectAll(b);
                } else if (mRvVideos.getVisibility() == View.VISIBLE && mVideoAdapter != null) {
                    mVideoAdapter.selectAll(b);
                }
            }

        });

        // Both adapters get the checkbox, presumably so they can reflect selection state on it.
        mPlaylistsAdapter = new PlaylistsAdapter(getActivity(), mCbSelectAll);
        mVideoAdapter = new VideoAdapter(getActivity(), mCbSelectAll);

        mRvPlaylists = (RecyclerView) view.findViewById(R.id.rvPlaylists);
        mRvPlaylists.setLayoutManager(new LinearLayoutManager(getActivity()));
        mRvPlaylists.setAdapter(mPlaylistsAdapter);

        mRvVideos = (RecyclerView) view.findViewById(R.id.rvVideos);
        mRvVideos.setLayoutManager(new LinearLayoutManager(getActivity()));
        mRvVideos.setAdapter(mVideoAdapter);

        mRvPlaylists.addOnItemTouchListener(ItemClickSupport.getItemTouchListener());
        mRvVideos.addOnItemTouchListener(ItemClickSupport.getItemTouchListener());

        // A new queue is made for each created view; onDestroyView cancels and stops it.
        mQueue = Volley.newRequestQueue(getActivity());

        loadPlaylists();

        return view;
    }

    /**
     * Drops the requests still on their way, so no answer reaches a fragment that has left, and
     * stops this view's queue; the next view starts its own.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mQueue.cancelAll(new RequestQueue.RequestFilter() {
            @Override
            public boolean apply(Request<?> request) {
                // Accepting every request cancels all pending playlist, item and detail requests
                // together.
                return true;
            }
        });
        mQueue.stop();
    }

    /**
     * Builds playlists?part=snippet plus channelId, maxResults=50 and key, all taken from string
     * resources, and sends it on this view's queue.
     */
    private void loadPlaylists() {
        final String urlGetPlayListsFromChannel = ARG_PLAYLIST_URL + ARG_CHANNEL_ID +
                getResources().getString(R.string.VIDEOS_CHANNEL_ID) + ARG_MAX_RESULT + ARG_KEY
                + getResources().getString(R.string.DEVELOPER_KEY);

        StringRequest requestPlayLists = new StringRequest(Request.Method.GET,
                urlGetPlayListsFromChannel,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {

                        // The static list is cleared before parsing, so a reload replaces the
                        // playlists rather than appending duplicates.
                        YouTubeContent.clearPlaylists();

                        mProgressBar.setVisibility(View.GONE);

                        // A missing required key throws, which ends the loop; playlists parsed
                        // before that point stay in the list and are still shown.
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            JSONArray itemsArray = jsonObject.getJSONArray(ARG_ITEMS);
                            for (int i = 0; i < itemsArray.length(); i++) {
                                JSONObject item = itemsArray.getJSONObject(i);
                                String id = item.optString(ARG_ID);
                                JSONObject snippet = item.getJSONObject(ARG_SNIPPET_ITEM);
                                // The playlist title comes from snippet.localized.title;
                                // getJSONObject throws when localized is missing, while optString
                                // returns an empty title when only the title is absent.
                                String title = snippet.getJSONObject(ARG_LOCALIZED).optString
                                        (ARG_TITLE);
                                String thumbnailMediumURL = snippet.getJSONObject(ARG_THUMBNAILS)
                                        .getJSONObject(ARG_MEDIUM).optString(ARG_URL);
                                YouTubeContent.YouTubePlaylist playlist = new YouTubeContent
                                        .YouTubePlaylist(id, title, thumbnailMediumURL);
                                YouTubeContent.addPlaylist(playlist);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        mPlaylistsAdapter.notifyDataSetChanged();
                        // The click handler is attached only once a playlists response has
                        // arrived; a tap hides both lists and starts loading that playlist's
                        // videos.
                        ItemClickSupport.addTo(mRvPlaylists).setOnItemClickListener(
                                new ItemClickSupport.OnItemClickListener() {
                                    @Override
                                    public void onItemClicked(RecyclerView recyclerView,
                                                              int position, View v) {
                                        setLoading();
                                        loadVideos(mPlaylistsAdapter.getItem(position).id);
                                    }
                                });
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        setLoadingComplete();
                        if (getActivity() != null) {
                            Toast.makeText(getActivity(), R.string.playlists_are_not_uploaded,
                                    Toast.LENGTH_SHORT).show();
                        }
                    }
                });
        mQueue.add(requestPlayLists);
    }

    /**
     * The arrow and the all-videos label are set at once, before any response arrives, so the
     * fragment already counts as showing videos while the requests run.
     */
    private void loadVideos(String playlistID) {

        mBackToPlaylists.setVisibility(View.VISIBLE);
        mCbSelectAll.setText(R.string.all_videos);
        // Example: playlistItems?playlistId=P&maxResults=50&part=snippet%2CcontentDetails&key=K
        // requests up to 50 items of playlist P with their contentDetails.
        final String urlGetPlaylistItems = ARG_VIDEOS_URL + playlistID
                + ARG_MAX_RESULT + ARG_SNIPPET + ARG_KEY
                + getResources().getString(R.string.DEVELOPER_KEY);

        StringRequest videosRequest = new StringRequest(Request.Method.GET, urlGetPlaylistItems,

                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {

                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            JSONArray itemsArray = jsonObject.getJSONArray(ARG_ITEMS);
                            // Trace for ids a, b, c: the loop builds "a%2Cb%2Cc", with no
                            // separator after the last id; an empty items array gives an empty
                            // string.
                            String videoIDs = "";
                            for (int i = 0; i < itemsArray.length(); i++) {
                                JSONObject item = itemsArray.getJSONObject(i);
                                String videoID = item.getJSONObject(ARG_CONTENT_DETAILS)
                                        .optString(ARG_VIDEO_ID);
                                // ids are joined with an url-encoded comma
                                videoIDs += videoID + (i == itemsArray.length() - 1 ? "" : "%2C");
                            }
                            // The details request is chained here, so the progress bar stays up
                            // until the details response or an error arrives.
                            loadVideoDetails(videoIDs);

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        setLoadingComplete();
                        if (getActivity() != null) {
                            Toast.makeText(getActivity(),
                                    R.string.videos_are_not_uploaded, Toast.LENGTH_SHORT).show();
                        }
                    }
                });

        mQueue.add(videosRequest);
    }

    /**
     * Requests videos?id=<joined ids> with snippet and contentDetails, because the item list alone
     * lacks durations.
     */
    private void loadVideoDetails(String videoIDs) {

        String urlGetVideoDetails = ARG_VIDEO_DETAILS_URL + videoIDs
                + ARG_SNIPPET + ARG_KEY + getResources().getString(R.string.DEVELOPER_KEY);

        StringRequest detailsRequest =
                new StringRequest(Request.Method.GET, urlGetVideoDetails,
                        new Response.Listener<String>() {
                            @Override
                            public void onResponse(String response) {
                                // The bar is hidden before the mode check, so it goes away even
                                // when the response is dropped.
                                setLoadingComplete();
                                // Back to playlists before the details came: they are not shown.
                                if (!isShowingVideos()) {
                                    return;
                                }
                                // Clearing happens only after the mode check, so a dropped
                                // response leaves the stored videos as they were.
                                YouTubeContent.clearVideos();
                                // Both lists are still GONE at this point, so the listener reaches
                                // neither adapter; this only resets the box itself.
                                mCbSelectAll.setChecked(false);
                                try {
                                    JSONObject jsonObject = new JSONObject(response);
                                    JSONArray itemsArray = jsonObject.getJSONArray(ARG_ITEMS);
                                    for (int i = 0; i < itemsArray.length(); i++) {
                                        JSONObject item = itemsArray.getJSONObject(i);
                                        String id = item.optString(ARG_ID);
                                        JSONObject snippet = item.getJSONObject(ARG_SNIPPET_ITEM);

                                        // Videos use snippet.title, while playlists use the
                                        // localized title.
                                        String title = snippet.optString(ARG_TITLE);
                                        String thumbnailMediumURL = snippet.getJSONObject
                                                (ARG_THUMBNAILS).getJSONObject(ARG_MEDIUM)
                                                .optString(ARG_URL);

                                        // The API gives the duration as ISO 8601 text;
                                        // YouTubeContent converts it before it is stored on the
                                        // video.
                                        String duration = item.getJSONObject(ARG_CONTENT_DETAILS)
                                                .optString(ARG_VIDEO_DURATION);

                                        YouTubeContent.YouTubeVideo video = new YouTubeContent
                                                .YouTubeVideo(id, title, thumbnailMediumURL,
                                                YouTubeContent.getDurationFromYoutubeVideo(duration));

                                        YouTubeContent.addVideo(video);
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                // Shows the video list and clears its old selections only after
                                // all videos have been added.
                                setVideosMode();
                                // Each load installs a fresh listener; a tap toggles that position
                                // through the adapter's clickedOn.
                                ItemClickSupport.addTo(mRvVideos).setOnItemClickListener(
                                        new ItemClickSupport.OnItemClickListener() {
                                            @Override
                                            public void onItemClicked(RecyclerView recyclerView,
                                                                      int position, View v) {
                                                mVideoAdapter.clickedOn(position);
                                            }
                                        });

                            }
                        }
                        ,
                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                setLoadingComplete();
                                if (getActivity() != null) {
                                    Toast.makeText(getActivity(), R.string.videos_are_not_uploaded,
                                            Toast.LENGTH_SHORT).show();
                                }
                            }
                        });
        mQueue.add(detailsRequest);
    }

    /**
     * Splits the saved string on ':' and reads the first field as the play order and the second as
     * the kind of selection.
     */
    @Override
    public void setupPrize(String prize) {

        if (prize != null) {
            String[] splitString = prize.split(":");

            // Only a string whose first field is exactly random or order moves the spinner; any
            // other first field leaves it unchanged.
            if (splitString.length > 0 && mSelectOrder != null) {
                if (splitString[0].equals("random")) {
                    mSelectOrder.setSelection(0);
                } else if (splitString[0].equals("order")) {
                    mSelectOrder.setSelection(1);
                }
            }

            if (splitString.length > 1) {
                ArrayList<String> urls = new ArrayList<>();
                // Every field after the first, including the kind name, goes into urls; an id is
                // found only if it stands as its own ':'-separated field.
                urls.addAll(Arrays.asList(splitString).subList(1, splitString.length));
                switch (splitString[1]) {
                    // Trace for "random:playlists:A:B": the spinner goes to 0, urls becomes
                    // [playlists, A, B], and playlists A and B have their indexes in
                    // PLAYLIST_ITEMS added as selected. Only playlists already loaded when this
                    // runs can match, and a second field of videos selects nothing.
                    case "playlists":

                        for (YouTubeContent.YouTubePlaylist playlist :
                                YouTubeContent.PLAYLIST_ITEMS) {
                            if (urls.contains(playlist.id)) {
                                mPlaylistsAdapter.getSelectedPositions()
                                        .add(YouTubeContent.PLAYLIST_ITEMS.indexOf(playlist));
                            }
                        }
                        break;
                }

            }
        }
    }

    /**
     * Reads whichever list is visible and has at least one selection; if neither does, for example
     * while loading, it returns null. Example: spinner at 1 with videos selected gives
     * "video:order:videos:" followed by the adapter's id text.
     */
    @Override
    public String getPrizeString() {
        // video:random:playlists:***|video:random:videos:***
        String returnString = PREFIX_VIDEO + (mSelectOrder.getSelectedItemPosition() == 0 ?
                PREFIX_RANDOM : PREFIX_ORDER);

        if (mRvPlaylists.getVisibility() == View.VISIBLE
                && mPlaylistsAdapter.getSelectedPositions().size() != 0) {
            return returnString + PREFIX_PLAYLISTS + mPlaylistsAdapter.getPlaylistsIdsInString();
        } else if (mRvVideos.getVisibility() == View.VISIBLE
                && mVideoAdapter.getSelectedPositions().size() != 0) {
            return returnString + PREFIX_VIDEOS + mVideoAdapter.getVideoIdsInString();
        }
        return null;
    }
}
