/*
 * Switches fragments inside one container view and remembers the one it showed last. Showing adds
 * the fragment to container resId if it is not yet added, hides the previous one and shows the new
 * one, all in a single transaction committed with commitAllowingStateLoss. Hidden fragments stay
 * added; only removeFragment takes one out. Build it with a FragmentActivity context for
 * showFragment, hideFragment and removeFragment, or with a parent fragment for the child variants,
 * which use that fragment's child manager.
 */
package com.bratetix.taobaobei.application;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;

public class FragmentManager {

    private Context mContext;

    private Fragment mParent;

    /**
     * Tracked only by this object, so a fragment hidden or removed through another manager still
     * counts as current here.
     */
    private Fragment mCurrentFragment = null;

    private int resId = 0;

    public FragmentManager(Context context, int layoutid) {
        mContext = context;
        resId = layoutid;
    }

    public FragmentManager(Fragment parent, int layoutid) {
        mParent = parent;
        resId = layoutid;
    }

    public void showFragment(Fragment fragment) {
        // Showing null or the current fragment does nothing. Example: with A current, showing B
        // adds B if needed, hides A, shows B and makes B current.
        if (fragment != null && mCurrentFragment != fragment) {
            FragmentTransaction ft = ((FragmentActivity) mContext).getSupportFragmentManager().beginTransaction();
            if (!fragment.isAdded()) {
                ft.add(resId, fragment);
            }
            if (mCurrentFragment != null) {
                ft.hide(mCurrentFragment);
            }
            ft.show(fragment);
            // commitAllowingStateLoss commits even after the host saved its state, at the cost
            // that this change may not be restored.
            ft.commitAllowingStateLoss();
            mCurrentFragment = fragment;
        }
    }


    public void showFragment(Fragment fragment, int in, int out) {
        if (fragment != null && mCurrentFragment != fragment) {
            FragmentTransaction ft = ((FragmentActivity) mContext).getSupportFragmentManager().beginTransaction();
            // The animations are set before the operations so they apply to this transaction's
            // hide and show.
            ft.setCustomAnimations(in, out);
            if (!fragment.isAdded()) {
                ft.add(resId, fragment);
            }
            if (mCurrentFragment != null) {
                ft.hide(mCurrentFragment);
            }
            ft.show(fragment);
            ft.commitAllowingStateLoss();
            mCurrentFragment = fragment;
        }
    }

    public void showChildFragment(Fragment fragment) {
        if (fragment != null && mCurrentFragment != fragment) {
            FragmentTransaction ft = mParent.getChildFragmentManager().beginTransaction();
            if (!fragment.isAdded()) {
                ft.add(resId, fragment);
            }
            if (mCurrentFragment != null) {
                ft.hide(mCurrentFragment);
            }
            ft.show(fragment);
            ft.commitAllowingStateLoss();
            mCurrentFragment = fragment;
        }
    }

    public void hideFragment(Fragment fragment) {
        if (fragment != null) {
            FragmentTransaction ft = ((FragmentActivity) mContext).getSupportFragmentManager().beginTransaction();
            if (fragment.isAdded()) {
                ft.hide(fragment);
                ft.commitAllowingStateLoss();
                // Clearing the reference lets a later showFragment of the same fragment pass the
                // identity check and show it again.
                if (mCurrentFragment == fragment) {
                    mCurrentFragment = null;
                }
            }
        }
    }

    public void hideChildFragment(Fragment fragment) {
        if (fragment != null) {
            FragmentTransaction ft = mParent.getChildFragmentManager().beginTransaction();
            if (fragment.isAdded()) {
                ft.hide(fragment);
                ft.commitAllowingStateLoss();
                if (mCurrentFragment == fragment) {
                    mCurrentFragment = null;
                }
            }
        }
    }


    public void removeFragment(Fragment fragment) {
        if (fragment != null) {
            FragmentTransaction ft = ((FragmentActivity) mContext).getSupportFragmentManager().beginTransaction();
            if (fragment.isAdded()) {
                ft.remove(fragment);
                ft.commitAllowingStateLoss();
                if (mCurrentFragment == fragment) {
                    mCurrentFragment = null;
                }
            }
        }
    }


}
