package com.lanravo.fragment;

/**
 * Hears the FAQ screen's request to contact support.
 */
public interface ContactLanraVoListener {
    void onContactLanraVo();
}
