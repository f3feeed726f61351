package net.Rentezo.dynamictreescompat.unsupported;

/** Stable state vocabulary for generation audits. */
public enum CandidateProcessingState {
    /**
     * Generated outcomes come first, then skipped, incomplete and failed ones.
     */
    GENERATED_EXACT,
    GENERATED_APPROXIMATE,
    GENERATED_GENERIC_FALLBACK,
    ALREADY_SUPPORTED,
    INTENTIONALLY_UNSUPPORTED,
    INCOMPLETE,
    FAILED
}
