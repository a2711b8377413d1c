/*
 * Keeps an action bar's tabs and a ViewPager's pages in step, one page per tab. addTab stores the
 * tab, its fragment class and its arguments at the same index in three parallel lists, so the
 * lists grow only together and getItem reads a page's class and arguments by that index. Selecting
 * a tab moves the pager, and moving the pager selects the tab. The constructor registers the
 * adapter as the pager's adapter and page listener, so it must exist before any tab is added.
 */
package cz.sydetra.motohouse;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;

import java.util.ArrayList;

/**
 * Pages the tab fragments in the ViewPager and keeps the selected tab and the page in step. The
 * tabs keep the tags that HomeTabs gives them; the fragment of each page is kept here.
 */
public class TabsAdapter extends FragmentPagerAdapter implements ActionBar.TabListener, ViewPager.OnPageChangeListener {
	private final Context mContext;
	private final ActionBar mActionBar;
	private final ViewPager mViewPager;
	private final ArrayList<ActionBar.Tab> mTabs = new ArrayList<ActionBar.Tab>();
	private final ArrayList<Class<?>> mClasses = new ArrayList<Class<?>>();
	private final ArrayList<Bundle> mArgs = new ArrayList<Bundle>();

	public TabsAdapter(SherlockFragmentActivity activity, ViewPager pager) {
		super(activity.getSupportFragmentManager());
		mContext = activity;
		mActionBar = activity.getSupportActionBar();
		mViewPager = pager;
		mViewPager.setAdapter(this);
		mViewPager.setOnPageChangeListener(this);
	}

	public void addTab(ActionBar.Tab tab, Class<?> clss, Bundle args) {
		tab.setTabListener(this);
		mTabs.add(tab);
		mClasses.add(clss);
		mArgs.add(args);
		mActionBar.addTab(tab);
		// Tells the pager that its count grew, so the new tab gets a page.
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return mTabs.size();
	}

	@Override
	public Fragment getItem(int position) {
		return Fragment.instantiate(mContext, mClasses.get(position).getName(), mArgs.get(position));
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	@Override
	public void onPageSelected(int position) {
		// Moving the pager selects the matching tab, which in turn calls onTabSelected.
		mActionBar.setSelectedNavigationItem(position);
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}

	@Override
	public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
		int position = mTabs.indexOf(tab);
		// indexOf gives -1 for a tab not added here. The second test skips the move when the pager
		// already shows the page, as when the selection came from onPageSelected.
		if (position >= 0 && mViewPager.getCurrentItem() != position) {
			mViewPager.setCurrentItem(position);
		}
	}

	@Override
	public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
	}

	@Override
	public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
	}
}
