/* Stand-in for RoadWeaver (not the mod): a road in its store, as placements along it. */
package net.shiroha233.roadweaver.core.model;

import java.util.List;

public record RoadData(int width, int roadType, List<RoadSegmentPlacement> roadSegmentList) {
}
