/*
 * Holds no state, so the single INSTANCE serves every caller. apply returns the title exactly as
 * the SkuDetails gives it.
 */
package app.ui.billing;

import androidx.arch.core.util.Function;

import com.android.billingclient.api.SkuDetails;

/**
 * Maps a SKU's details to its title.
 */
public final class SkuTitleMapper implements Function<SkuDetails, String> {
    public static final SkuTitleMapper INSTANCE = new SkuTitleMapper();

    @Override
    public final String apply(final SkuDetails details) {
        return details.getTitle();
    }
}
