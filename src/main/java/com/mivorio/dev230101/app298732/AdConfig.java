package com.mivorio.dev230101.app298732;

import java.util.HashMap;
import java.util.Map;

/**
 * The app's ad settings.
 */
final class AdConfig {
    /**
     * Created when the class loads, so getInstance always returns this one object and needs no
     * locking.
     */
    private static final AdConfig instance = new AdConfig();

    /**
     * Whether each ad network, by its name (such as "admob"), may load and show ads. A network
     * with no entry counts as enabled.
     */
    final Map<String, Boolean> networkEnabled = new HashMap<>();

    private AdConfig() {
    }

    static AdConfig getInstance() {
        return instance;
    }
}
