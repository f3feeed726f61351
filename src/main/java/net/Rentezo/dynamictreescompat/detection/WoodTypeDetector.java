/*
 * Contract for strategies that collect tree candidates from a DetectionContext.
 */
package net.Rentezo.dynamictreescompat.detection;

import java.util.Collection;

public interface WoodTypeDetector {
	Collection<DetectedTreeCandidate> detect(DetectionContext context);
}
