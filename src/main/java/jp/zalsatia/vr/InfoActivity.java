/*
 * Info screen with a header image scaled to screen width, a menu fragment, and two icon rows.
 * Tapping a row opens the about page or the privacy-policy page in an outside app through an
 * ACTION_VIEW intent. The layout's WebView starts invisible. loadWebView shows it and loads one of
 * the same two pages, chosen by a target key.
 */
package jp.zalsatia.vr;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class InfoActivity extends BaseActivity {
    private int mainImageHeight = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_info);
        // ヘッダーサイズを設定
        ImageView pagePanel = findViewById(R.id.page_panel);
        ImageView whatIcon = findViewById(R.id.whatIcon);
        whatIcon.setImageResource(R.drawable.ico_info_about);
        ImageView privacyPolicyIcon = findViewById(R.id.privacyPolicyIcon);
        privacyPolicyIcon.setImageResource(R.drawable.ico_info_pp);
        TextView whatDalrezo = findViewById(R.id.whatDalrezo);
        TextView privacyPolicy = findViewById(R.id.privacyPolicy);
        WebView webView = findViewById(R.id.webView);
        // Starts hidden so only the text rows are visible.
        webView.setVisibility(View.INVISIBLE);
        ImageView arrow1 = findViewById(R.id.guide1);
        arrow1.setImageResource(R.drawable.arrow_link);
        ImageView arrow2 = findViewById(R.id.guide3);
        arrow2.setImageResource(R.drawable.arrow_link);

        RelativeLayout.LayoutParams headerParams = (RelativeLayout.LayoutParams)pagePanel.getLayoutParams();
        Display headerDisplay = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        headerDisplay.getSize(size);
        headerParams.width = size.x;
        // Keeps a 2160:688 aspect ratio; multiplying before dividing keeps integer precision, so
        // 1080 px width gives 1080 * 688 / 2160 = 344 px.
        headerParams.height = size.x * 688 / 2160;
        pagePanel.setLayoutParams( headerParams);
        mainImageHeight = headerParams.height;

        // メニューフラグメント挿入
        FragmentManager fragmentManager = getFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        MenuFragment menuFragment = new MenuFragment();
        transaction.replace(R.id.containar, menuFragment);
        // replace() swaps out any fragment already in the container.
        transaction.commit();
        whatDalrezo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Hands the page to whatever app handles the URL instead of showing it inside this
                // activity.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.streamapp.example/")));
            }
        });
        privacyPolicy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.streamapp.example/privacy.html")));
            }
        });
    }

    private void loadWebView(WebView webView, String target){
        webView.setVisibility(View.VISIBLE);
        // A plain WebViewClient keeps link navigation inside the WebView instead of launching a
        // browser.
        webView.setWebViewClient(new WebViewClient());
        webView.getSettings().setJavaScriptEnabled( true );
        webView.setVerticalScrollbarOverlay(true);
        webView.getSettings().setBuiltInZoomControls(true);
        // Any other target leaves the WebView visible but loads nothing.
        if(target.equals("whatDalrezo")){
            webView.loadUrl("https://www.streamapp.example/");
        }else if(target.equals("privacyPolicy")){
            webView.loadUrl("https://www.streamapp.example/privacy.html");
        }
    }
}
