/*
 * Provides BaseFragment pages through BaseBannerFragmentAdapter. It passes the context, fragment
 * manager and fragment list straight through and adds no behaviour of its own.
 */
package com.bratetix.taobaobei.module.home;

import android.content.Context;
import android.support.v4.app.FragmentManager;

import com.bratetix.taobaobei.application.base.BaseBannerFragmentAdapter;
import com.bratetix.taobaobei.application.base.BaseFragment;

import java.util.ArrayList;

public class FragmentAdapter extends BaseBannerFragmentAdapter<BaseFragment> {
    public FragmentAdapter(Context context, FragmentManager fm, ArrayList<BaseFragment> fragments) {
        super(context, fm, fragments);
    }
}
