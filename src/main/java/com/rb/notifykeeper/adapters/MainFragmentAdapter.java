/*
 * Supplies ViewPager2 pages from fragment instances the caller creates: add appends them in page
 * order, createFragment returns the instance at the position, and the page count is the list size.
 */
package com.rb.notifykeeper.adapters;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Lifecycle;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import java.util.ArrayList;
import java.util.List;

public class MainFragmentAdapter extends FragmentStateAdapter {

    private List<Fragment> fragments = new ArrayList<>();

    public MainFragmentAdapter(@NonNull FragmentManager fragmentManager, @NonNull Lifecycle lifecycle) {
        super(fragmentManager, lifecycle);
    }

    @NonNull
    @Override
    public Fragment createFragment(int position) {
        return fragments.get(position);
    }

    @Override
    public int getItemCount() {
        return fragments.size();
    }

    /**
     * Appending does not notify the adapter, so pages should be added before the pager reads the
     * count.
     */
    public void add(Fragment fragment) {
        fragments.add(fragment);
    }
}
