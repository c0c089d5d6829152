package com.rallerix.doktergratis.adapter;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import com.rallerix.doktergratis.R;

import java.util.Vector;

public class CustomPagerAdapter extends PagerAdapter {

	private Vector<View> pages;

	/**
	 * Returns child views already in the container instead of inflating. Positions 0 to 2 map to
	 * ll_p1..ll_p3, matching getCount. destroyItem leaves them there for the next instantiateItem.
	 */
	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		int resId = 0;
		View rv;

		switch (position) {
			case 0:
				resId = R.id.ll_p1;
				break;
			case 1:
				resId = R.id.ll_p2;
				break;
			case 2:
				resId = R.id.ll_p3;
				break;
		}
		rv = container.findViewById(resId);
		return rv;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view.equals(object);
	}

	@Override
	public int getCount() {
		return 3;
	}

}
