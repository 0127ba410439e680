package com.solmevel.android.toppkompassbergendemo;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Window;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.android.gms.common.GooglePlayServicesUtil;

import java.util.Locale;

/*
Infoside

*/

public class InfoForm extends Activity 
{

	private WebView web;
    private String URL;

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
        super.onCreate(savedInstanceState);

        // Bokmål ("nb") and Nynorsk ("nn") get the Norwegian page. Every other language gets the
        // English one.
        if (Locale.getDefault()!=null && (Locale.getDefault().getLanguage().equals("nb") || Locale.getDefault().getLanguage().equals("nn")))
            URL = "file:///android_asset/infotekst.html";
        else
            URL = "file:///android_asset/infotekst-en.html";

        // Must come before setContentView, or Android throws.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		web = new WebView(this);
		// Needed because onPageFinished injects a javascript: call to appendText in the loaded
		// page.
		web.getSettings().setJavaScriptEnabled(true);
		web.setWebViewClient(new Client());
        web.setWebChromeClient(new CClient());
		web.loadUrl(URL);   //laster normalt innhold

		this.setContentView(web);
	}


    private String convertHTML(String text) {
        if (text==null) {
            text = "";
        }
        // The text ends up inside a single-quoted JavaScript string in a javascript: URL, so
        // backslashes are doubled, apostrophes become spaces, carriage returns go, newlines become
        // <br> and percent signs are escaped for the URL. Null becomes empty.
        text = text.replace("\\","\\\\");
        text = text.replace("\r","");
        text = text.replace("%","%25");
        text = text.replace('\'',' ');
        text = text.replace("\n","<br>"); //bytt ut ordentlige linjeskift til html
        text = text.replace('\'',' ');
        return text;
    }

    private class CClient extends WebChromeClient {
        @Override
        public boolean onConsoleMessage(ConsoleMessage cm) { //MUST return true or else it's sent to the Logger!
            // Returning true marks the message as handled, so it is not logged.
            return true;
        }
    }

    private class Client extends WebViewClient 
	{
        private boolean forste = true;
		@Override
		public void onPageFinished(WebView view, String url) 
		{
			// Appends the license text only once, even if onPageFinished fires again.
			if(forste)	
			{
                forste = false;
				String js = "javascript:appendText(" + "'" + "<h1>Betingelser for Google Play tjenester</h1>" + convertHTML(GooglePlayServicesUtil.getOpenSourceSoftwareLicenseInfo(InfoForm.this)) + "');";
                web.loadUrl(js);
			}
		}

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {

            Uri uri = Uri.parse(url);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(intent);
            // Every link opens in an external viewer. Returning true stops the WebView loading it
            // itself.
            return true;
        }
	}


}
