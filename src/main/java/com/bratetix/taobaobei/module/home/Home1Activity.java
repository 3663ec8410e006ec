package com.bratetix.taobaobei.module.home;

import android.content.Context;
import android.content.Intent;

import com.bratetix.taobaobei.R;
import com.bratetix.taobaobei.application.base.BaseFragment;
import com.bratetix.taobaobei.module.found.Found1Activity;
import com.bratetix.taobaobei.module.game.GameActivity;
import com.bratetix.taobaobei.module.home.near.NearInHome2Fragment;
import com.bratetix.taobaobei.module.main.view.MainTag;
import com.bratetix.taobaobei.module.personal.Personal1Activity;

import org.greenrobot.eventbus.EventBus;

/**
 * Home tab of the Main1Activity shell: HomeActivity's live lists, with the nearby list of the
 * located city, and the Main1 bottom bar, whose third tab is the game centre and whose shop lives
 * in the found screen.
 */
public class Home1Activity extends HomeActivity {

    public static void startFrom(Context context) {
        EventBus.getDefault().post(new MainTag(MainTag.HOME));
        Intent intent = new Intent(context, Home1Activity.class);
        context.startActivity(intent);
    }

    @Override
    protected BaseFragment createNearFragment() {
        return new NearInHome2Fragment();
    }

    @Override
    protected int getShopIcon() {
        return R.drawable.game_un;
    }

    @Override
    protected String getShopName() {
        return "游戏";
    }

    @Override
    protected void toFound() {
        Found1Activity.startFrom(this);
    }

    @Override
    protected void toShop() {
        GameActivity.startFrom(this);
    }

    @Override
    protected void toVipShop() {
        Found1Activity.startFrom(this, 2);
    }

    @Override
    protected void toPersonal() {
        Personal1Activity.startFrom(this);
    }
}
