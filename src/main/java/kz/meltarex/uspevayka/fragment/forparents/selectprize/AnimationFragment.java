/*
 * Lets the user pick one animation prize from a sideways-scrolling grid and turns that choice into
 * a prize string and back. The adapter built in onCreate holds both the items and the single
 * selected position, where -1 means nothing is chosen. Clicks, saved state, setupPrize and
 * getPrizeString all read or write that one position.
 */
package kz.meltarex.uspevayka.fragment.forparents.selectprize;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.io.Serializable;

import kz.meltarex.uspevayka.R;
import kz.meltarex.uspevayka.adapter.AnimationAdapter;
import kz.meltarex.uspevayka.fragment.forparents.grouptaskdialog.PrizeFragment;
import kz.meltarex.uspevayka.helper.ItemClickSupport;

import org.jetbrains.annotations.NotNull;

public class AnimationFragment extends Fragment implements PrizeFragment.PrizeSetListener, Serializable {
    public static final String TAG = "AnimationFragment";

    private static final String ARG_POSITION = "arg_position";
    private static final String PRIZE_PREFIX_ANIMATION = "animation:";
    private AnimationAdapter mAnimationAdapter;

    public AnimationFragment() {
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Built before any view exists, so onViewStateRestored can use the adapter without a
        // check; setupPrize and getPrizeString still test it for null.
        mAnimationAdapter = new AnimationAdapter(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_animation, container, false);

        RecyclerView rvAnimations = (RecyclerView) rootView.findViewById(R.id.rvAnimations);
        final int numberOfColumns = 2;
        // In a HORIZONTAL grid the span count sets the rows, so items fill two rows and scroll
        // sideways.
        rvAnimations.setLayoutManager(new GridLayoutManager(getActivity(), numberOfColumns, GridLayoutManager.HORIZONTAL, false));
        rvAnimations.setAdapter(mAnimationAdapter);
        ItemClickSupport.addTo(rvAnimations).setOnItemClickListener(new ItemClickSupport.OnItemClickListener() {
            @Override
            public void onItemClicked(RecyclerView recyclerView, int position, View v) {
                // Tapping the selected item clears the choice. With 3 selected, tapping 3 sets -1
                // and tapping 5 selects 5.
                mAnimationAdapter.setSelectedPosition(position == mAnimationAdapter.getSelectedPosition() ? -1 : position);
            }
        });

        return rootView;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mAnimationAdapter != null) {
            // Stores -1 as well when nothing is chosen, so a restore also brings back the empty
            // selection.
            outState.putInt(ARG_POSITION, mAnimationAdapter.getSelectedPosition());
        }
    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        if (savedInstanceState != null && savedInstanceState.containsKey(ARG_POSITION)) {
            mAnimationAdapter.setSelectedPosition(savedInstanceState.getInt(ARG_POSITION));
        }
    }

    @Override
    public void setupPrize(@NotNull String prizeString) {
        if (mAnimationAdapter != null) {
            for (int i = 0; i < mAnimationAdapter.getItemCount(); ++i) {
                // prizeString must be a bare integer such as "7". The first item equal to 7 is
                // selected and the loop stops. Non-numeric text makes Integer.parseInt throw
                // NumberFormatException, and with no match the selection is left as it was.
                if (mAnimationAdapter.getItem(i).equals(Integer.parseInt(prizeString))) {
                    mAnimationAdapter.setSelectedPosition(i);
                    return;
                }
            }
        }
    }

    @Override
    public String getPrizeString() {
        if (mAnimationAdapter != null && mAnimationAdapter.getSelectedPosition() != -1) {
            // A selected item 7 gives "animation:7"; null means no animation was chosen.
            return PRIZE_PREFIX_ANIMATION + mAnimationAdapter.getItem(mAnimationAdapter.getSelectedPosition());
        } else {
            return null;
        }
    }
}
