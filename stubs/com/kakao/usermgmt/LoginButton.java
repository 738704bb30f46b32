/* Stand-in for the Kakao SDK (a sign-in service, not served here): just the names the app calls. */
package com.kakao.usermgmt;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import e.b.a.p;

/** Kakao's login button: shows a word; a click opens the session. */
public class LoginButton extends FrameLayout {

    public LoginButton(Context context) {
        this(context, null);
    }

    public LoginButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        TextView label = new TextView(context);
        label.setText("카카오 로그인");
        label.setGravity(Gravity.CENTER);
        label.setBackgroundColor(0xFFFEE500);
        label.setTextColor(0xFF191919);
        addView(label, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                p.w().open();
            }
        });
    }
}
