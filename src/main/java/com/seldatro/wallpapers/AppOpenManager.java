/*
 * Holds at most one object handed to a load callback and shows it on request. A load is started at
 * construction, after a failed load, after a dismissal, and whenever a show is asked for while
 * nothing is held or something is already showing. Before display, a callback is attached that
 * tracks the showing flag and triggers reloads.
 */
package com.seldatro.wallpapers;

import a1.g_2;

import android.app.Activity;
import android.app.Application;

public class AppOpenManager {

    /**
     * Stays null until onAdLoaded stores a result; a load failure or a failed show sets it back to
     * null.
     */
    private c1.a_2 appOpenAd = null;
    /**
     * Set true only by onAdShowedFullScreenContent, and cleared on dismissal or a failed show.
     */
    private boolean isShowingAd = false;

    private final Application application;

    public AppOpenManager(Application application) {
        this.application = application;
        loadAd();
    }

    private void loadAd() {
        g_2 adRequest = new g_2.a_2().g();
        c1.a_2.b(application, "0", adRequest,
                new c1.a_2.a_3() {
                    @Override
                    public void onAdLoaded(c1.a_2 ad) {
                        appOpenAd = ad;
                    }

                    @Override
                    public void onAdFailedToLoad(a1.m_2 loadAdError) {
                        appOpenAd = null;
                    }

                });

    }

    public void showAdIfAvailable(final Activity activity) {
        // Nothing is shown in either case; a new load is started instead.
        if (appOpenAd == null || isShowingAd) {
            loadAd();
            return;
        }

        appOpenAd.c(new a1.l_2() {
            @Override
            public void onAdDismissedFullScreenContent() {
                isShowingAd = false;
                loadAd();
            }

            @Override
            public void onAdFailedToShowFullScreenContent(a1.b_2 adError) {
                // A failed show clears the flag and the spent ad, and a fresh ad is loaded.
                isShowingAd = false;
                appOpenAd = null;
                loadAd();
            }

            @Override
            public void onAdShowedFullScreenContent() {
                isShowingAd = true;
            }
        });
        // The callback is set on the line before, so the show events reach it.
        appOpenAd.d(activity);
    }
}
