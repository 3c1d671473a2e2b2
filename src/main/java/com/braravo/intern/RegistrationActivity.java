/*
 * Hosts the three registration fragments as swipeable tabs. setupPager fills an adapter with the
 * school, mentor and headmaster fragments in that order. The tab layout is then bound to the
 * pager, so the tab labels come from the adapter's titles. The adapter must be on the pager before
 * setupWithViewPager runs, because the tabs are built from it. The up arrow in the action bar
 * closes the activity.
 */
package com.braravo.intern;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.braravo.R;
import com.braravo.intern.registration.HeadmasterRegistrationFragment;
import com.braravo.intern.registration.MentorRegistrationFragment;
import com.braravo.intern.registration.SchoolRegistrationFragment;
import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.List;

public class RegistrationActivity extends AppCompatActivity {


    private TabLayout tabLayout;
    private ViewPager viewPager;

    private void setupPager(ViewPager pager) {
        // The order of the addFragment calls fixes the tab order: position 0 is school, 1 is
        // mentor and 2 is headmaster.
        RegistrationPagerAdapter adapter = new RegistrationPagerAdapter(getSupportFragmentManager());
        adapter.addFragment(new SchoolRegistrationFragment(),
                this.getString(R.string.school_registration));
        adapter.addFragment(new MentorRegistrationFragment(),
                this.getString(R.string.mentor_registration));
        adapter.addFragment(new HeadmasterRegistrationFragment(),
                this.getString(R.string.headmaster_registration));

        pager.setAdapter(adapter);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_registration);
        getSupportActionBar().setTitle("Registration");

        // back navigation action button in the activity's title
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Keeps the soft keyboard hidden when the screen first opens.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        viewPager = findViewById(R.id.viewPager);
        setupPager(viewPager);

        tabLayout = findViewById(R.id.tabs);
        // Runs after setupPager so the pager already has an adapter to build the tabs from.
        tabLayout.setupWithViewPager(viewPager);

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i2) {

            }

            @Override
            public void onPageSelected(int i) {

            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });
    }



    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();


        // The home id belongs to the up arrow enabled in onCreate; finishing returns to the
        // previous screen.
        if (id == android.R.id.home) {
            finish();
        }

        return super.onOptionsItemSelected(item);
    }


    // view pager adapter for tabs
    class RegistrationPagerAdapter extends FragmentPagerAdapter {

        /**
         * fragments and titles are parallel lists that addFragment keeps the same length, so
         * position i maps to the i-th fragment and its tab title.
         */
        private final List<Fragment> fragments = new ArrayList<>();
        private final List<String> titles = new ArrayList<>();

        public RegistrationPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            // The page count is the number of fragments added; with the three calls in setupPager
            // it is 3.
            return fragments.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // The position must be below getCount, otherwise the list lookup throws.
            return titles.get(position);
        }

        @Override
        public Fragment getItem(int i) {
            return fragments.get(i);
        }

        public void addFragment(Fragment f, String title) {
            // Both lists are appended together; adding to only one would misalign titles and
            // pages.
            fragments.add(f);
            titles.add(title);
        }
    }

}
