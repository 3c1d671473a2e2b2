/*
 * Shows the school, mentor and headmaster detail fragments as three tabs. setupPager adds one
 * fragment per tab, and the tab layout is then bound to the pager and takes its labels from the
 * adapter. Each fragment loads its own data when its view is created, so this activity only
 * arranges the pages. The up arrow closes the screen.
 */
package com.braravo.intern;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.braravo.R;
import com.braravo.intern.registrationdetails.HeadmasterDetailsFragment;
import com.braravo.intern.registrationdetails.MentorDetailsFragment;
import com.braravo.intern.registrationdetails.SchoolDetailsFragment;
import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.List;

public class RegistrationDetails extends AppCompatActivity {

    private TabLayout tabLayout;
    private ViewPager viewPager;

    private void setupPager(ViewPager pager) {
        RegistrationDetailsPagerAdapter adapter = new RegistrationDetailsPagerAdapter(getSupportFragmentManager());
        // The titles reuse the registration string resources, so these tabs carry the same labels
        // as the registration screen. The order of the calls sets positions 0 to 2.
        adapter.addFragment(new SchoolDetailsFragment(),
                this.getString(R.string.school_registration));
        adapter.addFragment(new MentorDetailsFragment(),
                this.getString(R.string.mentor_registration));
        adapter.addFragment(new HeadmasterDetailsFragment(),
                this.getString(R.string.headmaster_registration));

        // The adapter has to be set before the tab layout is bound below.
        pager.setAdapter(adapter);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_registration_details);
        getSupportActionBar().setTitle("Registration Details");

        // back navigation action button in the activity's title
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        viewPager = findViewById(R.id.viewPager);
        setupPager(viewPager);

        tabLayout = findViewById(R.id.tabs);
        // Bound after setupPager so the tabs are created from the adapter's three titles.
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


        // The home id comes from the up arrow enabled in onCreate; finishing goes back to the
        // previous screen.
        if (id == android.R.id.home) {
            finish();
        }

        return super.onOptionsItemSelected(item);
    }

    // view pager adapter for tabs
    class RegistrationDetailsPagerAdapter extends FragmentPagerAdapter {

        /**
         * Parallel lists kept in step by addFragment, so index i gives both the fragment and its
         * title.
         */
        private final List<Fragment> fragments = new ArrayList<>();
        private final List<String> titles = new ArrayList<>();

        public RegistrationDetailsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            // Equals the number of addFragment calls, 3 here.
            return fragments.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // The position must be below getCount, or the list lookup throws.
            return titles.get(position);
        }

        @Override
        public Fragment getItem(int i) {
            return fragments.get(i);
        }

        public void addFragment(Fragment f, String title) {
            fragments.add(f);
            titles.add(title);
        }
    }
}
