/*
 * Decides at launch whether to run an ad-consent flow before opening Main, then forwards the
 * launch intent's extras to Main and finishes. When Utils.isEEAcountry is true, consentForm shows
 * a progress dialog, asks the User Messaging Platform for a consent update and shows its form if
 * required. handleConsentResult then reads the IAB TCF strings from default shared preferences. If
 * ads are allowed, Main opens; otherwise an alert offers to reset consent and rerun the flow, or
 * to finish. A separate path, startStatuses, shows a user-agreement dialog whose click passes the
 * stored agreement to the Yandex ads SDK before opening Main.
 */
package com.garrenix;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.fragment.app.FragmentActivity;

import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.UserMessagingPlatform;
import com.garrenix.effphoto.imageslider.AppConstant;
import com.garrenix.util.LocaleHelper;
import com.garrenix.util.UserAgreeDialogFragment;
import com.garrenix.util.Utils;
import com.yandex.mobile.ads.common.MobileAds;

import java.util.Arrays;
import java.util.List;

public class LaunchApp extends FragmentActivity
        implements UserAgreeDialogFragment.NoticeDialogListener {

    /**
     * Set by consentForm and read in its success callback; the alert's Yes handler resets it
     * before calling consentForm again.
     */
    private ConsentInformation consentInformation;

    /**
     * Created once on first use and reused when consentForm runs again; onDestroy dismisses it.
     */
    ProgressDialog pDialog;

    private static final String DIALOG_TAG = "user agreement";

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context before super lets strings such as R.string.making resolve with
        // the locale LocaleHelper chooses.
        super.attachBaseContext(LocaleHelper.onAttach(newBase));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (Utils.isEEAcountry(this)) {
            consentForm();
        } else startMain();
    }

    @Override
    public void onDialogClick() {
        setUserConsent();
        startMain();
    }

    public void startStatuses() {
        // The user_agree_show flag skips the dialog on later launches.
        if (isDialogShown()) startMain();
        else {
            SharedPreferences preferences = getSharedPreferences("apprater", MODE_PRIVATE);
            Long time = System.currentTimeMillis();
            // A missing first_launch key defaults to now, so the week test below fails and the
            // dialog shows.
            Long first_launch = preferences.getLong(AppConstant.first_launch, time);
            // agree automatically once a week has passed since the first launch
            if (time >= (first_launch + 604800000L)) {
                // Both flags are written, so the next call returns early through isDialogShown.
                PreferenceManager.getDefaultSharedPreferences(this)
                        .edit()
                        .putBoolean(AppConstant.user_agree, true)
                        .putBoolean(AppConstant.user_agree_show, true)
                        .apply();
                startMain();
            } else showDialog();
        }
    }

    public void startMain() {
        // Finishing here means Back from Main doesn't return to this launcher; the launch extras go on to Main.
        startActivity(new Intent(this, Main.class).putExtras(getIntent()));
        finish();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        dismissProgressDialog();

        super.onDestroy();
    }

    private void setUserConsent() {
        MobileAds.setUserConsent(
                PreferenceManager.getDefaultSharedPreferences(this)
                        .getBoolean(AppConstant.user_agree, false));
    }

    private boolean isDialogShown() {
        return PreferenceManager.getDefaultSharedPreferences(this)
                .getBoolean(AppConstant.user_agree_show, false);
    }

    private void showDialog() {
        UserAgreeDialogFragment dialogFragment = new UserAgreeDialogFragment();
        dialogFragment.show(getSupportFragmentManager(), DIALOG_TAG);
    }

    private void showProgressDialog() {
        // Stops a dialog from being shown on a window that is already destroyed.
        if (this.isDestroyed()) return;

        if (pDialog == null) {
            pDialog = new ProgressDialog(this);
            pDialog.setMessage(getString(R.string.making));
            pDialog.setIndeterminate(false);
            pDialog.setCancelable(false);
        }
        pDialog.show();
    }

    private void dismissProgressDialog () {
        if (this.isDestroyed()) return;

        if (pDialog != null && pDialog.isShowing()) {
            pDialog.dismiss();
        }
    }

    // consent form start
    public void consentForm() {
        showProgressDialog();

        // Marks the user as not under the age of consent for this request.
        ConsentRequestParameters params = new ConsentRequestParameters
                .Builder()
                .setTagForUnderAgeOfConsent(false)
                .build();

        consentInformation = UserMessagingPlatform.getConsentInformation(this);
        // On success the form is loaded and shown only if required. On failure the error is logged
        // and Main opens without a consent decision.
        consentInformation.requestConsentInfoUpdate(
                this,
                params,
                () -> UserMessagingPlatform.loadAndShowConsentFormIfRequired(
                        this,
                        loadAndShowError -> {
                            // Consent has been gathered.
                            if (loadAndShowError != null) {
                                Log.w(DIALOG_TAG, String.format("%s: %s",
                                        loadAndShowError.getErrorCode(),
                                        loadAndShowError.getMessage()));
                            }
                            // The progress dialog must close first, because handleConsentResult
                            // may open Main or show an alert.
                            dismissProgressDialog();
                            handleConsentResult(this, consentInformation);
                        }
                ),
                formError -> {
                    Log.w(DIALOG_TAG, String.format("%s: %s",
                            formError.getErrorCode(),
                            formError.getMessage()));
                    dismissProgressDialog();
                    startMain();
                });
    }

    private void handleConsentResult(Activity activity, ConsentInformation consentInformation) {
        // When ads can't be requested, Main opens without them, as after a failed consent update.
        if (!consentInformation.canRequestAds()) {
            startMain();
            return;
        }

        // These values come from the TCF strings the consent form has just written to default
        // preferences.
        boolean canShowAds = canShowAds(activity);
        boolean isEEA = isGDPR(activity);
        // The alert appears only when GDPR applies and the consent strings do not allow ads;
        // outside GDPR, Main opens either way.
        if (!canShowAds && isEEA) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(R.string.no_ads_disallow)
                    .setCancelable(false)
                    .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // LaunchApp.this names the field rather than the parameter of the same
                            // name. Resetting clears the stored choice, so the rerun shows the
                            // form again.
                            LaunchApp.this.consentInformation.reset();
                            consentForm();
                        }
                    })
                    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // Cancel closes the launcher without opening Main.
                            finish();
                        }
                    });
            android.app.AlertDialog alert = builder.create();
            alert.show();
        }
        else {
            startMain();
        }

    }

    /**
     * Prints the three consent checks to standard output for inspection.
     */
    private void logConsentChoices(Activity activity) {
        boolean canShowAds = canShowAds(activity);
        boolean isEEA = isGDPR(activity);
        boolean canShowPersonalizedAds = canShowPersonalizedAds(activity);
        System.out.println("TEST:    user consent choices");
        System.out.println("TEST:      is EEA = " + isEEA);
        System.out.println("TEST:      can show ads = " + canShowAds);
        System.out.println("TEST:      can show personalized ads = " + canShowPersonalizedAds);
    }

    public boolean isGDPR(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // A missing key reads as 0, so GDPR counts as not applying until the consent flow has
        // stored this value.
        int subjectToGdpr = prefs.getInt("IABTCF_gdprApplies", 0);
        return subjectToGdpr == 1;
    }

    boolean canShowAds(Context context) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Missing strings default to empty, and an empty string fails every hasAttribute check, so
        // the result is false.
        final String purposeConsent = prefs.getString("IABTCF_PurposeConsents", "");
        final String vendorConsent = prefs.getString("IABTCF_VendorConsents", "");
        final String vendorLI = prefs.getString("IABTCF_VendorLegitimateInterests", "");
        final String purposeLI = prefs.getString("IABTCF_PurposeLegitimateInterests", "");

        // These are the characters at position 755 of the vendor consent and vendor
        // legitimate-interest strings.
        final boolean googleId = hasAttribute(vendorConsent, 755);
        final boolean googleIdLI = hasAttribute(vendorLI, 755);

        // Purpose 1 needs explicit consent. Purposes 2, 7, 9 and 10 also accept legitimate
        // interest.
        boolean positionAndContentConsent = hasConsentFor(Arrays.asList(1), purposeConsent, googleId);
        boolean otherConsent = hasConsentOrLegitimateInterestFor(Arrays.asList(2, 7, 9, 10), purposeConsent, purposeLI,
                googleId, googleIdLI);

        return positionAndContentConsent && otherConsent;
    }

    public boolean canShowPersonalizedAds(Context context) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        final String purposeConsent = prefs.getString("IABTCF_PurposeConsents", "");
        final String vendorConsent = prefs.getString("IABTCF_VendorConsents", "");
        final String vendorLI = prefs.getString("IABTCF_VendorLegitimateInterests", "");
        final String purposeLI = prefs.getString("IABTCF_PurposeLegitimateInterests", "");

        final boolean googleId = hasAttribute(vendorConsent, 755);
        final boolean googleIdLI = hasAttribute(vendorLI, 755);

        // This is the same test as canShowAds, except that purposes 3 and 4 also need explicit
        // consent.
        boolean positionAndContentConsent = hasConsentFor(Arrays.asList(1, 3, 4), purposeConsent, googleId);
        boolean otherConsent = hasConsentOrLegitimateInterestFor(Arrays.asList(2, 7, 9, 10), purposeConsent, purposeLI,
                googleId, googleIdLI);

        return positionAndContentConsent && otherConsent;
    }

    private boolean hasAttribute(String input, int index) {
        // Positions are 1-based, and the length check keeps charAt in range. For example, with
        // "1011", index 3 reads charAt(2), which is '1', so the result is true. Index 5 exceeds
        // the length of 4, so the result is false.
        return input.length() >= index && input.charAt(index - 1) == '1';
    }

    private boolean hasConsentFor(List<Integer> indices, String purposeConsent, boolean vendorConsent) {
        for (Integer index : indices) {
            if (!hasAttribute(purposeConsent, index)) {
                return false;
            }
        }
        // Vendor consent decides only after every listed purpose has its bit set, and an empty
        // list returns vendorConsent unchanged.
        return vendorConsent;
    }

    /**
     * Every listed purpose needs legitimate interest with vendor legitimate interest, or consent
     * with vendor consent. An empty list gives true.
     */
    private boolean hasConsentOrLegitimateInterestFor(List<Integer> indices, String purposeConsent, String purposeLI, boolean vendorConsent, boolean vendorLI) {
        for (Integer index : indices) {
            // The && operators bind before ||. For example, a purpose with its legitimate-interest
            // bit set but no vendor legitimate interest still passes if both its consent bit and
            // the vendor consent are set.
            if (!(hasAttribute(purposeLI, index) && vendorLI ||
                    hasAttribute(purposeConsent, index) && vendorConsent)) {
                return false;
            }
        }
        return true;
    }
}
