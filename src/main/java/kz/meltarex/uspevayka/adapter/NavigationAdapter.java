/*
 * Feeds a view pager with one GroupTasksFragment per child, in the order of the list given to the
 * constructor. Each page's fragment arguments, title and child id all come from the same position
 * in that list, so the page count always equals the list size.
 */
package kz.meltarex.uspevayka.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import com.github.ksoichiro.android.observablescrollview.CacheFragmentStatePagerAdapter;

import java.util.ArrayList;

import kz.meltarex.uspevayka.fragment.forparents.GroupTasksFragment;
import kz.meltarex.uspevayka.model.Child;

public class NavigationAdapter extends CacheFragmentStatePagerAdapter {
    private ArrayList<Child> mChildrenList = new ArrayList<>();
    private ArrayList<GroupTasksFragment> mFragments = new ArrayList<>();

    public NavigationAdapter(FragmentManager fm, ArrayList<Child> childrenList) {
        super(fm);
        // The list is stored by reference, so later changes to the caller's list change what this
        // adapter reports.
        this.mChildrenList = childrenList;
    }

    @Override
    protected Fragment createItem(int position) {
        GroupTasksFragment f = new GroupTasksFragment();
        f.setArguments(mChildrenList.get(position).getId());
        // Fragments are appended in creation order, not page order, so mFragments indexes need not
        // match page positions.
        mFragments.add(f);
        return f;
    }

    @Override
    public int getCount() {
        return mChildrenList.size();
    }

    @Override
    public GroupTasksFragment getItemAt(int position) {
        // The cast holds because createItem only ever builds GroupTasksFragment instances.
        return (GroupTasksFragment) super.getItemAt(position);
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return mChildrenList.get(position).getName();
    }

    public Integer getChildId(int position) {
        return mChildrenList.get(position).getId();
    }
}
