/*
 * Hosts a two-tab pending-order screen in which a grab page and a search page share the
 * list_container area, with mCurPage holding the page currently shown. onCreateView inflates the
 * layout and either adds a grab page on a first start or recovers the restored child. It then
 * finds the tab buttons and underlines and wires their clicks. Clicking the inactive tab recolors
 * both underlines and both button texts, then replaces the child with a new page of the other type
 * on the child back stack. A host implementing FragmentEventListener gets the action bar title on
 * attach.
 */
package com.ixlatra.o2o.ta.personalcenter;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.ixlatra.o2o.common.view.FragmentV4UMengAnalytics;
import com.ixlatra.o2o.ta.R;

public class PendingOrderFragment extends FragmentV4UMengAnalytics {
    View mRootView = null;
    View mGrabUnderLine = null;
    View mSearchUnderLine = null;
    Button mGrabBtn = null;
    Button mSearchBtn = null;
    /**
     * The runtime type of this page decides which tab counts as active, and the click handlers
     * test it with instanceof.
     */
    Fragment mCurPage = null;

    private FragmentEventListener mActivityCommunicator = null;

    public PendingOrderFragment() {
    }

    /**
     * Access the parent activity user interface elements
     **/
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // A host without FragmentEventListener throws ClassCastException here. It is ignored,
            // so no title callback is made.
            mActivityCommunicator = (FragmentEventListener) activity;
            if (mActivityCommunicator != null) {
                mActivityCommunicator.onSetActionbarTitle(R.string.personal_title_pendingorder);
            }
        } catch (ClassCastException e) {
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * The framework calls this method when creating the fragment's view
     **/
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.fragment_percenter_pendingorder, container, false);

        // With saved state the child fragment manager restores the previous child itself, so
        // adding here as well would put a second page in the container; mCurPage is that child.
        if (savedInstanceState == null) {
            // mCurPage lives as long as this fragment instance and stays in the child fragment
            // manager, so a recreated view reuses the same page object without adding it again.
            if( mCurPage == null ){
                mCurPage = new PendingOrderSubGrabFragment();
                // commit only schedules the add, so the child is attached after this method
                // returns rather than immediately.
                getChildFragmentManager().beginTransaction().add(R.id.list_container, mCurPage).commit();
            }
        } else {
            // If no child is found here, mCurPage becomes null and neither tab click passes its
            // instanceof check.
            mCurPage = getChildFragmentManager().findFragmentById(R.id.list_container);
        }

        // initView must run before setButtonsListener, because listeners are attached only to the
        // buttons it found.
        initView();
        setButtonsListener();

        return mRootView;
    }

    @Override
    public void onViewCreated(View view,
                              @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        this.getView();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    private void initView(){
        mGrabBtn = (Button) mRootView.findViewById(R.id.btn_grab_order);
        mSearchBtn = (Button) mRootView.findViewById(R.id.btn_search_order);
        mGrabUnderLine = mRootView.findViewById(R.id.grab_underline);
        mSearchUnderLine = mRootView.findViewById(R.id.search_underline);
    }

    private void setButtonsListener(){
        // A missing button is skipped, and that tab then has no click handler.
        if( mGrabBtn != null ) {
            mGrabBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // This runs only while the search page is showing, so tapping the already
                    // active grab tab does nothing.
                    if( mCurPage instanceof PendingOrderSubSearchFragment) {
                        setViewBackGroundColor(mGrabUnderLine, R.color.o2o_theme);
                        setViewBackGroundColor(mSearchUnderLine, R.color.item_text);
                        setButtonTextColor(mGrabBtn, R.color.o2o_theme);
                        setButtonTextColor(mSearchBtn, R.color.o2o_back_ground);
                        // Each switch creates a new page object instead of reusing the old one.
                        // addToBackStack(null) lets Back undo the replace inside the child
                        // fragment manager.
                        mCurPage = new PendingOrderSubGrabFragment();
                        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
                        transaction.replace(R.id.list_container, mCurPage).addToBackStack(null).commit();
                    }
                }
            });
        }

        if( mSearchBtn != null ) {
            mSearchBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // This mirrors the grab handler: only a showing grab page can switch to
                    // search. The active tab gets o2o_theme for its underline and text, while the
                    // inactive tab gets an item_text underline and o2o_back_ground text.
                    if( mCurPage instanceof PendingOrderSubGrabFragment ) {
                        setViewBackGroundColor(mGrabUnderLine, R.color.item_text);
                        setViewBackGroundColor(mSearchUnderLine, R.color.o2o_theme);
                        setButtonTextColor(mGrabBtn, R.color.o2o_back_ground);
                        setButtonTextColor(mSearchBtn, R.color.o2o_theme);
                        mCurPage = new PendingOrderSubSearchFragment();
                        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
                        transaction.replace(R.id.list_container, mCurPage).addToBackStack(null).commit();
                    }
                }
            });
        }
    }

    /**
     * Both color helpers resolve a color resource and skip a null view, so a layout without an
     * underline or button still works.
     */
    private void setViewBackGroundColor(View view, int colorID){
        if( view != null ){
            int color = getResources().getColor(colorID);
            view.setBackgroundColor(color);
        }
    }

    private void setButtonTextColor(Button btn, int colorID){
        if( btn != null ){
            int color = getResources().getColor(colorID);
            btn.setTextColor(color);
        }
    }
}
