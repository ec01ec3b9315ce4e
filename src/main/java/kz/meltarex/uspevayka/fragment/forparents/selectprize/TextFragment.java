/*
 * Edits a free-text prize in one text field and turns it into a prize string and back. The
 * EditText exists only after onCreateView, so setupPrize and getPrizeString check for it. Saved
 * state keeps the typed text across recreation.
 */
package kz.meltarex.uspevayka.fragment.forparents.selectprize;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import java.io.Serializable;

import kz.meltarex.uspevayka.R;
import kz.meltarex.uspevayka.fragment.forparents.grouptaskdialog.PrizeFragment;

public class TextFragment extends Fragment implements PrizeFragment.PrizeSetListener, Serializable
{
    private static final String PREFIX_TEXT = "text:";

    private EditText mEditText;
    private static final String ARG_TEXT = "arg_text";

    public TextFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_text, container, false);
        mEditText = (EditText) rootView.findViewById(R.id.etPrizeText);

        return rootView;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(ARG_TEXT, mEditText.getText().toString());
    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        if (savedInstanceState != null && savedInstanceState.containsKey(ARG_TEXT)) {
            mEditText.setText(savedInstanceState.getString(ARG_TEXT));
            // Moves the cursor to the end of the restored text, so after "Ice cream" it sits at
            // index 9.
            mEditText.setSelection(mEditText.getText().toString().length());
        }
    }

    @Override
    public void setupPrize(String prizeText) {
        if (mEditText != null) {
            // Skipped when the field is still null before onCreateView. The text is used as given,
            // with no prefix removed.
            mEditText.setText(prizeText);
            mEditText.setSelection(mEditText.getText().toString().length());
        }
    }

    @Override
    public String getPrizeString() {
        // Only an empty field counts as no prize, and whitespace alone still passes. "Ice cream"
        // yields "text:Ice cream".
        if (mEditText != null && mEditText.getText().length() != 0) {
            return PREFIX_TEXT + mEditText.getText().toString();
        } else {
            return null;
        }
    }
}
