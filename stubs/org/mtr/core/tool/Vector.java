/* Stand-in for MTR's vector: a point in the world. */
package org.mtr.core.tool;

public record Vector(double x, double y, double z) {
}
