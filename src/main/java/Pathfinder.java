/*
 * Finds a route between two cells of GameMap.collisionMap with an A* search over the eight
 * neighbours, where only cells holding -1 can be entered. Straight steps cost 10 and diagonal
 * steps 14, and ten times the Manhattan distance serves as the estimate; the open list is kept
 * sorted by total cost, and nodeGrid records cells already expanded. initGrid must be called with
 * the map before findPath, as GameMap.setupLevel does, and all search state sits in static fields
 * shared by every call.
 */
import java.util.Vector;

public final class Pathfinder {
  private static Vector openList = new Vector();
  private static PathNode[][] nodeGrid;
  private static PathNode current;

  public static void initGrid(short[][] map) {
    nodeGrid = new PathNode[map.length][map[0].length];
  }

  /**
   * Fills path with nodes from start to goal, both included; it stays empty when start equals
   * goal, the goal is blocked or the goal cannot be reached. The start cell itself is never
   * tested.
   */
  public static void findPath(int startRow, int startCol, int endRow, int endCol,
      Vector path) {
    path.removeAllElements();

    if (startRow == endRow && startCol == endCol) {
      return;
    }

    if (!isWalkable(endRow, endCol)) {
      return;
    }

    openList.removeAllElements();
    // Clears the expanded-cell marks left by the previous search.
    for (int i = 0; i < nodeGrid.length; i++) {
      for (int j = 0; j < nodeGrid[0].length; j++) {
        nodeGrid[i][j] = null;
      }
    }

    PathNode startNode = new PathNode(startRow, startCol, null);
    addToOpen(startNode);

    while (!openList.isEmpty()) {
      current = (PathNode) openList.firstElement();
      int row = current.row;
      int col = current.col;
      openList.removeElement(current);
      nodeGrid[row][col] = current;

      // The 3x3 window around the cell, cut at the map edges: row 0 covers rows 0 to 1, and the
      // last row covers only itself and the row above.
      int cornerRow = row > 1 ? row - 1 : 0;
      int cornerCol = col > 1 ? col - 1 : 0;
      int endRow2 = (row < nodeGrid.length - 1 ? row + 1 : nodeGrid.length - 1);
      int endCol2 = (col < nodeGrid[0].length - 1 ? col + 1 : nodeGrid[0].length - 1);

      for (int i = cornerRow; i <= endRow2; i++) {
        for (int j = cornerCol; j <= endCol2; j++) {

          if ((i == row && j == col) || !isWalkable(i, j)) {
            continue;
          }

          PathNode node = new PathNode(i, j, current);
          // A step that changes both row and column is diagonal: from gCost 20 a diagonal step
          // gives 34 and a straight one 30.
          node.gCost = current.gCost + (((i != row) && (j != col)) ? 14 : 10);

          // The search ends as soon as the goal appears as a neighbour; walking the parent chain
          // and inserting each node at the front puts the path in start-to-goal order.
          if (endRow == i && endCol == j) {
            while (node.parent != null) {
              path.insertElementAt(node, 0);
              node = node.parent;
            }
            path.insertElementAt(node, 0);
            return;
          }

          // Expanded cells are skipped; for a cell already open the cheaper g cost wins, and the
          // open node's hCost is reused because it is the same cell.
          if (nodeGrid[i][j] == null) {
            PathNode openNode = findInList(node, openList);
            if (openNode == null) {
              // For example a cell 3 rows and 1 column from the goal gets hCost 40.
              node.hCost = 10 * (Math.abs(endRow - i) + Math.abs(endCol - j));
              addToOpen(node);
            } else if (openNode.gCost > node.gCost) {
              openList.removeElement(openNode);
              node.hCost = openNode.hCost;
              addToOpen(node);
            }
          }
        }
      }
    }
  }

  /**
   * Inserts before the first node whose total is greater or equal, so firstElement is always the
   * cheapest and, among equal totals, the newest node comes first.
   */
  private static void addToOpen(PathNode node) {
    int size = openList.size();
    for (int i = 0; i < size; i++) {
      PathNode openNode = (PathNode) openList.elementAt(i);
      if (node.totalCost() <= openNode.totalCost()) {
        openList.insertElementAt(node, i);
        return;
      }
    }
    openList.addElement(node);
  }

  private static PathNode findInList(PathNode node, Vector list) {
    int size = list.size();
    for (int i = 0; i < size; i++) {
      PathNode pathNode = (PathNode) list.elementAt(i);
      if (node.row == pathNode.row && node.col == pathNode.col) {
        return pathNode;
      }
    }
    return null;
  }

  private static boolean isWalkable(int row, int col) {
    if (GameMap.collisionMap[row][col] == -1) {
      return true;
    } else {
      return false;
    }
  }
}
