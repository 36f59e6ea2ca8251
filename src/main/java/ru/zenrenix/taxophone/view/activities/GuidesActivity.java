package ru.zenrenix.taxophone.view.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;

import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.domain.guides.GuidesProvider;
import ru.zenrenix.taxophone.view.activities.base.BaseActivity;
import ru.zenrenix.taxophone.view.adapters.TabPagerAdapter;

/**
 * The guides: one page (an image) per guide, turned by swiping or by the button, which closes the
 * guides on the last page. Closed guides count as seen, so the start no longer shows them. Opened
 * at start (fromStart) they lead on to the main screen; opened from "about" they only close.
 */
public class GuidesActivity extends BaseActivity {

    private static final String EXTRA_FROM_START = "from_start";

    private ViewPager pager;
    private Button nextButton;
    private boolean fromStart;

    public static void start(Context context, boolean fromStart) {
        Intent intent = new Intent(context, GuidesActivity.class);
        intent.putExtra(EXTRA_FROM_START, fromStart);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_guides);

        fromStart = getIntent().getBooleanExtra(EXTRA_FROM_START, false);

        pager = findViewById(R.id.guides_pager);
        pager.setAdapter(new TabPagerAdapter(getSupportFragmentManager()));
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                updateNextButton();
            }
        });

        TabLayout indicator = findViewById(R.id.guides_indicator);
        indicator.setupWithViewPager(pager);

        nextButton = findViewById(R.id.guides_next_button);
        nextButton.setOnClickListener(view -> onNextClick());
        findViewById(R.id.guides_skip_button).setOnClickListener(view -> close());

        updateNextButton();
    }

    @Override
    public void onBackPressed() {
        close();
    }

    private boolean isLastPage() {
        return pager.getCurrentItem() >= pager.getAdapter().getCount() - 1;
    }

    private void updateNextButton() {
        nextButton.setText(isLastPage() ? R.string.activity_guides_done : R.string.activity_guides_next);
    }

    private void onNextClick() {
        if (isLastPage()) {
            close();
        } else {
            pager.setCurrentItem(pager.getCurrentItem() + 1);
        }
    }

    private void close() {
        GuidesProvider.getInstance().markGuidesSeen();
        if (fromStart) {
            MainActivity.start(this);
        }
        finish();
    }
}
