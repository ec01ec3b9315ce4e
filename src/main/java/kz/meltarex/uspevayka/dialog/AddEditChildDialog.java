/*
 * Builds a dialog for adding a new child or editing an existing one, with a name field, a gender
 * switch, an age picker and a photo. onCreate loads the child from the database when an id
 * argument is present, and otherwise starts from a blank Child. onCreateDialog builds the form,
 * fills it from mChild and loads any stored photo on a background thread. A photo cropped
 * elsewhere arrives through onActivityResult, and from then on the gender switch no longer swaps
 * the placeholder icon. Pressing OK inserts or updates the child, saves the shown photo under a
 * file named after the child's id, and notifies the host activity, which must implement
 * AddOrEditChildListener.
 */
package kz.meltarex.uspevayka.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.SwitchCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import biz.kasual.materialnumberpicker.MaterialNumberPicker;

import com.theartofdev.edmodo.cropper.CropImage;

import kz.meltarex.uspevayka.R;
import kz.meltarex.uspevayka.activity.MainActivity;
import kz.meltarex.uspevayka.database.DBHelper;
import kz.meltarex.uspevayka.helper.ImageHelper;
import kz.meltarex.uspevayka.model.Child;

public class AddEditChildDialog extends DialogFragment {

    public static final String TAG = "AddEditChildDialog";

    /**
     * Bundle key for the child id. Its presence is what switches onCreate into edit mode and makes
     * the background task look for a stored photo.
     */
    private static final String ARG_CHILD_ID = "arg_child_id";
    private Child mChild;
    private DBHelper mDBHelper;
    /**
     * Becomes true once a cropped photo arrives in onActivityResult. After that, toggling gender
     * must not overwrite the user's photo with a placeholder icon.
     */
    private boolean mIsPhotoChanged;
    /**
     * Set on the UI thread only when no stored photo was found. Only then does the gender switch
     * swap between the boy and girl placeholder icons.
     */
    private boolean mIsPreviousPhotoNull;

    /**
     * Callback the host activity must implement. It is called after each successful save so the
     * host can refresh its data.
     */
    public interface AddOrEditChildListener {
        void onChildAddedOrEdited();
    }

    private AddOrEditChildListener mAddOrEditChildListener;
    private ImageView mPhotoImageView;

    /**
     * Casts the host to the listener. A host without the interface fails at attach time with a
     * ClassCastException naming it, rather than later when OK is pressed.
     */
    private void attach(Context context) {
        try {
            mAddOrEditChildListener = (AddOrEditChildListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement AddOrEditChildListener");
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        attach(context);
    }

    /**
     * Deprecated in API 23
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // On M and later the Context overload already calls attach, so this overload only does it
        // on older versions.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) attach(activity);
    }

    /**
     * The id is stored as an int. Any instance built here therefore has arguments, which is what
     * the title and the photo loading test for.
     */
    public static AddEditChildDialog newInstance(Integer childId) {
        Bundle args = new Bundle();
        args.putInt(ARG_CHILD_ID, childId);
        AddEditChildDialog addEditChildDialog = new AddEditChildDialog();
        addEditChildDialog.setArguments(args);
        return addEditChildDialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mDBHelper = new DBHelper(getActivity());
        // A blank child used in add mode. The OK handler treats an id of -1 as a record that still
        // has to be inserted.
        mChild = new Child();

        // Если мы находимся в режиме редактирования
        if (getArguments() != null && getArguments().containsKey(ARG_CHILD_ID)) {
            // In edit mode the blank child is replaced by the stored row, so every field below
            // starts from saved values.
            mChild = mDBHelper.query().getChildById(getArguments().getInt(ARG_CHILD_ID));
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        // The editing title is chosen whenever any arguments are set, not only when they contain
        // the id key.
        builder.setTitle(getArguments() != null ?
                getString(R.string.editing_child_information) :
                getString(R.string.adding_child));

        View container = getActivity().getLayoutInflater()
                .inflate(R.layout.dialog_add_edit_child, null);

        TextInputLayout tilName = container.findViewById(R.id.tilDialogChildName);
        tilName.setHint(getString(R.string.child_name));
        final EditText etName = tilName.getEditText();

        final SwitchCompat swGender = container.findViewById(R.id.swChildGender);
        swGender.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // The icon is swapped only while no stored photo exists and none was picked. A
                // checked switch means girl, matching setChecked(!isGenderMale) below.
                if (mIsPreviousPhotoNull && !mIsPhotoChanged)
                    mPhotoImageView.setImageResource(b ? R.drawable.ic_girl : R.drawable.ic_boy);
            }
        });

        mPhotoImageView = container.findViewById(R.id.civChildPhoto);

        ImageView imRotateLeft = container.findViewById(R.id.imRotateLeft);
        ImageView imRotateRight = container.findViewById(R.id.imRotateRight);
        View.OnClickListener imageRotateClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The angle comes from the tapped view: the left arrow gives -90, the right arrow
                // gives 90, and any other id leaves 0.
                float angle = 0;
                switch (v.getId()) {
                    case R.id.imRotateLeft:
                        angle = -90;
                        break;
                    case R.id.imRotateRight:
                        angle = 90;
                        break;
                }
                // Rotates the bitmap currently shown and shows the result, so taps accumulate: two
                // right taps give 180 degrees, and one left plus one right cancel out.
                mPhotoImageView.setImageBitmap(ImageHelper.rotateBitmapOnAngle(
                        ((BitmapDrawable) mPhotoImageView.getDrawable()).getBitmap(), angle));
            }
        };
        imRotateLeft.setOnClickListener(imageRotateClickListener);
        imRotateRight.setOnClickListener(imageRotateClickListener);

        final MaterialNumberPicker npAge = container.findViewById(R.id.npChildAge);

        // Asks the host MainActivity to start image selection. The cropped image comes back to
        // this fragment through onActivityResult.
        mPhotoImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((MainActivity) getActivity()).showSelectImage(true);
            }
        });

        // Load previous photo in background. The activity is taken here, as getActivity() is null
        // once the dialog is detached, which can happen before loading finishes.
        final Activity activity = getActivity();
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                // In edit mode the photo is read from a file named by the child id; for example,
                // id 7 reads file "7". In add mode nothing is read and the result is null.
                final Bitmap previousPhoto = (getArguments() != null
                        && getArguments().containsKey(ARG_CHILD_ID))
                        ? new ImageHelper(activity)
                        .setFileName(String.valueOf(getArguments().getInt(ARG_CHILD_ID)))
                        .load() : null;

                // The view must be updated on the UI thread.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // A found photo is shown as is. Otherwise the flag is set and the
                        // placeholder follows the stored gender.
                        if (previousPhoto != null)
                            mPhotoImageView.setImageBitmap(previousPhoto);
                        else {
                            mIsPreviousPhotoNull = true;
                            mPhotoImageView.setImageResource(mChild.isGenderMale() ?
                                    R.drawable.ic_boy : R.drawable.ic_girl);
                        }
                    }
                });
            }
        });

        assert etName != null;
        // The fields are filled right away and do not wait for the photo load.
        etName.setText(mChild.getName());
        etName.setSelection(etName.length()); // Поставили каретку в конец текста
        // The switch is on for female, so a stored male child shows unchecked.
        swGender.setChecked(!mChild.isGenderMale());
        npAge.setValue(mChild.getAge());

        builder.setView(container);

        // Button Save Changes
        builder.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // The form is read back into the same mChild that was loaded or created in
                // onCreate.
                mChild.setName(etName.getText().toString());
                mChild.setAge(npAge.getValue());
                mChild.setGenderMale(!swGender.isChecked());

                // An id of -1 means the child came from the blank constructor, so it is inserted;
                // any other id is updated in place.
                if (mChild.getId() == -1)
                    mDBHelper.saveChild(mChild);
                else
                    mDBHelper.update().child(mChild);

                // A new child's photo file is named after the last child id read from the database
                // after the insert. An edited child keeps its own id, so its old file is
                // overwritten.
                int imageFileName = mChild.getId() == -1 ?
                        mDBHelper.query().getLastChildrenId() : mChild.getId();

                // Whatever the image view shows is saved: a stored photo, a cropped one, a rotated
                // one or the placeholder icon.
                new ImageHelper(getActivity())
                        .setFileName(String.valueOf(imageFileName))
                        .save(((BitmapDrawable) mPhotoImageView.getDrawable()).getBitmap());

                dialog.dismiss();

                // The activity may already be gone after dismiss, so the toast is skipped then.
                // Its text depends on the same id test as the save branch.
                if (getActivity() != null)
                    Toast.makeText(getActivity(), (mChild.getId() == -1 ?
                            getString(R.string.child_added) + " " + mChild.getName() :
                            getString(R.string.successfully_changed)), Toast.LENGTH_SHORT)
                            .show();

                // The host is notified last, after both the database and the photo file are
                // written.
                mAddOrEditChildListener.onChildAddedOrEdited();
            }
        });

        // Button Cancel
        builder.setNegativeButton(R.string.CANCEL, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });

        final AlertDialog alertDialog = builder.create();

        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                // The positive button exists only once the dialog is shown, so its enable rule is
                // wired here rather than in the builder.
                final Button positiveButton =
                        ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE);

                // Если мы при создании пользователя нажмем кнопку сохранить, не дав
                // пользователю название
                if (etName.length() == 0) positiveButton.setEnabled(false);
                etName.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                    }

                    @Override
                    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                        // Every edit re-checks the length, so clearing the name disables OK again
                        // and typing one character enables it.
                        if (etName.length() == 0) positiveButton.setEnabled(false);
                        else positiveButton.setEnabled(true);
                    }

                    @Override
                    public void afterTextChanged(Editable editable) {
                    }
                });
            }
        });

        return alertDialog;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A non-OK result leaves the current photo untouched. Any OK result is read as a crop
        // result.
        if (resultCode == Activity.RESULT_OK) {
            CropImage.ActivityResult result = CropImage.getActivityResult(data);

            Bitmap bitmap = null;
            // The flag is set before decoding, so it stays true even if no bitmap is obtained.
            mIsPhotoChanged = true;
            // A result URI is preferred and decoded through ImageHelper.decodeFile with 512. The
            // in-memory bitmap is used only when there is no URI.
            if (result.getUri() != null) {
                // Create scaled bitmap if after cropping we have full size bitmap
                bitmap = ImageHelper.decodeFile(result.getUri().getPath(), 512);
            } else {
                if (result.getBitmap() != null) {
                    bitmap = result.getBitmap();
                }
            }

            // The view changes only when a bitmap was actually obtained.
            if (bitmap != null) {
                mPhotoImageView.setImageBitmap(bitmap);
            }
        }
    }
}
