/*
 * Shows a full-screen web page whose address comes from the url.extra intent extra, with
 * JavaScript on and a PromotionWebViewClient set on the view. Without a network, as ServiceHelper
 * defines it, the activity shows a short toast and closes. Without a URL it closes with no
 * content.
 */
package platforms.Android;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.Toast;

import norrolio.gameconsole.services.ServiceHelper;

public class PromotionActivity extends Activity
{
	GameApplication application;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        
        if (!ServiceHelper.isNetworkAvailable(this))
        {
        	Toast.makeText(this, "Not connected to the internet...", Toast.LENGTH_SHORT).show();
        	finish();
        	return;
        }
        application = (GameApplication)getApplication();
        WebView promoPage = new WebView(this);
        promoPage.getSettings().setJavaScriptEnabled(true);
        // The weight of 0.5 matters only inside a LinearLayout; here the page is the layout's only
        // child.
        LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT, 0.5f);
        promoPage.setLayoutParams(params);
        String url = getIntent().getStringExtra("url.extra");
        if (url == null)
        {
        	finish();
        }
        else
        {
	        promoPage.loadUrl(url);
	        LinearLayout layout = new LinearLayout(this);
	        layout.setOrientation(LinearLayout.VERTICAL);
	        LayoutParams containerParams = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
	        layout.setLayoutParams(containerParams);
	        layout.addView(promoPage);
	        promoPage.setWebViewClient(new PromotionWebViewClient(this));
	        setContentView(layout);
        }
    }
    
    @Override
    public void onPause()
    {
    	super.onPause();
    	// Finishing on pause removes the activity once the user leaves it, so coming back needs a
    	// fresh launch with a URL.
    	finish();
    }
}
