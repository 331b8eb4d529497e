/*
 * Holds the battle map's state in static fields and drives it: it loads a level's layers, units
 * and enemies from binary resources, draws tiles, cursor and units relative to a pixel camera, and
 * moves the cursor and camera. loadLevel goes through setupLevel, which reads the map first
 * because the unit and enemy loaders then mark their cells in collisionMap, and only then sizes
 * the Pathfinder grid from that map. initEntities has to run before any level loads, since the
 * unit loader looks units up by number in entities. Selection, removal and turn-flag methods work
 * on entityList and itemList, and removing the last member of either list notifies WarChessCanvas.
 */
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameMap {

	// 地图数据
	public static short[][] tileMap;
	/**
	 * Drawn over tileMap with the same cell encoding; it stays null when the map file's version
	 * byte is 2 or less, and drawMap then skips the overlay pass.
	 */
	public static short[][] overlayMap;
	/**
	 * A cell holding -1 is free for Pathfinder; occupyCell writes 0, freeCell writes -1 back, and
	 * any other value read from the file also blocks movement.
	 */
	public static short[][] collisionMap;

	// 单元格宽高,地图列数和行数
	public static int tileWidth, tileHeight;
	/**
	 * Set by loadMap from the map header; the cursor and one-tile scroll methods clamp against
	 * these, while drawMap and centerCamera use the lengths of tileMap, which loadMap builds to
	 * the same size.
	 */
	public static int mapWidth, mapHeight;

	// 光标在地图中的列和行
	public static int selCol, selRow;

	// 摄像机
	public static int cameraX, cameraY;

	/**
	 * Phase of advanceScroll: 0 pans right, 1 down, 2 left, 3 up, then it returns to 0.
	 */
	public static byte scrollState;

	// 选择的游戏实体在游戏实体列表中的索引
	public static int selIndex;

	// 地图图片
	public static Image tileSheet;

	// 爆炸效果图片
	public static Image bombImage;

	// 存放所有的游戏实体的数组
	public static BattleUnit[] entities;

	// 存放我方游戏实体的数组
	public static Vector entityList;

	// 存放敌方游戏实体的数组
	public static Vector itemList;

	// 子弹动画资源
	public static ResourceData bombAnim;

	// 子弹动画播放器
	public static AnimPlayer bombAnimator;

	// 地图图片文件名
	public static String sheetPath;

	// 绿色方框和红色方框图片
	private static Image rectImage, roundRectImage;

	/** 闪烁 */
	private static int blinkTick = 0, blinkPhase = 0;

	// 选择框显示模式：0为闪烁绿框，1为红框
	public static byte highlightMode = 0;

	/**
	 * Levels 0 to 7 read map, unit and enemy files named after the id and differ only in the tile
	 * sheet; for example id 4 reads /map4.bin, /npc4.bin and /di4.bin with /map1.png. Any other id
	 * loads nothing, and the cursor and camera are still reset against whatever map is already
	 * loaded. The explosion animation and its player are created on the first call and kept for
	 * later levels.
	 */
	public final void loadLevel(int id) {
		if (bombAnim == null)
			bombAnim = ResourceData.load("/bomb.anim");
		if (bombAnimator == null)
			bombAnimator = new AnimPlayer(bombAnim);
		switch (id) {
		case 0:
			setupLevel("/map" + id + ".bin", "/npc" + id + ".bin", "/map0.png", "/di" + id + ".bin");
			break;
		case 1:
			setupLevel("/map" + id + ".bin", "/npc" + id + ".bin", "/map0.png", "/di" + id + ".bin");
			break;
		case 2:
			setupLevel("/map" + id + ".bin", "/npc" + id + ".bin", "/map0.png", "/di" + id + ".bin");
			break;
		case 3:
			setupLevel("/map" + id + ".bin", "/npc" + id + ".bin", "/map1.png", "/di" + id + ".bin");
			break;
		case 4:
			setupLevel("/map" + id + ".bin", "/npc" + id + ".bin", "/map1.png", "/di" + id + ".bin");
			break;
		case 5:
			setupLevel("/map" + id + ".bin", "/npc" + id + ".bin", "/map2.png", "/di" + id + ".bin");
			break;
		case 6:
			setupLevel("/map" + id + ".bin", "/npc" + id + ".bin", "/map2.png", "/di" + id + ".bin");
			break;
		case 7:
			setupLevel("/map" + id + ".bin", "/npc" + id + ".bin", "/map0.png", "/di" + id + ".bin");
			break;
		}
		
		// Both calls put the cursor on cell 0,0, and centerCamera's clamping leaves the camera at
		// the map's top-left corner.
		setCursor(0, 0);
		centerCamera(0, 0);
	}

	// 加载地图资料
	private void setupLevel(String map, String data, String sheet, String info) {
		// loadMap must come first: the two loaders after it write into collisionMap, and initGrid
		// takes its grid size from the same array.
		loadMap(map);
		loadEntities(data);
		loadItems(info);
		sheetPath = sheet;
		selCol = selRow = cameraX = cameraY = 0;
		Pathfinder.initGrid(collisionMap);
	}

	/**
	 * Builds one BattleUnit per entry of BattleUnit.heroNames, each with its array index as id,
	 * which is the number the unit file refers to. loadLevel does not rebuild this array, so unit
	 * state such as hp carries over from one level to the next.
	 */
	public static void initEntities() {
		entities = new BattleUnit[BattleUnit.heroNames.length];
		for (int id = 0; id < entities.length; id++) {
			entities[id] = new BattleUnit((byte) id, 0, 0);
		}
	}

	public static void setCursor(int row, int col) {
		selCol = col;
		selRow = row;
	}

	/**
	 * 0 is only one blocking value; Pathfinder treats every value other than -1 as blocked.
	 */
	public static void occupyCell(int row, int col) {
		collisionMap[row][col] = 0;
	}

	/**
	 * -1 is the one value isWalkable accepts, so this cell becomes part of the walkable area
	 * again.
	 */
	public static void freeCell(int row, int col) {
		collisionMap[row][col] = -1;
	}

	/** 加载列表数据 */
	private static void loadEntities(String npcPath) {
		// A fresh Vector per load, so units placed in an earlier level drop out of the list before
		// the new file is read.
		entityList = new Vector();
		DataInputStream input = null;
		try {
			// 打开对象数据
			InputStream is = "".getClass().getResourceAsStream(npcPath);
			input = new DataInputStream(is);

			// Header: one byte read and discarded, row and column counts as unsigned shorts, two
			// more discarded bytes, then rows*columns signed shorts row by row; the enemy file has
			// the same layout.
			input.readUnsignedByte();

			// 行与列
			int tmpRow = input.readUnsignedShort();
			int tmpCol = input.readUnsignedShort();
			input.readUnsignedByte();
			input.readUnsignedByte();
			// 读取游戏实体编号
			short[][] tmpEntities = new short[tmpRow][tmpCol];
			for (int posY = 0; posY < tmpRow; posY++) {
				for (int posX = 0; posX < tmpCol; posX++) {
					tmpEntities[posY][posX] = input.readShort();
					if (tmpEntities[posY][posX] != -1) {
						// 战斗实体位置
						BattleUnit entity = entities[tmpEntities[posY][posX]];
						if (entity.hp > 0) {
							// 设置位置并占用格子
							entity.setPosition(posY, posX);
							occupyCell(posY, posX);
							addEntity(entity);
						}
					}
				}
			}
			input.close();
			input = null;
		} catch (Exception e) {
			// A missing resource or a file shorter than its header claims ends up here; the error
			// is printed and entityList keeps the units read so far.
			e.printStackTrace();
		}
	}

	public static void addEntity(BattleUnit entity) {
		entityList.addElement(entity);
	}

	/** 是否还有我方游戏实体 */
	public static boolean hasUnits() {
		// False both before any level has loaded and after the last unit has been removed.
		return entityList != null && !entityList.isEmpty();
	}

	/** 从我方列表中移除指定实体 */
	public static void removeUnit(BattleUnit entity) {
		entityList.removeElement(entity);
	}

	/** 加载列表数据 */
	private static void loadItems(String diPath) {
		// New each load, like entityList; enemies are always built fresh from the file, so none
		// carry over between levels.
		itemList = new Vector();
		DataInputStream input = null;
		try {
			// 打开对象数据
			InputStream is = "".getClass().getResourceAsStream(diPath);
			input = new DataInputStream(is);

			input.readUnsignedByte();

			// 行与列
			int tmpRow = input.readUnsignedShort();
			int tmpCol = input.readUnsignedShort();
			input.readUnsignedByte();
			input.readUnsignedByte();

			// 读取游戏实体编号
			short[][] tmpDi = new short[tmpRow][tmpCol];
			for (int posY = 0; posY < tmpRow; posY++) {
				for (int posX = 0; posX < tmpCol; posX++) {
					tmpDi[posY][posX] = input.readShort();
					if (tmpDi[posY][posX] != -1) {
						// The cell value becomes the enemy's type byte, and the cell is blocked at
						// once so paths route around it.
						Enemy item = new Enemy((byte) tmpDi[posY][posX], posY, posX);
						occupyCell(posY, posX);
						itemList.addElement(item);
					}
				}
			}
			input.close();
			input = null;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/** 加载地图资料 */
	private static void loadMap(String mapPath) {

		// 地图
		tileMap = null;

		// 地图遮罩层
		overlayMap = null;

		// Layout: a version byte, height and width as unsigned shorts, tile width and height as
		// bytes, then height*width signed shorts row by row. A version above 2 adds an overlay
		// layer, and the collision layer always follows; each later layer starts with a six-byte
		// header whose values are read and dropped, and both take their size from the first
		// header.
		DataInputStream input = null;
		try {

			// 打开Map数据
			InputStream is = "".getClass().getResourceAsStream(mapPath);
			input = new DataInputStream(is);

			// 版本
			int tmpVer = input.readUnsignedByte();
			System.out.println("tmp === " + tmpVer);
			mapHeight = input.readUnsignedShort();
			mapWidth = input.readUnsignedShort();

			// 单元格宽度和高度
			tileWidth = input.readUnsignedByte();
			tileHeight = input.readUnsignedByte();

			// 地图
			tileMap = new short[mapHeight][mapWidth];

			for (int row = 0; row < mapHeight; ++row) {
				for (int col = 0; col < mapWidth; ++col) {
					tileMap[row][col] = input.readShort();
				}
			}
			if (tmpVer > 2) {
				// 行列的数量
				tmpVer = input.readUnsignedShort();
				int tmpLayer2Row = input.readUnsignedShort();
				int tmpLayer2Col = input.readUnsignedByte();
				tmpLayer2Col = input.readUnsignedByte();
				overlayMap = new short[mapHeight][mapWidth];
				for (int j = 0; j < mapHeight; j++) {
					for (int k = 0; k < mapWidth; k++) {
						overlayMap[j][k] = input.readShort();
					}
				}
			}

			// 行列的数量
			int tmpLayer3Row = input.readUnsignedShort();
			int tmpLayer3Col = input.readUnsignedShort();
			tmpLayer3Row = input.readUnsignedByte();
			tmpLayer3Col = input.readUnsignedByte();
			collisionMap = new short[mapHeight][mapWidth];
			for (int j = 0; j < mapHeight; j++) {
				for (int k = 0; k < mapWidth; k++) {
					collisionMap[j][k] = input.readShort();

				}
			}

			input.close();
			input = null;
		} catch (Exception e) {
			// On a read error the message is printed and the layers keep whatever state they
			// reached: null if the resource could not be read at all, or partly filled.
			e.printStackTrace();
		}
	}

	/** 释放地图图片 */
	public static void releaseTileImage() {
		// drawMap reloads the sheet from sheetPath whenever this is null, so releasing only lasts
		// until the next draw.
		if (tileSheet != null)
			tileSheet = null;
	}

	/** 显示地图 */
	public static void drawMap(Graphics g) {
		if (tileSheet == null)
			tileSheet = WarChessCanvas.loadImage(sheetPath);
		// Visible range with a one-tile margin, clamped to the map. Example with 16-pixel tiles
		// and cameraX 40: first column 40/16-1 = 1, end (40+176)/16+1 = 14, so columns 1 to 13 are
		// drawn to cover the 176-pixel-wide view; rows work the same over 208 pixels.
		int tmpFrom_x = 0, tmpTo_x = 0, tmpFrom_y = 0, tmpTo_y = 0;
		// 左右可视区域
		tmpFrom_x = cameraX / tileWidth > 0 ? cameraX / tileWidth - 1 : 0;
		// 上下可视区域
		tmpFrom_y = cameraY / tileHeight > 0 ? cameraY / tileHeight - 1 : 0;
		// 地图列
		tmpTo_x = (cameraX + 176) / tileWidth < tileMap[0].length ? (cameraX + 176) / tileWidth + 1 : tileMap[0].length;
		// 地图行
		tmpTo_y = (cameraY + 208) / tileHeight < tileMap.length ? (cameraY + 208) / tileHeight + 1 : tileMap.length;
		for (int row = tmpFrom_y; row < tmpTo_y; row++) {
			for (int col = tmpFrom_x; col < tmpTo_x; col++) {
				int tmpIndex = tileMap[row][col], transform = 0;
				if (tmpIndex == -1)
					continue;
				// Each cell packs a tile number in the low 12 bits and a transform in bits 12 to
				// 15, with -1 for an empty cell; for example 0x2005 gives tile 5 with transform 2,
				// which the swap below turns into 1 before it reaches drawRegion.
				transform = (tmpIndex >> 12) & 0xF;
				int index = tmpIndex & 0XFFF;
				// 交换变换值1和2
				if (transform == 2) {
					transform = 1;
				} else if (transform == 1)
					transform = 2;

				int von = col * tileWidth - cameraX;
				int von1 = row * tileHeight - cameraY;
				
				// The clip limits drawing to this one cell, which the transform-0 branch depends
				// on because it draws the whole sheet.
				g.setClip(von, von1, tileWidth, tileHeight);
				// Tiles per sheet row; with a 128-pixel-wide sheet and 16-pixel tiles that is 8,
				// so tile 10 sits at sheet column 2, row 1.
				int index1=tileSheet.getWidth() / tileWidth;
				int von2=von-(tmpIndex%index1)*tileWidth;
				int von3=von1-(tmpIndex/index1)*tileHeight;
				int indexx=index % (tileSheet.getWidth() / tileWidth);
				int indexy=index / (tileSheet.getWidth() / tileWidth);
				// With transform 0 the high bits are zero, so tmpIndex equals index; the whole
				// sheet is drawn shifted so the wanted tile lands under the clip. Any other
				// transform copies just that tile's region through drawRegion with the transform
				// applied.
				if(transform==0)
					g.drawImage(tileSheet, von2, von3, Graphics.LEFT | Graphics.TOP);
				else
					g.drawRegion(tileSheet, indexx * tileWidth, indexy * tileHeight, tileWidth, tileHeight, transform, von, von1,
							Graphics.LEFT | Graphics.TOP);				
			}
		}
		if (overlayMap != null)
			drawOverlay(g);
	}

	/**
	 * Same visible range and cell decoding as drawMap, applied to overlayMap with the tileSheet
	 * that drawMap has just loaded; afterwards WarChessCanvas.clipScreen resets the clip that the
	 * last tile left behind.
	 */
	private static void drawOverlay(Graphics g) {
		int tmpFrom_x = 0, tmpTo_x = 0, tmpFrom_y = 0, tmpTo_y = 0;
		// 左右可视区域
		tmpFrom_x = cameraX / tileWidth > 0 ? cameraX / tileWidth - 1 : 0;
		// 上下可视区域
		tmpFrom_y = cameraY / tileHeight > 0 ? cameraY / tileHeight - 1 : 0;
		// 地图列
		tmpTo_x = (cameraX + 176) / tileWidth < overlayMap[0].length ? (cameraX + 176) / tileWidth + 1 : overlayMap[0].length;
		// 地图行
		tmpTo_y = (cameraY + 208) / tileHeight < overlayMap.length ? (cameraY + 208) / tileHeight + 1 : overlayMap.length;
		for (int row = tmpFrom_y; row < tmpTo_y; row++) {
			for (int col = tmpFrom_x; col < tmpTo_x; col++) {
				int tmpIndex = overlayMap[row][col], transform = 0;
				if (tmpIndex == -1)
					continue;
				transform = (tmpIndex >> 12) & 0xF;
				int index = tmpIndex & 0xFFF;
				// 交换变换值1和2
				if (transform == 2) {
					transform = 1;
				} else if (transform == 1)
					transform = 2;

				int von = col * tileWidth - cameraX;
				int von1 = row * tileHeight - cameraY;
	
				g.setClip(von, von1, tileWidth, tileHeight);
				int index1=tileSheet.getWidth() / tileWidth;
				int von2=von-(tmpIndex%index1)*tileWidth;
				int von3=von1-(tmpIndex/index1)*tileHeight;
				int indexx=index % (tileSheet.getWidth() / tileWidth);
				int indexy=index / (tileSheet.getWidth() / tileWidth);
				
				if(transform==0)
					g.drawImage(tileSheet, von2, von3, Graphics.LEFT | Graphics.TOP);
				else
					g.drawRegion(tileSheet, indexx * tileWidth, indexy * tileHeight, tileWidth, tileHeight, transform, von, von1,
							Graphics.LEFT | Graphics.TOP);
			}
		}
		WarChessCanvas.clipScreen(g);
	}

	/** 释放文本框图片 */
	public static void releaseRectImages() {
		// drawCursor reloads either image when it is null, so this frees them only until the
		// cursor is drawn again.
		if (rectImage != null)
			rectImage = null;
		if (roundRectImage != null)
			roundRectImage = null;
	}

	/** 绘制选择框 */
	public static void drawCursor(Graphics g) {
		// 绘制闪烁效果的绿框
		switch (highlightMode) {
		case 0:
			if (rectImage == null)
				rectImage = WarChessCanvas.loadImage("/GRect.png");
			// The tick resets on every second call, so blinkPhase flips every two frames: calls 1
			// and 2 show one frame, calls 3 and 4 the other.
			blinkTick++;
			if (blinkTick % 2 == 0) {
				blinkTick = 0;
				blinkPhase = blinkPhase == 0 ? 1 : 0;
			}
			// GRect.png holds two frames side by side; the clip is half the image wide at the
			// cursor cell, and shifting the image left by blinkPhase halves shows either the left
			// or the right frame.
			g.setClip(selCol * tileWidth - cameraX, selRow * tileHeight - cameraY, rectImage.getWidth() >> 1, rectImage.getHeight());
			g.drawImage(rectImage, selCol * tileWidth - cameraX - blinkPhase * (rectImage.getWidth() >> 1), selRow * tileHeight - cameraY,
					Graphics.TOP | Graphics.LEFT);
			break;
		// 绘制红框
		case 1:
			if (roundRectImage == null)
				roundRectImage = WarChessCanvas.loadImage("/RRect.png");
			// The red frame is drawn whole at the cursor cell, without its own clip.
			g.drawImage(roundRectImage, 
					selCol * tileWidth - cameraX, selRow * tileHeight - cameraY, Graphics.TOP | Graphics.LEFT);
			break;
		default:
			break;
		}
		WarChessCanvas.clipScreen(g);
	}

	/** 设置是否显示红色高亮 */
	public static void setHighlight(boolean show) {
		highlightMode = (byte) (show ? 1 : 0);
	}

	/** 判断是否设置了红色高亮 */
	public static boolean isHighlighted() {
		if (highlightMode == 1)
			return true;
		return false;
	}

	/** 播放爆炸动画，播放完毕时返回true */
	public static boolean playBomb(Graphics g, int posY, int posX) {
		// bombAnimator is created by loadLevel, so this needs a level to have been loaded;
		// needsReset restarts the animation at frame 0 for a new explosion.
		if (bombAnimator.needsReset) {
			bombAnimator.start(0);
			bombAnimator.needsReset = false;
		}

		if (bombImage == null)
			bombImage = WarChessCanvas.loadImage("/bomb.png");
		// Cell row and column become screen pixels by subtracting the camera, the same mapping the
		// tile drawing uses.
		bombAnimator.draw(g, bombImage, posX * tileWidth - cameraX, posY * tileHeight - cameraY, false);
		// Sets needsReset so the next call plays from the beginning again. True is returned only on
		// the call that finishes.
		if (bombAnimator.finished) {
			bombAnimator.needsReset = true;
			return true;
		} else
			return false;
	}

	/** 释放爆炸图片 */
	public static void releaseBombImage() {
		bombImage = null;
		// Drops the reference and asks the VM to collect; the next playBomb loads the image again.
		System.gc();
	}

	/** 绘制所有游戏实体 */
	public static void drawEntities(Graphics g) {
		// Units are drawn before enemies, so an enemy appears on top wherever the two overlap.
		if (entityList != null) {
			for (int i = 0; i < entityList.size(); i++) {
				BattleUnit entity = ((BattleUnit) entityList.elementAt(i));
				entity.renderWorld(g);
			}
		}
		if (itemList != null) {
			for (int i = 0; i < itemList.size(); i++) {
				Enemy item = ((Enemy) itemList.elementAt(i));
				item.drawSelf(g);
			}
		}
	}

	/** 显示选中状态的游戏实体的信息 */
	public static boolean drawTargetAt(Graphics g) {
		// Units are checked before enemies; the first one at the cursor draws its info panel and
		// ends the search with true, and false means nothing stands on the cursor cell.
		WarChessCanvas.clipScreen(g);
		if (entityList != null) {
			for (int i = 0; i < entityList.size(); i++) {
				BattleUnit entity = ((BattleUnit) entityList.elementAt(i));
				if (entity.isAtPosition(selRow, selCol)) {
					entity.renderInfoPanel(g);
					return true;
				}
			}
		}
		if (itemList != null) {
			for (int i = 0; i < itemList.size(); i++) {
				Enemy item = ((Enemy) itemList.elementAt(i));
				if (item.isAt(selRow, selCol)) {
					item.drawInfoPanel(g);
					return true;
				}
			}
			return false;
		}
		return false;
	}

	/** 清除游戏实体的标志 */
	public static void clearEntityFlags() {
		for (int i = 0; i < entityList.size(); i++) {
			BattleUnit entity = ((BattleUnit) entityList.elementAt(i));
			entity.collected = false;
		}
	}

	/** 是否所有游戏实体都结束了移动 */
	public static boolean allEntitiesDone() {
		// Also true for an empty list, since no unit fails the check.
		for (int i = 0; i < entityList.size(); i++) {
			BattleUnit entity = ((BattleUnit) entityList.elementAt(i));
			if (!entity.acted)
				return false;
		}
		return true;
	}

	/** 我方更新游戏实体属性 */
	public static void updateEntities() {
		// acted is cleared for every unit, but hasMoved only for units where isFinalUnit is true.
		for (int i = 0; i < entityList.size(); i++) {
			BattleUnit entity = ((BattleUnit) entityList.elementAt(i));
			if (entity.acted) {
				entity.acted = false;
			}
			if (entity.isFinalUnit() && entity.hasMoved) {
				entity.hasMoved = false;
			}
		}
	}

	/** 敌方清空实体的标记 */
	public static void clearItemFlags() {
		// Resets every enemy, after which findAvailableItem starts again from the first enemy in
		// the list.
		for (int i = 0; i < itemList.size(); i++) {
			Enemy item = ((Enemy) itemList.elementAt(i));
			item.acted = false;
		}
	}

	/** 选择第一个未结束的游戏实体 */
	public static void selectFirst() {
		// Scans from index 0 for the first unit whose acted is false, selects it and centres the
		// view on it; callers need at least one such unit in entityList.
		selIndex = 0;
		BattleUnit entity = entityAt(selIndex);
		while (entity.acted) {
			selIndex++;
			entity = entityAt(selIndex);
		}
		setCursor(entity.posY, entity.posX);
		centerCamera(entity.posY, entity.posX);
	}

	/** 选择上一个游戏实体 */
	public static void selectPrevious() {
		// Steps back with wraparound, skipping units that have acted: with 4 units and selIndex 0
		// it tries index 3 next. The loop only ends at a unit that has not acted, so one must
		// exist.
		selIndex--;
		if (selIndex < 0)
			selIndex = entityList.size() - 1;
		BattleUnit entity = entityAt(selIndex);
		while (entity.acted) {
			selIndex--;
			if (selIndex < 0)
				selIndex = entityList.size() - 1;
			entity = entityAt(selIndex);
		}
		setCursor(entity.posY, entity.posX);
		centerCamera(entity.posY, entity.posX);
	}

	/** 选择下一个游戏实体 */
	public static void selectNext() {
		// Steps forward with wraparound, skipping units that have acted: with 4 units and selIndex
		// 3 it tries index 0 next; at least one unit that has not acted must exist.
		selIndex++;
		if (selIndex > entityList.size() - 1)
			selIndex = 0;
		BattleUnit entity = entityAt(selIndex);
		while (entity.acted) {
			selIndex++;
			if (selIndex > entityList.size() - 1)
				selIndex = 0;
			entity = entityAt(selIndex);
		}
		setCursor(entity.posY, entity.posX);
		centerCamera(entity.posY, entity.posX);
	}

	/** 指定位置的游戏实体的索引 */
	public static int indexOfEntity(int posY, int posX) {
		// A match also sets selIndex, so selectNext and selectPrevious continue from that unit;
		// with no match it returns -1 and leaves selIndex unchanged.
		if (entityList != null) {
			for (int i = 0; i < entityList.size(); i++) {
				BattleUnit entity = ((BattleUnit) entityList.elementAt(i));
				if (entity.posY == posY && entity.posX == posX) {
					selIndex = i;
					return i;
				}
			}
			return -1;
		} else
			return -1;
	}

	/** 在指定位置查找游戏实体 */
	public static BattleUnit findEntity(int posY, int posX) {
		if (entityList != null) {
			for (int i = 0; i < entityList.size(); i++) {
				BattleUnit entity = ((BattleUnit) entityList.elementAt(i));
				if (entity.posY == posY && entity.posX == posX) {
					return entity;
				}
			}
			return null;
		} else
			return null;
	}

	/** 游戏实体列表指定索引的游戏实体 */
	public static BattleUnit entityAt(int index) {
		// There is no range check here; an index outside the list makes Vector.elementAt throw.
		return ((BattleUnit) entityList.elementAt(index));
	}

	/** 当前活动的实体 */
	public static BattleUnit findActiveEntity() {
		// Returns the first unit whose isFinalUnit is true, or null when there is none or no level
		// is loaded.
		if (entityList != null) {
			for (int i = 0; i < entityList.size(); i++) {
				BattleUnit entity = ((BattleUnit) entityList.elementAt(i));
				if (entity.isFinalUnit()) {
					return entity;
				}
			}
			return null;
		} else
			return null;
	}

	/** 指定位置的敌兵 */
	public static Enemy findItem(int posY, int posX) {
		if (itemList != null) {
			for (int i = 0; i < itemList.size(); i++) {
				Enemy item = ((Enemy) itemList.elementAt(i));
				if (item.posY == posY && item.posX == posX) {
					return item;
				}
			}
			return null;
		} else
			return null;
	}

	/** 活动的实体 */
	public static Enemy findAvailableItem() {
		// Returns the first enemy that has not acted, in list order; null means every enemy has
		// acted or none are loaded.
		if (itemList != null) {
			for (int i = 0; i < itemList.size(); i++) {
				Enemy item = ((Enemy) itemList.elementAt(i));
				if (!item.acted) {
					return item;
				}
			}
			return null;
		} else
			return null;
	}

	/** 移除指定游戏实体 */
	public static boolean removeEntity(BattleUnit entity) {
		// Frees the unit's current cell, hands the unit to WarChessCanvas.addUnit and drops it
		// from the list; only removing the last unit flags defeat and returns true.
		freeCell(entity.posY, entity.posX);
		WarChessCanvas.addUnit(entity);
		entityList.removeElement(entity);
		if (entityList.size() == 0) {
			WarChessCanvas.flagDefeat();
			return true;
		}
		return false;
	}

	/** 移除指定敌兵 */
	public static boolean removeItem(Enemy item) {
		// Frees the cell and drops the enemy; removing the last one calls
		// WarChessCanvas.setShowingEnd and returns true.
		freeCell(item.posY, item.posX);
		itemList.removeElement(item);
		if (itemList.size() == 0) {
			WarChessCanvas.setShowingEnd();
			return true;
		}
		return false;
	}

	/** 设置坐标 */
	public static void centerCamera(int posY, int posX) {
		// Besides the camera this also moves the cursor. The target is placed three columns from
		// the left and four rows from the top, then clamped: with 16-pixel tiles on a 20-column
		// map, posX 5 gives (5-3)*16 = 32, within 0 to 320-176 = 144, while posX 1 gives -32,
		// clamped to 0.
		selCol = posX;
		selRow = posY;
		cameraX = (posX - 3) * tileWidth;
		if (cameraX < 0)
			cameraX = 0;
		if (cameraX > tileMap[0].length * tileWidth - 176)
			cameraX = tileMap[0].length * tileWidth - 176;
		cameraY = (posY - 4) * tileHeight;
		if (cameraY < 0)
			cameraY = 0;
		if (cameraY > tileMap.length * tileHeight - 208)
			cameraY = tileMap.length * tileHeight - 208;
	}

	/** 游戏开始时的场景缓慢移动效果 */
	public static boolean advanceScroll() {
		// Each call pans 10 pixels along one edge and returns true only on the call that reaches
		// the top again, which also resets the phase. On a 320-pixel-wide map phase 0 reaches 150
		// on its fifteenth call, is clamped to 144 and moves on to phase 1.
		switch (scrollState) {
		case 0:
			cameraX = cameraX + 10;
			if (cameraX > tileMap[0].length * tileWidth - 176) {
				cameraX = tileMap[0].length * tileWidth - 176;
				scrollState++;
			}
			break;
		case 1:
			cameraY = cameraY + 10;
			if (cameraY > tileMap.length * tileHeight - 208) {
				cameraY = tileMap.length * tileHeight - 208;
				scrollState++;
			}
			break;
		case 2:
			cameraX = cameraX - 10;
			if (cameraX < 0) {
				cameraX = 0;
				scrollState++;
			}
			break;
		case 3:
			cameraY = cameraY - 10;
			if (cameraY < 0) {
				cameraY = 0;
				scrollState = 0;
				return true;
			}
			break;
		}
		return false;
	}

	/** 向上移动一个格子 */
	private static void scrollUpToCursor() {
		// Only scrolls when the cursor row is now above the view; then it moves up one tile, never
		// past 0.
		if (selRow * tileHeight - cameraY < 0) {
			cameraY -= tileHeight;

			if (cameraY < 0)
				cameraY = 0;
		}
	}

	/** 向下移动一个格子 */
	private static void scrollDownToCursor() {
		// Scrolls when the cursor tile would extend past the 208-pixel view: with 16-pixel tiles
		// and cameraY 0, row 13 gives 208 > 192, so cameraY becomes 16, clamped to the map's
		// bottom edge.
		if (selRow * tileHeight - cameraY > 208 - tileHeight) {
			cameraY += tileHeight;

			if (cameraY > mapHeight * tileHeight - 208)
				cameraY = mapHeight * tileHeight - 208;
		}
	}

	/** 向左移动一个格子 */
	private static void scrollLeftToCursor() {
		// Only scrolls when the cursor column is now left of the view; then it moves one tile
		// left, never past 0.
		if (selCol * tileWidth - cameraX < 0) {
			cameraX -= tileWidth;

			if (cameraX < 0)
				cameraX = 0;
		}
	}

	/** 向右移动一个格子 */
	private static void scrollRightToCursor() {
		// Scrolls when the cursor tile would extend past the 176-pixel view, one tile at a time,
		// clamped to the map's right edge.
		if (selCol * tileWidth - cameraX > 176 - tileWidth) {
			cameraX += tileWidth;

			if (cameraX > mapWidth * tileWidth - 176)
				cameraX = mapWidth * tileWidth - 176;
		}
	}

	/** 光标向上移动一个格子 */
	public static void moveCursorUp() {
		// The cursor stops at row 0; the camera follows only after the row has changed.
		if (selRow > 0) {
			selRow--;
			scrollUpToCursor();
		}
	}

	/** 光标向下移动一个格子 */
	public static void moveCursorDown() {
		if (selRow < mapHeight - 1) {
			selRow++;
			scrollDownToCursor();
		}
	}

	/** 光标向左移动一个格子 */
	public static void moveCursorLeft() {
		if (selCol > 0) {
			selCol--;
			scrollLeftToCursor();
		}
	}

	/** 光标向右移动一个格子 */
	public static void moveCursorRight() {
		if (selCol < mapWidth - 1) {
			selCol++;
			scrollRightToCursor();
		}
	}
}
