/*
 * Holds no state, so the single INSTANCE serves every caller. apply returns the price text
 * straight from the given SkuDetails.
 */
package app.ui.billing;

import androidx.arch.core.util.Function;

import com.android.billingclient.api.SkuDetails;

/**
 * Maps a SKU's details to its price.
 */
public final class SkuPriceMapper implements Function<SkuDetails, String> {
    public static final SkuPriceMapper INSTANCE = new SkuPriceMapper();

    @Override
    public final String apply(final SkuDetails details) {
        return details.getPrice();
    }
}
