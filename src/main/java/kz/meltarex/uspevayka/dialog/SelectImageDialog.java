/*
 * Shows a grid of built-in images plus an entry that calls the host MainActivity's
 * showSelectImage(false), and passes the chosen Bitmap to a listener. The listener travels as a
 * Parcelable in the arguments together with the image type and column count, and onCreate reads
 * all three back. A grid tap or an OK crop result hands a bitmap to the listener and closes the
 * dialog. A result carrying neither a URI nor a bitmap leaves the dialog open.
 */
package kz.meltarex.uspevayka.dialog;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.theartofdev.edmodo.cropper.CropImage;

import kz.meltarex.uspevayka.R;
import kz.meltarex.uspevayka.activity.MainActivity;
import kz.meltarex.uspevayka.adapter.ImageAdapter;
import kz.meltarex.uspevayka.helper.ImageHelper;
import kz.meltarex.uspevayka.helper.ItemClickSupport;

public class SelectImageDialog extends DialogFragment {
	public static final String TAG = "SelectTaskImageDialogFragment";

	private static final String ARG_LISTENER = "arg_listener";
	private static final String ARG_IMAGE_TYPES = "arg_images_type";
    private static final String ARG_IMAGE_PER_LINE = "arg_images_per_line";

	private ImageSelectedListener mImageSelectedListener;

	/**
	 * These defaults apply only when the arguments lack their keys, and newInstance always sets
	 * both.
	 */
	private String mImageTypes = "type_tasks";

    private int mNumberOfColumns = 3;

	ImageAdapter mImageAdapter;

	public static SelectImageDialog newInstance(ImageSelectedListener listener, String adapterImagesType, int imagesPerLine) {
		Bundle args = new Bundle();
		args.putParcelable(ARG_LISTENER, listener);
		args.putString(ARG_IMAGE_TYPES, adapterImagesType);
        args.putInt(ARG_IMAGE_PER_LINE, imagesPerLine);
		SelectImageDialog selectImageDialog = new SelectImageDialog();
		selectImageDialog.setArguments(args);

		return selectImageDialog;
	}

	/**
	 * Because it extends Parcelable, the listener can be stored in the fragment's arguments and is
	 * restored with them when the fragment is recreated.
	 */
	public interface ImageSelectedListener extends Parcelable {
		void onImageSelected(Bitmap image);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mImageSelectedListener = getArguments().getParcelable(ARG_LISTENER);
		if (getArguments().containsKey(ARG_IMAGE_TYPES)) {
			mImageTypes = getArguments().getString(ARG_IMAGE_TYPES);
		}
		if (getArguments().containsKey(ARG_IMAGE_PER_LINE)) {
            mNumberOfColumns = getArguments().getInt(ARG_IMAGE_PER_LINE);
		}
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_image, null);

		LinearLayout llSelectFromGallery = view.findViewById(R.id.llSelectFromGallery);
		// The host must be MainActivity; any other activity makes this cast throw
		// ClassCastException.
		llSelectFromGallery.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				((MainActivity)getActivity()).showSelectImage(false);
			}
		});

		RecyclerView recyclerView = view.findViewById(R.id.rvImages);
		recyclerView.setLayoutManager(new GridLayoutManager(getActivity(), mNumberOfColumns));

		// A null type can still arrive, since newInstance stores whatever string it is given and
		// onCreate copies it whenever the key exists. Here null falls back to type_tasks.
		mImageAdapter = new ImageAdapter(getActivity(), mImageTypes != null ? mImageTypes : "type_tasks");
		recyclerView.setAdapter(mImageAdapter);

		ItemClickSupport.addTo(recyclerView).setOnItemClickListener(new ItemClickSupport.OnItemClickListener() {
			@Override
			public void onItemClicked(RecyclerView recyclerView, int position, View v) {
				// The adapter's item at the tapped position goes straight to the listener, and the
				// dialog closes.
				mImageSelectedListener.onImageSelected(mImageAdapter.getItem(position));
				dismiss();
			}
		});
		return view;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any other result code, such as a cancelled crop, is ignored and the dialog stays open.
		if (resultCode == Activity.RESULT_OK) {
			CropImage.ActivityResult result = CropImage.getActivityResult(data);
			Bitmap bitmap = null;
			// if image is selected from gallery, returned URI will be not null
			if (result.getUri() != null) {
				// The URI's file path is decoded through ImageHelper.decodeFile, which is given
				// 256; a null decode leaves the dialog open.
				bitmap = ImageHelper.decodeFile(result.getUri().getPath(), 256);
			} else if (result.getBitmap() != null) { // if photo is taken, returned bitmap will be not null
				bitmap = result.getBitmap();
			}
			if (bitmap != null) {
				mImageSelectedListener.onImageSelected(bitmap);
				dismiss();
			}
		}
	}
}
