/*
 * Shows the categories for one pager page as a two-column grid. newInstance stores the page
 * position in the fragment arguments, onCreate reads it into catPos, and onCreateView then calls
 * initialise followed by getSubCategory. That order matters because getSubCategory needs the
 * views, list and activity that initialise sets up. The category list, context, activity and shop
 * id are read from static fields on ViewPagerAdapter and CategoryActivity, and each category in
 * that shared list is marked as a header before a new CategoryAdapter receives it. The host
 * context must implement OnFragmentInteractionListener, or attaching throws.
 */
package com.dalvania.view.fragment;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.dalvania.R;
import com.dalvania.controller.Utils;
import com.dalvania.controller.constants.ServiceConstants;
import com.dalvania.listener.WebServiceListener;
import com.dalvania.model.Category;
import com.dalvania.view.activity.CategoryActivity;
import com.dalvania.view.adapter.CategoryAdapter;
import com.dalvania.view.adapter.ViewPagerAdapter;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class CategoryFragment extends Fragment {

    private static final String ARG_PARAM1 = "param1";
    /**
     * Despite its name, this key carries the int page position, not a string.
     */
    private static final String ARG_PARAM2 = "param2";

    private String mParam1;
    private String mParam2;
    private OnFragmentInteractionListener mListener;
    private ArrayList<Category> rowList;
    private ArrayList<Category> categoryList;
    private RecyclerView recyclerView;
    private CategoryAdapter adapter;
    private View view;
    private String shopId;
    private LinearLayout ll_empty_state;
    private ImageView iv_empty_state;

    private Context context;
    private Activity activity;
    private Category category;
    /**
     * Stays 0 when the fragment has no arguments, which selects the first category.
     */
    private int catPos;
    private boolean isDown = false;

    public CategoryFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     * @param pos    Position of the category to show.
     * @return A new instance of fragment CategoryFragment.
     */
    public static CategoryFragment newInstance(String param1, int pos) {
        // param1 is stored under ARG_PARAM1, but onCreate reads back only the position.
        CategoryFragment fragment = new CategoryFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putInt(ARG_PARAM2, pos);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            catPos = getArguments().getInt(ARG_PARAM2);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        view = inflater.inflate(R.layout.fragment_category, container, false);

        initialise(view);
        // Needs initialise to have run first, since category, activity and the empty-state views
        // are assigned there.
        getSubCategory(category.getCategory_id());
        return view;
    }

    private void getSubCategory(String catId) {
        // With a connection, rows are built from the shared category list without any request;
        // without one, the no_connection image and the empty-state layout are shown and no adapter
        // is set.
        if (Utils.isNetworkAvailable(activity)) {
            iv_empty_state.setImageResource(R.drawable.no_result);
            // A new rowList is created on each call so rows from an earlier call are not carried
            // over.
            rowList = new ArrayList<Category>();
            rowList = addCategories(categoryList, rowList);
            setAdapter(rowList);
        } else {
            iv_empty_state.setImageResource(R.drawable.no_connection);
            ll_empty_state.setVisibility(View.VISIBLE);
        }
    }

    private WebServiceListener webServiceListener = new WebServiceListener() {
        @Override
        public void onServiceResponse(String response) {
            try {
                // A new list is started per response, so rows from earlier responses are dropped.
                rowList = new ArrayList<Category>();
                JSONObject res = new JSONObject(response);

                Log.d("--- ORDER RESPONSE ---", response);

                if (res.getString(ServiceConstants.STATUS) != null &&
                        res.getString(ServiceConstants.STATUS)
                                .equalsIgnoreCase(ServiceConstants.SUCCESS)) {

                    JSONArray jsonArray = res.getJSONArray("data");

                    if (jsonArray != null && jsonArray.length() > 0) {
                        for (int i = 0; i < jsonArray.length(); i++) {
                            // Each array element is converted back to a JSON string and mapped by
                            // Gson onto a Category.
                            Category category = new Gson().fromJson(jsonArray.get(i).toString(), Category.class);
                            rowList.add(category);
                        }
                    }

                }
                // The adapter is replaced only when at least one row was parsed; the shared
                // headers then follow the parsed rows, e.g. three parsed rows plus two shared
                // categories give five rows.
                if (rowList != null && rowList.size() > 0) {
                    rowList = addCategories(categoryList, rowList);
                    setAdapter(rowList);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onServiceError(VolleyError error) {

        }
    };

    /**
     * Marks every shared category as a header with its index, then appends it to rows and
     * returns the same list. These objects are also in the pager's list, so the changes show there
     * too.
     */
    private ArrayList<Category> addCategories(ArrayList<Category> categories, ArrayList<Category> rows) {

        // Example: a shared list [A, B, C] leaves A, B and C typed "header" with catPos 0, 1 and
        // 2, appended in that order after any rows already present.
        for (int i = 0; i < categories.size(); i++) {

            Category category = categories.get(i);

            category.setType("header");

            category.setCatPos(i);

            rows.add(category);
        }
        return rows;
    }

    private void setAdapter(ArrayList<Category> rows) {
        // A new adapter is created on every call, taking the context and shop id from
        // CategoryActivity's static fields and this page's catPos.
        adapter = new CategoryAdapter(getActivity(), rows, CategoryActivity.context, CategoryActivity.shopId, catPos);
        recyclerView.setAdapter(adapter);
    }

    private void initialise(View view) {
        categoryList = new ArrayList<Category>();
        // categoryList now points at the pager's static list, so catPos must be a valid index in
        // it or the get below throws IndexOutOfBoundsException.
        categoryList = ViewPagerAdapter.categoryList;
        category = categoryList.get(catPos);

        // The context and activity come from CategoryActivity's static fields, not from this
        // fragment's own attachment.
        context = CategoryActivity.context;
        activity = CategoryActivity.activity;

        ll_empty_state = (LinearLayout) view.findViewById(R.id.ll_empty_state);
        iv_empty_state = (ImageView) view.findViewById(R.id.iv_empty_state);

        recyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);
        recyclerView.setHasFixedSize(true);
        // Two spans per row: a span size of 2 fills a row and 1 fills half of it.
        GridLayoutManager manager = new GridLayoutManager(getActivity(), 2);
        manager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // Reads the adapter field, so the lookup always follows whichever adapter
                // setAdapter created last.
                int type = adapter.getItemViewType(position);
                // Headers span the full row, items take one column
                switch (type) {
                    case CategoryAdapter.VIEW_TYPES.Header:
                        return 2;
                    case CategoryAdapter.VIEW_TYPES.Footer:
                        return 1;
                }
                // Any other view type also takes the full row.
                return 2;
            }
        });
        recyclerView.setLayoutManager(manager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
    }

    public void onButtonPressed(Uri uri) {
        // After onDetach clears mListener, calls here do nothing.
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Attaching to a context that does not implement the interface throws a RuntimeException
        // naming that context.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so that the fragment does not keep using the host after it detaches.
        mListener = null;
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }
}
