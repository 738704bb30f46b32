/*
 * Binds MainActivity's view fields to the views in its inflated layout by resource id, so the
 * activity can use them once the constructor returns.
 */
package co.kr.tordeno.yogerpresso;

import android.view.View;
import android.widget.RelativeLayout;

import butterknife.Unbinder;

import butterknife.internal.Utils;

import co.kr.tordeno.yogerpresso.CustomView.CustomViewPager;

import com.google.android.material.bottomnavigation.BottomNavigationView;

public class MainActivity_ViewBinding implements Unbinder {

    /**
     * Each lookup uses findRequiredViewAsType, which finds the view by id and casts it. The quoted
     * field text is used only in the error raised when a required view is missing or has the wrong
     * type, so an id removed from the layout fails here at bind time.
     */
    public MainActivity_ViewBinding(MainActivity target, View source) {
        target.waldGetStampRelativeLayout= Utils.findRequiredViewAsType(source, R.id.activity_stamp, "field 'waldGetStampRelativeLayout'", RelativeLayout.class);
        target.notOnlineImageView= Utils.findRequiredViewAsType(source, R.id.notOnlineLayout, "field 'notOnlineImageView'", RelativeLayout.class);
        target.pager= Utils.findRequiredViewAsType(source, R.id.viewPager, "field 'pager'", CustomViewPager.class);
        target.bottomNavigationView= Utils.findRequiredViewAsType(source, R.id.bottomNavigationView, "field 'bottomNavigationView'", BottomNavigationView.class);
        target.sideMenuWebView= Utils.findRequiredViewAsType(source, R.id.sideMenuWebView, "field 'sideMenuWebView'", WaldWebView.class);
        target.blowView=Utils.findRequiredView(source, R.id.blowView, "field 'blowView'");
        target.sideMenuLayout= Utils.findRequiredViewAsType(source, R.id.sideMenuLayout, "field 'sideMenuLayout'", RelativeLayout.class);
    }

    @Override
    public void unbind() {

    }
}
