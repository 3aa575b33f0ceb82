/*
 * Holds no state, so every caller can share the one INSTANCE. apply returns the description
 * exactly as the given SkuDetails reports it.
 */
package app.ui.billing;

import androidx.arch.core.util.Function;

import com.android.billingclient.api.SkuDetails;

/**
 * Maps a SKU's details to its description.
 */
public final class SkuDescriptionMapper implements Function<SkuDetails, String> {
    public static final SkuDescriptionMapper INSTANCE = new SkuDescriptionMapper();

    @Override
    public final String apply(final SkuDetails details) {
        return details.getDescription();
    }
}
