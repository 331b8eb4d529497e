/**
 * Search node for Pathfinder: one cell, the parent link that traces the route back, and the two
 * costs that totalCost adds up.
 */
public final class PathNode {
  public PathNode parent = null;
  public int gCost = 0, hCost = 0, row = 0, col = 0;

  public PathNode(int row, int col, PathNode parent) {
    this.row = row;
    this.col = col;
    this.parent = parent;
  }

  public final int totalCost() {
    return gCost + hCost;
  }
}
