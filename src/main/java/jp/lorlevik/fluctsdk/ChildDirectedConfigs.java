/*
 * Immutable pair of consent flags that LorlevikAdRequestTargeting reads; either flag alone makes
 * isChildForCOPPAOrGDPR true.
 */
package jp.lorlevik.fluctsdk;

import androidx.annotation.Nullable;

/**
 * Whether the user is to be treated as a child: COPPA's child-directed treatment, or GDPR's
 * under the age of consent.
 */
public class ChildDirectedConfigs {
    private final boolean childDirectedTreatmentRequired;
    private final boolean underAgeOfConsent;

    public ChildDirectedConfigs(boolean childDirectedTreatmentRequired, boolean underAgeOfConsent) {
        this.childDirectedTreatmentRequired = childDirectedTreatmentRequired;
        this.underAgeOfConsent = underAgeOfConsent;
    }

    public boolean isChildDirectedTreatmentRequired() {
        return childDirectedTreatmentRequired;
    }

    public boolean isUnderAgeOfConsent() {
        return underAgeOfConsent;
    }

    /**
     * True when configs are given and either flag is set.
     */
    public static boolean isChildForCOPPAOrGDPR(@Nullable ChildDirectedConfigs configs) {
        // A null configs counts as not a child, so callers can pass an unset value directly; for
        // example (false, true) gives true and (false, false) gives false.
        return configs != null && (configs.childDirectedTreatmentRequired || configs.underAgeOfConsent);
    }
}
