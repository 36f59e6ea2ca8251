/*
 * Supplies a fragment pager with one image fragment per guide entry. The page count is read from
 * the guides provider once, when the adapter is built.
 */
package ru.zenrenix.taxophone.view.adapters;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import ru.zenrenix.taxophone.fragments.ImageFragment;
import ru.zenrenix.taxophone.domain.guides.GuidesProvider;

public class TabPagerAdapter extends FragmentPagerAdapter {
    private int pageCount;

    public TabPagerAdapter(FragmentManager fm) {
        super(fm);
        // Later changes to the guide list do not change this count.
        pageCount = GuidesProvider.getInstance().getGuides().size();
    }

    @Override
    public int getCount() {
        return pageCount;
    }

    @Override
    public Fragment getItem(int position) {
        return ImageFragment.newInstance(position);
    }
}
