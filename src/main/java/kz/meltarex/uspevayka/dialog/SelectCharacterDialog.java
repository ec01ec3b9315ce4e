/*
 * Shows a horizontally scrolling, scaled carousel of characters in an alert dialog and reports the
 * chosen one to the host context, which must implement CharacterSelectedListener. newInstance can
 * store an earlier choice's id. onCreate reads it back, and onCreateDialog uses it to pre-scroll
 * the carousel and to decide whether a Cancel button appears. Each change of the centred item
 * updates the adapter's selected position and enables Select only for an enabled character. Select
 * notifies the listener, merges a timestamped entry into that character's Firestore document and
 * closes the dialog.
 */
package kz.meltarex.uspevayka.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;

import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.SetOptions;
import com.yarolegovich.discretescrollview.DiscreteScrollView;
import com.yarolegovich.discretescrollview.transform.Pivot;
import com.yarolegovich.discretescrollview.transform.ScaleTransformer;

import java.util.Calendar;
import java.util.HashMap;

import kz.meltarex.uspevayka.R;
import kz.meltarex.uspevayka.adapter.CharacterSelectorAdapter;
import kz.meltarex.uspevayka.helper.ItemClickSupport;

public class SelectCharacterDialog extends DialogFragment {
	public static final String TAG = "SelectCharacterDialogFragment";
	public static final String ARG_PREVIOUS_CHARACTER_ID = "arg_previous_character_id";

	private static final String COLLECTION_CHARACTERS = "characters";

	private CharacterSelectedListener mCharacterSelectedListener;
	/**
	 * Created in onCreateDialog, so getCharacterSelectorAdapter returns null before the dialog has
	 * been built.
	 */
	private CharacterSelectorAdapter mCharacterSelectorAdapter;
	/**
	 * Null means no earlier choice: the carousel is not pre-scrolled and the dialog gets no Cancel
	 * button.
	 */
	private String previousCharacterId;

	public static SelectCharacterDialog newInstance(String previousCharacterID) {
		SelectCharacterDialog selectCharacterDialog = new SelectCharacterDialog();

		// A null id leaves the fragment without arguments, which onCreate treats the same as
		// having no previous character.
		if (previousCharacterID != null) {
			Bundle args = new Bundle();
			args.putString(ARG_PREVIOUS_CHARACTER_ID, previousCharacterID);
			selectCharacterDialog.setArguments(args);
		}

		return selectCharacterDialog;
	}

	public interface CharacterSelectedListener {
		void onCharacterSelected(kz.meltarex.uspevayka.model.Character character);
	}

	/**
	 * A host that does not implement the listener fails here at attach time, with a message naming
	 * the host, rather than later when Select is pressed.
	 */
	private void attach(Context context) {
		try {
			mCharacterSelectedListener = (CharacterSelectedListener) context;
		} catch (ClassCastException e) {
			throw new ClassCastException(context.toString() + " must implement CharacterSelectedListener");
		}
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		attach(context);
	}

	// if SDK int < API 23
	@SuppressWarnings("deprecation")
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The cast is repeated here only below API 23 (M); from M on, only onAttach(Context) sets
		// the listener.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			attach(activity);
		}
	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (getArguments() != null && getArguments().containsKey(ARG_PREVIOUS_CHARACTER_ID)) {
			previousCharacterId = getArguments().getString(ARG_PREVIOUS_CHARACTER_ID);
		}
	}

	@NonNull
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.select_character);

		View container = getActivity().getLayoutInflater().inflate(R.layout.dialog_select_character, null);

		final DiscreteScrollView charactersPicker = container.findViewById(R.id.characterPicker);

		mCharacterSelectorAdapter = new CharacterSelectorAdapter(getActivity());
		charactersPicker.setAdapter(mCharacterSelectorAdapter);
		charactersPicker.setItemTransformer(
				new ScaleTransformer.Builder()
						.setMaxScale(1.0f)
						.setMinScale(0.7f)
						.setPivotX(Pivot.X.CENTER)
						.setPivotY(Pivot.Y.CENTER)
						.build());
		// Jumps without animation to the stored character's adapter position, so the dialog opens
		// on the earlier choice.
		if(previousCharacterId != null){
			charactersPicker.scrollToPosition(mCharacterSelectorAdapter.getPositionById(previousCharacterId));
		}

		// A tap only brings the tapped item to the centre; the item-changed listener below then
		// makes it the selection.
		ItemClickSupport.addTo(charactersPicker).setOnItemClickListener(new ItemClickSupport.OnItemClickListener() {
			@Override
			public void onItemClicked(RecyclerView recyclerView, int position, View v) {
				charactersPicker.smoothScrollToPosition(position);
			}
		});

		charactersPicker.addOnItemChangedListener(new DiscreteScrollView.OnItemChangedListener<RecyclerView.ViewHolder>() {
			@Override
			public void onCurrentItemChanged(@Nullable RecyclerView.ViewHolder viewHolder, int adapterPosition) {
				// Only a position that differs from the adapter's selection is handled, so a
				// repeat notification for the already selected item does nothing.
				if (adapterPosition != mCharacterSelectorAdapter.getSelectedPosition()) {
					mCharacterSelectorAdapter.setSelectedPosition(adapterPosition);
					charactersPicker.smoothScrollToPosition(adapterPosition);
					// set positive button enabled/disabled
					((AlertDialog) getDialog()).getButton(AlertDialog.BUTTON_POSITIVE)
							.setEnabled(mCharacterSelectorAdapter.isCharacterEnabled(adapterPosition));
				}
			}
		});
		ImageView scrollLeft = container.findViewById(R.id.scrollLeft);
		ImageView scrollRight = container.findViewById(R.id.scrollRight);

		View.OnClickListener scrollOnclickListener = new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Direction stays 0 at either end, so the picker is sent to the position it
				// already holds. With 5 items and item 4 selected, right targets 4 + 0 = 4 and
				// nothing moves, while left targets 3.
				int direction = 0;
				switch (view.getId()) {
					case R.id.scrollLeft:
						if (mCharacterSelectorAdapter.getSelectedPosition() != 0) {
							direction = -1;
						}
						break;
					case R.id.scrollRight:
						if (mCharacterSelectorAdapter.getSelectedPosition() != mCharacterSelectorAdapter.getItemCount() - 1) {
							direction = 1;
						}
						break;
				}
				charactersPicker.smoothScrollToPosition(mCharacterSelectorAdapter.getSelectedPosition() + direction);
			}
		};
		scrollLeft.setOnClickListener(scrollOnclickListener);
		scrollRight.setOnClickListener(scrollOnclickListener);

		builder.setView(container);
		// Only a dialog opened with a previous character gets a Cancel button.
		if(previousCharacterId != null) {
			// Cancel button
			builder.setNegativeButton(R.string.CANCEL, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialogInterface, int i) {
					dialogInterface.dismiss();
				}
			});
		}
		// Select button
		builder.setPositiveButton(R.string.SELECT, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// The chosen item is read from the carousel's current centre, not from the
				// adapter's selected position, and the listener hears of it before the Firestore
				// write starts.
				mCharacterSelectedListener.onCharacterSelected(mCharacterSelectorAdapter.getItem(charactersPicker.getCurrentItem()));

				// record the selection in Firestore
				HashMap<String, String> characterData = new HashMap<>();
				// The key is the current time in milliseconds as text, so together with
				// SetOptions.merge each selection adds a field and keeps the document's earlier
				// fields.
				characterData.put(String.valueOf(Calendar.getInstance().getTimeInMillis()), "testUserId");

				// Writes to the document named by the character's id in the characters collection.
				// The write's result is not awaited, and the dialog is dismissed as soon as it has
				// started.
				FirebaseFirestore
						.getInstance()
						.collection(COLLECTION_CHARACTERS)
						.document(mCharacterSelectorAdapter.getItem(charactersPicker.getCurrentItem()).getCharacterId())
						.set(characterData, SetOptions.merge());

				dialog.dismiss();
			}
		});

		return builder.create();
	}

	/**
	 * Re-checks whether Select should be enabled for the selected position, for example after the
	 * host has made a character available. The dialog must already exist, since this reads its
	 * positive button.
	 */
	public void onCharacterPurchased() {
		((AlertDialog) getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(mCharacterSelectorAdapter.isCharacterEnabled(mCharacterSelectorAdapter.getSelectedPosition()));
	}

	public CharacterSelectorAdapter getCharacterSelectorAdapter() {
		return mCharacterSelectorAdapter;
	}
}
