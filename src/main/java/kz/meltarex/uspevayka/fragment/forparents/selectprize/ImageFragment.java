/*
 * Lets the user pick one image prize from a sideways-scrolling grid. The grid can also receive
 * images loaded from storage or returned by an image-cropping activity. The adapter created in
 * onCreate holds the bitmaps and one selected position, -1 for none, which clicks, saved state and
 * getPrizeString share. setupPrize loads a stored image on a background thread and hands it to the
 * adapter on the UI thread. getPrizeString writes the selected bitmap to a file named by the
 * current time and returns "image:" plus that name.
 */
package kz.meltarex.uspevayka.fragment.forparents.selectprize;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.theartofdev.edmodo.cropper.CropImage;

import java.io.Serializable;
import java.util.Calendar;

import kz.meltarex.uspevayka.R;
import kz.meltarex.uspevayka.activity.MainActivity;
import kz.meltarex.uspevayka.adapter.ImageAdapter;
import kz.meltarex.uspevayka.fragment.forparents.grouptaskdialog.PrizeFragment;
import kz.meltarex.uspevayka.helper.ImageHelper;
import kz.meltarex.uspevayka.helper.ItemClickSupport;

public class ImageFragment extends Fragment implements PrizeFragment.PrizeSetListener, Serializable {
    public static final String TAG = "ImageFragment";

    private static final String ARG_POSITION = "arg_position";
    private static final String PRIZE_PREFIX_IMAGE = "image:";
    private ImageAdapter mImageAdapter;

    public ImageFragment() {
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mImageAdapter = new ImageAdapter(getActivity(), "type_prize");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_image, container, false);

        LinearLayout llSelectFromGallery = (LinearLayout) rootView.findViewById(R.id.llSelectFromGallery);
        // Picking is passed to MainActivity.showSelectImage(false), so the host must be a
        // MainActivity or the cast throws ClassCastException.
        llSelectFromGallery.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainActivity) getActivity()).showSelectImage(false);
            }
        });

        RecyclerView rvImages = (RecyclerView) rootView.findViewById(R.id.rvImages);
        final int numberOfColumns = 3;
        // Span count means rows in a HORIZONTAL grid, giving three rows that scroll sideways.
        rvImages.setLayoutManager(new GridLayoutManager(getActivity(), numberOfColumns, GridLayoutManager.HORIZONTAL, false));
        rvImages.setAdapter(mImageAdapter);
        ItemClickSupport.addTo(rvImages).setOnItemClickListener(new ItemClickSupport.OnItemClickListener() {
            @Override
            public void onItemClicked(RecyclerView recyclerView, int position, View v) {
                // Tapping the selected item sets -1, and tapping any other item selects it.
                mImageAdapter.setSelectedPosition(position == mImageAdapter.getSelectedPosition() ? -1 : position);
            }
        });

        return rootView;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mImageAdapter != null) {
            outState.putInt(ARG_POSITION, mImageAdapter.getSelectedPosition());
        }
    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        if (savedInstanceState != null && savedInstanceState.containsKey(ARG_POSITION)) {
            mImageAdapter.setSelectedPosition(savedInstanceState.getInt(ARG_POSITION));
        }
    }

    @Override
    public void setupPrize(final String prizeString) {
        // Taken here, as getActivity() is null once the dialog is closed while the image loads
        final Activity activity = getActivity();
        // AsyncTask.execute runs the Runnable on AsyncTask's shared serial executor, so loading
        // the file does not block the UI thread.
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                final Bitmap bitmap = new ImageHelper(activity).setFileName(prizeString).load();

                // Checked after loading because the fragment may have been detached in the
                // meantime; the bitmap is then dropped. The adapter is changed only on the UI
                // thread, through runOnUiThread.
                if (getActivity() != null && mImageAdapter != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mImageAdapter.addItem(bitmap);
                        }
                    });
                }
            }
        });
    }

    @Override
    public String getPrizeString() {
        if (mImageAdapter != null && mImageAdapter.getSelectedPosition() != -1) {
            // The current time in milliseconds is the file name. For example, 1500000000000 saves
            // under "1500000000000" and returns "image:1500000000000". Each call saves again under
            // the time at which it runs.
            Calendar calendar = Calendar.getInstance();
            final long timeInMillis = calendar.getTimeInMillis();
            ImageHelper imageHelper = new ImageHelper(getActivity());
            imageHelper.setFileName(Long.toString(timeInMillis)).save(mImageAdapter.getItem(mImageAdapter.getSelectedPosition()));
            return PRIZE_PREFIX_IMAGE + timeInMillis;
        } else {
            return null;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled results are ignored. A result URI is tried first and decoded from its file
        // path by ImageHelper.decodeFile. A bitmap carried in the result is the fallback, and
        // nothing is added when both are missing.
        if (resultCode == Activity.RESULT_OK) {
            CropImage.ActivityResult result = CropImage.getActivityResult(data);
            Bitmap bitmap = null;
            if (result.getUri() != null) {
                bitmap = ImageHelper.decodeFile(result.getUri().getPath(), 512);
            } else if (result.getBitmap() != null) {
                bitmap = result.getBitmap();
            }

            if (bitmap != null) {
                mImageAdapter.addItem(bitmap);
            }
        }
    }
}
