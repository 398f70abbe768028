package com.lanravo.shoutout;

import com.lanravo.model.Shoutout;

/**
 * Hears taps on shoutout rows and completed shoutout purchases.
 */
public interface ShoutoutListener {
    void onShoutoutClicked(Shoutout shoutout);

    void onShoutoutPurchase(Shoutout shoutout);
}
