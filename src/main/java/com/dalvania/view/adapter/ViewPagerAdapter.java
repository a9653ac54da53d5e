/*
 * Supplies ViewPager pages from one shared category list and creates a CategoryFragment for each
 * requested position. The constructor stores the categories in the static categoryList, and
 * getItem records the last requested position in the static catPos, so every instance shares both
 * and other classes can read them.
 */
package com.dalvania.view.adapter;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.dalvania.model.Category;
import com.dalvania.view.fragment.CategoryFragment;

import java.util.ArrayList;

public class ViewPagerAdapter extends FragmentPagerAdapter {

    private String shopId;
    private Context context;
    public static ArrayList<Category> categoryList;
    public static int catPos = 0;

    public ViewPagerAdapter(FragmentManager fm,
                            String shopId,
                            Context context,
                            ArrayList<Category> category) {
        super(fm);

        this.shopId = shopId;
        this.context = context;
        ViewPagerAdapter.categoryList = category;

    }

    @Override
    public Fragment getItem(int position) {
        catPos = position;
        // The fragment receives only the position. It looks up its category through the static
        // categoryList.
        return CategoryFragment.newInstance("", position);
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // An empty list yields an empty title instead of an index error.
        return categoryList.size()>0? categoryList.get(position).getCategory_name() : "";
    }


    @Override
    public int getCount() {
        // The count is fixed at 1, so the pager requests only position 0, whatever the list size.
        return 1;
    }
}
