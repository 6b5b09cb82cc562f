/*
 * Hosts three fragments in a swipeable MyViewPager linked to a Tab strip. initFragment creates the
 * fragments, puts them in fragmentList, and serves them through a FragmentPagerAdapter. Pager
 * scroll and selection events drive the tab's indicator, and select sets the starting page for
 * both the tab and the pager. onClick opens a web page when the problem view is tapped.
 */
package com.brilatra;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.list.MyViewPager;
import com.my.Tab;

import java.util.ArrayList;

import tools.BarUtils;

public class InviteActivity extends AppCompatActivity {

	Tab tab;
	MyViewPager viewPager;
	FragmentPagerAdapter mPageAdapter;
	InviteInfoFragment inviteInfoFragment;
	InviteUserFragment inviteUserFragment;
	InviteVisitFragment inviteVisitFragment;
	int select = 0;

	public ArrayList<Fragment> fragmentList = new ArrayList<>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.invite);
		BarUtils.setBarMainPage(this);
		viewPager = (MyViewPager) findViewById(R.id.viewPager);
		tab = (Tab) findViewById(R.id.tab);
		tab.setFirst(select);
		initFragment();
	}

	public void initFragment() {

		inviteInfoFragment = new InviteInfoFragment();
		inviteUserFragment = new InviteUserFragment();
		inviteVisitFragment = new InviteVisitFragment();

		// The list is cleared first so that calling initFragment again replaces the pages instead
		// of adding three more.
		fragmentList.clear();
		fragmentList.add(inviteInfoFragment);
		fragmentList.add(inviteUserFragment);
		fragmentList.add(inviteVisitFragment);

		mPageAdapter = new FragmentPagerAdapter(getSupportFragmentManager()) {

			@Override
			public Fragment getItem(int position) {
				return fragmentList.get(position);
			}

			@Override
			public int getCount() {
				return fragmentList.size();
			}

			@Override
			public CharSequence getPageTitle(int position) {

				// Every page gets an empty title.
				String title = "";

				return title;
			}

		};

		viewPager.setAdapter(mPageAdapter);
		tab.setViewPager(viewPager);
		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			public void onPageScrollStateChanged(int state) {

			}

			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				// Move runs only while the pager is between pages. At rest the offset is 0, and
				// onPageSelected sets the final tab style through setCurStyle.
				if (positionOffset > 0f) {
					tab.Move(position, positionOffset);
				}
			}

			public void onPageSelected(int position) {
				tab.setCurStyle(position);
			}

		});
		// With a limit of 3 and only three pages, every fragment stays attached while swiping, so
		// none of them is rebuilt when it comes back into view.
		viewPager.setOffscreenPageLimit(3);
		viewPager.setCurrentItem(select);
	}

	// 邀请方式页与 InviteInfoActivity 共用布局，其中“邀请常见问题”的 android:onClick 在这里接住
	public void onClick(View v) {
		if (v.getId() == R.id.problem) {
			Intent intent = new Intent(this, Web.class);
			// The address is the server string resource followed by "doc/invite.jsp", and it is
			// passed to Web under the "url" extra.
			intent.putExtra("url", getString(R.string.server) + "doc/invite.jsp");
			startActivity(intent);
			overridePendingTransition(R.anim.activity_open_enter, R.anim.activity_open_exit);
		}
	}
}
