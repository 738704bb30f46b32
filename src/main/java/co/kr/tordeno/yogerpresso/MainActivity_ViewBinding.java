package co.kr.tordeno.yogerpresso;

import android.view.View;
import android.widget.RelativeLayout;

import butterknife.Unbinder;

import c.b.a_2;

import co.kr.tordeno.yogerpresso.CustomView.CustomViewPager;

import com.google.android.material.bottomnavigation.BottomNavigationView;

public class MainActivity_ViewBinding implements Unbinder {

    public MainActivity_ViewBinding(MainActivity target, View source) {
        target.waldGetStampRelativeLayout= a_2.c(source, R.id.activity_stamp, "field 'waldGetStampRelativeLayout'", RelativeLayout.class);
        target.notOnlineImageView= a_2.c(source, R.id.notOnlineLayout, "field 'notOnlineImageView'", RelativeLayout.class);
        target.pager= a_2.c(source, R.id.viewPager, "field 'pager'", CustomViewPager.class);
        target.bottomNavigationView= a_2.c(source, R.id.bottomNavigationView, "field 'bottomNavigationView'", BottomNavigationView.class);
        target.sideMenuWebView= a_2.c(source, R.id.sideMenuWebView, "field 'sideMenuWebView'", WaldWebView.class);
        target.blowView=a_2.b(source, R.id.blowView, "field 'blowView'");
        target.sideMenuLayout= a_2.c(source, R.id.sideMenuLayout, "field 'sideMenuLayout'", RelativeLayout.class);
    }

    @Override
    public void unbind() {

    }
}
