/*
 * A state pager of crew types, one page for each CrewType in a list that can be replaced.
 * setCrewTypes swaps the list without notifying. After the caller's notifyDataSetChanged,
 * getItemPosition makes the pager drop every page and build it again from the new list. Each page
 * is a fragment holding its CrewType; it fills the name and description in onViewCreated, hides
 * the description when it is empty, and picks the first image source it finds.
 */
package ru.zenrenix.taxophone.view.adapters;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.List;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.fragments.base.BaseFragment;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;

/**
 * One page for each crew type: its picture, name and description.
 */
public class CrewTypesPagerAdapter extends FragmentStatePagerAdapter {

    /**
     * Never null, since setCrewTypes puts an empty list in place of null; so getCount and
     * getCrewType need no null check.
     */
    private List<CrewType> crewTypes = new ArrayList<>();

    public CrewTypesPagerAdapter(FragmentManager fm) {
        // Only the page on screen is moved to the resumed state.
        super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
    }

    /**
     * Does not notify; the caller refreshes the pager.
     */
    public void setCrewTypes(List<CrewType> crewTypes) {
        // The list is held by reference, not copied, so the caller's later changes to it appear at
        // the next getCount.
        this.crewTypes = crewTypes != null ? crewTypes : new ArrayList<>();
    }

    /**
     * Null for a position outside the pages.
     */
    public CrewType getCrewType(int position) {
        // With three types, positions -1 and 3 both give null.
        return position >= 0 && position < crewTypes.size() ? crewTypes.get(position) : null;
    }

    @Override
    public int getCount() {
        return crewTypes.size();
    }

    @NonNull
    @Override
    public Fragment getItem(int position) {
        // The pager asks only for positions below getCount, so this lookup has no bounds check.
        return CrewTypePageFragment.newInstance(crewTypes.get(position));
    }

    /**
     * Every page is made again on a change, since the list may have been replaced.
     */
    @Override
    public int getItemPosition(@NonNull Object object) {
        // Every page is rebuilt, even one whose type did not change.
        return POSITION_NONE;
    }

    /**
     * The page of one crew type. The picture comes from the type's address, else from the image
     * sent with it, else from its icon.
     */
    public static class CrewTypePageFragment extends BaseFragment {

        /**
         * Set by newInstance. When it is null, the page keeps the layout as inflated.
         */
        private CrewType crewType;

        public static CrewTypePageFragment newInstance(CrewType crewType) {
            CrewTypePageFragment fragment = new CrewTypePageFragment();
            fragment.crewType = crewType;
            return fragment;
        }

        @Override
        public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            return inflater.inflate(R.layout.fragment_crew_type_page, container, false);
        }

        @Override
        public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);
            if (crewType == null) {
                return;
            }

            TextView nameView = view.findViewById(R.id.crew_type_name);
            TextView descriptionView = view.findViewById(R.id.crew_type_description);
            ImageView imageView = view.findViewById(R.id.crew_type_image);

            nameView.setText(crewType.getName());
            descriptionView.setText(crewType.getDescription());
            // TextUtils.isEmpty is true for both null and "".
            descriptionView.setVisibility(TextUtils.isEmpty(crewType.getDescription()) ? View.GONE : View.VISIBLE);

            if (!TextUtils.isEmpty(crewType.getImageUrl())) {
                // Glide.with(this) ties the load to the fragment's lifecycle, so the load stops
                // when the fragment is destroyed.
                Glide.with(this).load(crewType.getImageUrl()).into(imageView);
            } else {
                // A null bitmap falls through to the icon.
                Bitmap bitmap = CrewType.loadBitmap(crewType.getImageData());
                if (bitmap != null) {
                    imageView.setImageBitmap(bitmap);
                } else if (crewType.getIconResId() != 0) {
                    imageView.setImageResource(crewType.getIconResId());
                } else {
                    // The image view is hidden, so an empty image takes no space.
                    imageView.setVisibility(View.GONE);
                }
            }
        }
    }
}
