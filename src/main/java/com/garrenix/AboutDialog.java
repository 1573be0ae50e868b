/*
 * Builds an about dialog that shows a legal text and an info text chosen by the device language,
 * plus two buttons that open store pages. onCreate loads raw text resources through
 * readRawTextFile, puts the installed version name into the info text, renders it as HTML and
 * makes its links clickable. readRawTextFile reads through the static mContext, so a dialog must
 * be constructed before it is called, and each new dialog replaces that context. The rate button
 * gets its address from getGooglePlayStoreUrl, which prefers a market: link when some activity can
 * handle it.
 */
package com.garrenix;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.util.Linkify;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Locale;

public class AboutDialog extends Dialog {

   /**
    * Static, so one value is shared by all instances and by the static readRawTextFile; the last
    * constructed dialog's context wins and stays referenced after the dialog closes.
    */
   private static Context mContext;

	public AboutDialog(Context context) {
		super(context);
		
		mContext=context;
	}
	
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.about);
		// Shown when the package lookup fails, since the catch below only prints the trace and
		// leaves this value.
		String myAppVers="NN";
		
		//get app version
		try {
			myAppVers = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e1) {
			e1.printStackTrace();
		}
		
		
		TextView txtLegal=(TextView)findViewById(R.id.legal_text);
		
		// setup locale
		String lang=Locale.getDefault().getLanguage();
		// Only the language code is compared, so en_US and en_GB both pick legal_eng; any language
		// outside the six listed falls to the generic legal resource.
		if ("en".equals(lang)) {
			txtLegal.setText(readRawTextFile(R.raw.legal_eng));
		} else
		if ("es".equals(lang)) {
			txtLegal.setText(readRawTextFile(R.raw.legal_es));
		} else
		if ("de".equals(lang)) {
			txtLegal.setText(readRawTextFile(R.raw.legal_de));
		} else
		if ("fr".equals(lang)) {
			txtLegal.setText(readRawTextFile(R.raw.legal_fr));
		} else 
		if ("it".equals(lang)) {
			txtLegal.setText(readRawTextFile(R.raw.legal_it));
		} else
		if ("pt".equals(lang)) {
			txtLegal.setText(readRawTextFile(R.raw.legal_pt));
		} else {
			txtLegal.setText(readRawTextFile(R.raw.legal));
		}
		
		TextView txtInfo=(TextView)findViewById(R.id.info_text);
		// setup locale
		if ("en".equals(lang)) {
			// The literal $Version$ placeholder is replaced before HTML parsing, so the version
			// name ends up as text inside the markup.
			txtInfo.setText(Html.fromHtml(readRawTextFile(R.raw.info_eng).replace("$Version$", myAppVers)));
		} else
		if ("es".equals(lang)) {
			txtInfo.setText(Html.fromHtml(readRawTextFile(R.raw.info_es).replace("$Version$", myAppVers)));
		} else
		if ("de".equals(lang)) {
			txtInfo.setText(Html.fromHtml(readRawTextFile(R.raw.info_de).replace("$Version$", myAppVers)));
		} else
		if ("fr".equals(lang)) {
			txtInfo.setText(Html.fromHtml(readRawTextFile(R.raw.info_fr).replace("$Version$", myAppVers)));
		} else 
		if ("it".equals(lang)) {
			txtInfo.setText(Html.fromHtml(readRawTextFile(R.raw.info_it).replace("$Version$", myAppVers)));
		} else 
		if ("pt".equals(lang)) {
			txtInfo.setText(Html.fromHtml(readRawTextFile(R.raw.info_pt).replace("$Version$", myAppVers)));
		} else {
			txtInfo.setText(Html.fromHtml(readRawTextFile(R.raw.info).replace("$Version$", myAppVers)));
		}
		// Link colour depends on the platform level: blue from API 26 upward, white below it.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			txtInfo.setLinkTextColor(Color.BLUE);
		}
		else{
			txtInfo.setLinkTextColor(Color.WHITE);
		}
		
		// Runs after setText so that addresses, emails and phone numbers found in the rendered
		// text by Linkify.ALL become clickable.
		Linkify.addLinks(txtInfo, Linkify.ALL); 
		
		Button markapp=(Button)findViewById(R.id.markapp);
		markapp.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
    String urlMarket=getGooglePlayStoreUrl(mContext, "com.garrenix");
    Intent rateIntent = new Intent(Intent.ACTION_VIEW);
    rateIntent.setData(Uri.parse(urlMarket));
    mContext.startActivity(rateIntent);
			}
		})	;
		
		Button ourapps=(Button)findViewById(R.id.ourapps);
		ourapps.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setData(Uri.parse("https://play.google.com/store/apps/developer?id=InterZnak"));
				mContext.startActivity(i);
			}
		})	;
		
	}
	
	/**
	 * Concatenates lines without separators, so line breaks in the resource are dropped and
	 * plain-text lines run together; a read error returns null instead of partial text, and the
	 * reader is closed in every case.
	 */
	public static String readRawTextFile(int id) {
		InputStream inputStream = mContext.getResources().openRawResource(id);

		InputStreamReader in = new InputStreamReader(inputStream);
		BufferedReader buf = new BufferedReader(in);
		String line;
		StringBuilder text = new StringBuilder();
		try {
			while ((line = buf.readLine()) != null)
				text.append(line);

		} catch (IOException e) {

			return null;
		} finally {
			try {
				buf.close();
			} catch (IOException e) {
			}
		}
		return text.toString();
	}
	
	/**
	 * Asks the package manager whether any activity resolves the market: URI; if so that URI is
	 * returned, otherwise the https store page for the same package, so the click always has an
	 * address to open.
	 */
	private String getGooglePlayStoreUrl(Context context, String packageName) {
		PackageManager manager = context.getPackageManager();
		Uri marketUri = Uri.parse("market://details?id=" + packageName);
		Intent marketIntent = new Intent(Intent.ACTION_VIEW).setData(marketUri);
		boolean marketResolved = marketIntent.resolveActivity(manager) != null;
		if (marketResolved) {
			return marketUri.toString();
		} else {
			return "https://play.google.com/store/apps/details?id=" + packageName;
		}
	}
	
}
