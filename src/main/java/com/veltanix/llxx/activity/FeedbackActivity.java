/*
 * Feedback screen with two swipeable tabs, platform feedback and course feedback, each a fragment
 * shown through a ViewPager whose titles the SlidingTabLayout reads from the adapter. Fragments
 * and titles are paired by list index, so both must keep the same length and order. The back
 * button simply closes the screen.
 */
package com.veltanix.llxx.activity;

import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.flyco.tablayout.SlidingTabLayout;
import com.flyco.tablayout.listener.OnTabSelectListener;
import com.veltanix.llxx.R;
import com.veltanix.llxx.fragment.FeedbackFragment1;
import com.veltanix.llxx.fragment.FeedbackFragment2;

import java.util.ArrayList;

/**
 *
 * 功能：评价 <br/>
 */
public class FeedbackActivity extends BaseActivity {
	private ArrayList<Fragment>		mFragments	= new ArrayList<Fragment>();

	private final String[]			mTitles		= { "平台反馈", "课程反馈" };

	private ViewPager				viewPager;

	private SlidingTabLayout		tabLayout;

	private MyPagerAdapter			mAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Replaces the base layout set by BaseActivity.onCreate; the base progress dialog is still
		// built.
		setContentView(R.layout.activity_feedback);

		findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
		viewPager = findViewById(R.id.vp);
		tabLayout = findViewById(R.id.tl);

		mFragments.add(FeedbackFragment1.getInstance());
		mFragments.add(FeedbackFragment2.getInstance());

		mAdapter = new MyPagerAdapter(getSupportFragmentManager());
		viewPager.setAdapter(mAdapter);
		// The tab strip reads page count and titles from the pager's adapter, so it is bound after
		// setAdapter.
		tabLayout.setViewPager(viewPager);

		viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int arg0) {
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {

			}

			@Override
			public void onPageScrollStateChanged(int arg0) {

			}
		});

		tabLayout.setOnTabSelectListener(new OnTabSelectListener() {

			@Override
			public void onTabSelect(int arg0) {
			}

			@Override
			public void onTabReselect(int position) {

			}
		});

		viewPager.setCurrentItem(0);
	}

	private class MyPagerAdapter extends FragmentStatePagerAdapter {
		MyPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public int getItemPosition(Object object) {
			// POSITION_NONE makes the pager rebuild every page on notifyDataSetChanged instead of
			// keeping the current fragments.
			return POSITION_NONE;
		}

		@Override
		public int getCount() {
			return mFragments.size();
		}

		@Override
		public CharSequence getPageTitle(int position) {
			// The title index follows the fragment index; a third fragment without a matching
			// title would throw ArrayIndexOutOfBoundsException.
			return mTitles[position];
		}

		@Override
		public Fragment getItem(int position) {
			return mFragments.get(position);
		}
	}
}
