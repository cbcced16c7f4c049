/* Stand-in for RoadWeaver (not the mod): the structures of a level. */
package net.shiroha233.roadweaver.core.model;

import java.util.List;

public record StructureLocationData(List<StructureInfo> structureInfos) {
}
