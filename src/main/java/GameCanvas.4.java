import com.nokia.mid.ui.FullCanvas;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public class GameCanvas extends FullCanvas implements Runnable {
	public static boolean hardMode = true;
	public GameEngine engine;
	private Thread gameThread;
	public static MidiPlayer audioPlayer;
	public static ResourcePack archive, imageLoader, archive2;
	public SlotTable effects = new SlotTable(20);
	public long startTime;

	public static int offsetX, panelWidth, cursorIndex, hoverIndex, screenWidth, screenHeight, battleLevel, pageIndex;
	public int posY;
	public int[] flags;
	public int critRate, playMinutes;
	public int[] defValues;
	public boolean active;
	public boolean isMenuOpen, battleActive2;
	public static boolean[] blockedFlags = new boolean[3];
	public static boolean[] availableFlags = new boolean[3];
	public static boolean isBossBattle = false,confirmHeld = false;
	public byte difficultyBonus, defaultSkill, elementType;
	public byte[][] eventFlags, adjacency;
	public byte[] comboCounts, charges;
	public String currentLevelName;
	public static int nameCount = saveKeys.length;
	public static int[] bestScores = new int[saveKeys.length];
	public byte bonusMultiplier;
	public boolean hasItem5, hasItem7;
	public Image backgroundImage3;
	public static Image armRoleImage;
	public static byte imageCacheSize = 20;
	public int gridIndex;
	public static Image[] imageCache = new Image[imageCacheSize];
	public int gridRow, gridCol;
	public static byte cachedNameCount;
	public static byte listSize = 20;
	public static String[] cachedNames = new String[listSize];
	public static Image[] cachedImages = new Image[listSize];

	public byte[] mapData;//整个地图文件数据
	public Image heroImage;
	public int hp, mapWidth, mapHeight, tileWidth, tileHeight;
	public byte[][] baseLayer, overlayLayer;
	private static boolean isFirstLaunch = true, needsRedraw = true;
	private static Image backgroundImage;
	private static Graphics backGraphics;
	private static int bufferStartX,bufferStartY,bufferTilesX,bufferTilesY;
	private static int bufferWidth,bufferHeight, bufferEndX,bufferEndY;
	private static int offsetX2,offsetY2 , shakeX,shakeY;
	private static int frameIndex = 0;

	public static Sprite player;
	public static SlotTable actors = new SlotTable(30);
	public static SlotTable actorList = new SlotTable(3);
	public static int cameraX2, cameraY;
	public String mapTitle;
	public String[] labels;
	public int[] labelValues;// 标签位置
	public static boolean hasMetElder, backRequested, hasRescued, hasVisitedTown, hasSeenEnding;
	public int readPos;
    public String lastSceneName, currentImageName, lastScript, playerName2, currentStageName;
	public int bonusFrames;
	public boolean isAllReady;
	public int actorIdCounter;
	public static boolean exiting;
	public boolean animating;
	
	public int carriedCount, currentRoleIndex;
	public static byte[][] bitFlags = new byte[3][5];
	public int[][] grid;
	public static int[] itemCounts;
	public long[] attackValues, defenseValues, roleRespawnTime;
	public int[] actorExp;

	public static int[] hpValues = new int[3];
	public static int[] maxHpValues = new int[3];
	public static int[] actorMp = new int[3];
	public static int[] actorMaxMp = new int[3];
	public static int[] actorAtk = new int[3];
	public static int[] actorDef = new int[3];
	public int[] atkArr, baseAtk;
	public static int[] actorElement = new int[3];

	public int battleIndex;
	public Image[] effectImages;
	public boolean actionPending;
	public int barValue, barTarget, damageE;
	public static String currentScript;

	public void saveGame(int slot) {
		try {
			// Opening with create=true first makes sure the store exists, so deleteRecordStore
			// does not throw for a slot never saved. After the delete, the store reopened below
			// holds only the one record added there.
			RecordStore.openRecordStore("WXJS" + slot, true).closeRecordStore();
			RecordStore.deleteRecordStore("WXJS" + slot);
			ByteArrayOutputStream byteStream = new ByteArrayOutputStream();

			DataOutputStream out = new DataOutputStream(byteStream);

			// The write order below is the save format. Whatever reads a slot back must read the
			// same fields in the same order and widths.
			out.writeShort(nameCount);

			for ( int i=0; i<nameCount; i++ ){
				out.writeInt(bestScores[i]);
			}

			out.writeShort(cameraX2);
			out.writeShort(cameraY);
			out.writeShort(player.positionX);
			out.writeShort(player.positionY);
			out.writeShort(player.offsetX);
			out.writeShort(player.offsetY);
			out.writeByte(player.facing);
			out.writeByte(defaultSkill);
			for (int i = 0; i < defaultSkill; ++i) {
				out.writeInt(flags[i]);
			}
            // The length prefix is a single byte.
            out.writeByte(playerName2.length());
            out.write(playerName2.getBytes());
            out.writeByte(mapTitle.length());
            out.write(mapTitle.getBytes());
			out.writeInt(carriedCount);
	        for (int i = 0; i < itemCounts.length; i++) {
	            out.writeInt(itemCounts[i]);
	        }
			for ( int role = 0; role<3; role++ ){
				for (int j = 0; j < 5; j++) {
					out.writeByte(bitFlags[role][j]);
				}
				for (int j = 0; j < 20; j++) {
					out.writeByte(adjacency[role][j]);
				}
				for (int j = 0; j < elementType; j++) {
					out.writeByte(eventFlags[role][j]);
				}
				out.writeByte(defValues[role]);
				out.writeByte(charges[role]);
				out.writeByte(comboCounts[role]);
	        	out.writeLong(attackValues[role]);
	        	out.writeLong(defenseValues[role]);
	        	out.writeLong(roleRespawnTime[role]);
				out.writeByte(actorExp[role]);
	        	out.writeInt(hpValues[role]);
	        	out.writeInt(maxHpValues[role]);
	        	out.writeInt(actorMp[role]);
	        	out.writeInt(actorMaxMp[role]);
	        	out.writeInt(actorAtk[role]);
	        	out.writeInt(actorDef[role]);
	        	out.writeInt(atkArr[role]);
	        	out.writeInt(baseAtk[role]);
				out.writeInt(actorElement[role]);
				for (int i = 0; i < 16; ++i) {
					out.writeShort(grid[i][role]);
				}
			}

			out.writeInt(gridRow);
			out.writeInt(gridCol);
			out.writeInt(pageIndex);
			for ( int i = 0; i<availableFlags.length; i++){
				out.writeBoolean(availableFlags[i]);
			}
			out.writeUTF(currentLevelName);
			// The cast applies to the millisecond difference before the division. Only whole
			// minutes are added, and startTime is reset, so the remainder is dropped: 150000 ms
			// adds 2 and the last 30000 ms are not carried over.
			playMinutes += (int) (System.currentTimeMillis() - startTime) / 60000;
			startTime = System.currentTimeMillis();
			out.writeInt(playMinutes);
			out.writeByte(difficultyBonus);
			out.writeByte(bonusMultiplier);
			out.writeBoolean(hasItem5);
			out.writeBoolean(hasItem7);

			RecordStore store = RecordStore.openRecordStore("WXJS" + slot, true);
			byte[] data = byteStream.toByteArray();
			store.addRecord(data, 0, data.length);
			store.closeRecordStore();

			byteStream.close();
			out.close();
		}
		catch(Exception e){
			e.printStackTrace();
		}

		// This runs after the catch block too, so the message appears whether or not the write
		// succeeded.
		showDialog("游戏已保存", 0, false);
		isAllReady = true;
	}
	
	public boolean hasSave(int slot) {
		boolean isSave = false;
		try {
			// Opening with create=true leaves an empty store behind for a slot never used. Any
			// exception reports no save.
			RecordStore record = RecordStore.openRecordStore("WXJS" + slot, true);
			if (record.getNumRecords() > 0)
				isSave = true;
			else
				isSave = false;
			record.closeRecordStore();
		} catch (Exception ex) {
		}
		return isSave;
	}

	public static void clearImageCache() {
		actors.reset();
		actorList.reset();

		// Dropping the arrays and running gc before allocating new ones lets the old images be
		// freed first. This also empties actors and actorList, so callers must add the player
		// again afterwards.
		cachedNames = null;
		cachedImages = null;
		System.gc();
		cachedNames = new String[listSize];
		cachedImages = new Image[listSize];
		cachedNameCount = (byte) 0;
	}

	public static Image loadCachedImage(ResourcePack pack, String name) {
		int found = -1;
		// The lookup is a linear scan by name. A miss appends at cachedNameCount, which
		// clearImageCache resets to 0. A found entry whose image is null is loaded again.
		for (int i = 0; i < cachedNameCount; ++i) {
			if (name.compareTo(cachedNames[i]) == 0) {
				found = i;
				break;
			}
		}
		if (found == -1){
			cachedNames[cachedNameCount] = name;
			cachedImages[cachedNameCount] = pack.getImage(name);
			cachedNameCount = (byte) (cachedNameCount + 1);
			return cachedImages[cachedNameCount - 1];
		}else{
			if (cachedImages[found] == null)
				cachedImages[found] = pack.getImage(name);
			return cachedImages[found];
		}
	}

	/**
	 * The time grows piecewise with level, with fixed values at 0, 9, 19 and 29. At level 5 it is
	 * 150 * 6 / 5 + 300 = 480 in hard mode and 444 otherwise.
	 */
	public long getCardTimer(int actor) {
		if (actorExp[actor] == 0)
			return 100L;
		else if (actorExp[actor] > 0 && actorExp[actor] < 9)
			return (hardMode ? 150 : 120) * (actorExp[actor] + 1) / (10 - actorExp[actor]) + 300;
		else if (actorExp[actor] == 9)
			return 1300L;
		else if (actorExp[actor] >= 10 && actorExp[actor] < 19)
			return (hardMode ? 1000 : 1200) * (actorExp[actor] + 3) / (20 - actorExp[actor]) + 700;
		else if (actorExp[actor] == 19)
			return 15500L;
		else if (actorExp[actor] >= 20 && actorExp[actor] < 29)
			return (hardMode ? 10000 : 4000) * actorExp[actor] / (30 - actorExp[actor]) + 1000;
		else if (actorExp[actor] == 29)
			return 170000L;
		else if (actorExp[actor] >= 30 && actorExp[actor] <= 49)
			return (hardMode ? 80000 : 20000)
					* (actorExp[actor] + 10) / (50 - actorExp[actor]) + 10000;
		else
			return 80000
					* (actorExp[actor] + 10) / (51 - actorExp[actor]) + 10000;
	}
	
	// 角色到达特定等级时学会技能
	public void checkRoleEvent(int actor) {
		int effectId = -1;
		if (actor == 0) {
			if (actorExp[actor] == 15)
				effectId = 13;
		} else if (actor == 1) {
			if (actorExp[actor] == 4)
				effectId = 6;
			else if (actorExp[actor] == 7)
				effectId = 16;
			else if (actorExp[actor] == 11)
				effectId = 8;
			else if (actorExp[actor] == 15)
				effectId = 1;
			else if (actorExp[actor] == 17)
				effectId = 18;
			else if (actorExp[actor] == 24){
				if (!hardMode)
					effectId = 12;
			}
		} else if (actor == 2) {
			if (actorExp[actor] == 14)
				effectId = 15;
			else if (actorExp[actor] == 21)
				effectId = 17;
		}
		// eventFlags marks a skill as learned, so each one is granted at most once even if the
		// level is reached again.
		if (effectId >= 0 && eventFlags[actor][effectId] == 0) {
			learnSkill((byte) actor, (byte) effectId, false);
			eventFlags[actor][effectId] = 1;
		}
	}

	public void levelUpRole(int actor) {
		// The timer is taken from the level before the increment below.
		roleRespawnTime[actor] = getCardTimer(actor);
		actorExp[actor]++;
		checkRoleEvent(actor);
		int slot = 0;
		int[] factors = new int[4];
		int divisor = 100;
		switch (actorElement[actor]) {
		case 0:
			factors[0] = 104;
			factors[1] = 104;
			factors[2] = 105;
			factors[3] = 104;
			break;
		case 1:
			factors[0] = 102;
			factors[1] = 107;
			factors[2] = 102;
			factors[3] = 102;
			break;
		case 2:
			factors[0] = 102;
			factors[1] = 102;
			factors[2] = 107;
			factors[3] = 102;
			break;
		}

		// The stat scaling must stay between this pass with -1 and the matching pass with 1 below.
		for (slot = 0; slot < 4; ++slot) {
			applyEffect(actor, bitFlags[actor][slot], slot, -1);
		}

		// These tiers replace the element factors. Level 50 matches the first tier because it is
		// tested first. Levels 60 to 69 match no tier and keep the element factors.
		if (actorExp[actor] > 40 && actorExp[actor] <= 50) {
			factors[0] = 101;
			factors[1] = 101;
			factors[2] = 101;
			factors[3] = 101;
		} else if (actorExp[actor] >= 50 && actorExp[actor] < 60) {
			factors[0] = 108;
			factors[1] = 108;
			factors[2] = 108;
			factors[3] = 108;
			divisor = 105;
		} else if (actorExp[actor] >= 70 && actorExp[actor] < 90) {
			factors[0] = 108;
			factors[1] = 108;
			factors[2] = 108;
			factors[3] = 108;
			divisor = 106;
		} else if (actorExp[actor] >= 90 && actorExp[actor] < 120) {
			factors[0] = 121;
			factors[1] = 121;
			factors[2] = 121;
			factors[3] = 121;
			divisor = 120;
		} else if (actorExp[actor] >= 120) {
			factors[0] = 201;
			factors[1] = 201;
			factors[2] = 201;
			factors[3] = 201;
			divisor = 200;
		}

		// Integer division truncates, so small stats may not grow: 20 * 102 / 100 stays 20, while
		// 200 * 104 / 100 gives 208. An actorElement outside 0 to 2 leaves every factor at 0,
		// which sets these stats to 0.
		maxHpValues[actor] = maxHpValues[actor] * factors[0] / divisor;
		if (actorElement[actor] == 2) {
			maxHpValues[actor]++;
		}

		System.out.println("maxHp[" + actor + "]==" +  maxHpValues[actor]);
		actorMaxMp[actor] = actorMaxMp[actor] * factors[1] / divisor;
		System.out.println("maxMp[" + actor + "]==" + actorMaxMp[actor]);
		atkArr[actor] = atkArr[actor] * factors[2] / divisor;//攻
		System.out.println("attack[" + actor + "]==" + atkArr[actor]);
		baseAtk[actor] = baseAtk[actor] * factors[3] / divisor;//防
		if (actorElement[actor] == 1) {
			baseAtk[actor]++;
		}

		System.out.println("defend[" + actor + "]==" + baseAtk[actor]);

		for (slot = 0; slot < 4; ++slot) {
			applyEffect(actor, bitFlags[actor][slot], slot, 1);
		}

		// Levelling up refills HP and MP to the new maxima.
		hpValues[actor] = maxHpValues[actor];
		actorMp[actor] = actorMaxMp[actor];
	}

	public void loadRoleImage() {
		// The image file is chosen by the kind of the sprite at currentRoleIndex in actorList.
		byte kind = ((Sprite) actorList.get(currentRoleIndex)).kind;
		armRoleImage = null;
		armRoleImage = imageLoader.getImage("/armrole" + kind + ".png");
	}

	public boolean changeStage(String sceneName) {
	    this.lastSceneName = sceneName;
		// A matching stage name returns at once without reloading the pack. The method always
		// returns true.
		if (currentStageName.compareTo(sceneName) == 0) {
			return true;
		}
		boolean result = true;

		releaseImage();
		// Images and cached names are released before archive is replaced and gc runs, so the old
		// pack can be freed before the new one loads.
		clearImageCache();

		archive = null;
		System.gc();
		currentStageName = sceneName;
		archive = new ResourcePack(sceneName);

		setGameMode(3);
		return result;
	}

	public byte readByte() {
		// The byte is returned signed, so values above 127 come back negative.
		byte b = this.mapData[readPos];
		readPos++;
		return b;
	}

	public boolean loadMap(String scriptName, String imageName) {
	    this.lastScript = scriptName;
		setGameMode(4);
		cameraY = cameraX2 = 0;
		gridCol = gridIndex = gridRow = 0;
	    backgroundImage = null;
	    this.backgroundImage3 = null;
	  
		animating = true;
		clearImageCache();
		imageCache = new Image[imageCacheSize];
		
		isMenuOpen = true;
		effects.reset();
		hasVisitedTown = false;
		hasRescued = false;
		backRequested = false;
		hasMetElder = false;
		hasSeenEnding = false;
		exiting = false;
		actionPending = false;
		isBossBattle = false;
		battleActive2 = false;
		cameraY = 0;
		cameraX2 = 0;
		barTarget = 0;
		barValue = 0;
		battleIndex = 0;
		critRate = getNameValue("kn");
		damageE = 0;
		active = true;
		confirmHeld = false;
		setFlag("level", actorExp[0]);
		setFlag("money", carriedCount);
		player.moveStep = 4;
		effectImages = null;
		mapData = null;
		System.gc();
		mapTitle = currentScript;
		this.labels = null;
		this.bonusFrames = 0;
		player.reset();
		// clearImageCache above emptied both lists, so the player is added back here, before any
		// other actor.
		actors.add(player);
		actorList.add(player);

		this.readPos = 0;
		this.mapData = archive.getBytes(scriptName);

		// The map file holds width, height, tile width and tile height as signed bytes. Then come
		// width*height cells row by row, each a base byte and an overlay byte stored by absolute
		// value. The labels follow, then one byte for hp.
		this.mapWidth = readByte();
		this.mapHeight = readByte();
	    this.tileWidth = readByte();
	    this.tileHeight = readByte();

		// These arrays are indexed [column][row], although the file is read row by row.
		this.baseLayer = new byte[this.mapWidth][this.mapHeight]; // 用于存储地图映射信息的二维数组
		this.overlayLayer = new byte[this.mapWidth][this.mapHeight]; // 用于存储地图映射信息的二维数组
		
		for (int row = 0; row < this.mapHeight; row++) {
			for (int col = 0; col < this.mapWidth; col++) {
				this.baseLayer[col][row] = (byte) Math.abs(this.mapData[this.readPos]);
				readPos++;
				this.overlayLayer[col][row] = (byte) Math.abs(this.mapData[this.readPos]);
				readPos++;
			}
		}
		byte labelCount = readByte();    //标签数量   
		this.labels = new String[labelCount];
		this.labelValues = new int[labelCount];
		int labelValuesIndex  =0 ;
		for (int i = 0; i < labelCount; i++) {
			// Each label is a 16-bit big-endian position, a length byte, then that many text bytes
			// decoded with the platform default encoding.
			int position  = (readByte()<<8) | (readByte() & 0xFF);
			byte textLength = readByte();  //描述长度
			this.labelValues[labelValuesIndex] = position;
			
			String label = new String(this.mapData, readPos, textLength);
			readPos += textLength;
			this.labels[labelValuesIndex] = label;
			labelValuesIndex++;
		}
		this.hp = readByte();
		
		this.currentImageName = imageName;
		loadImage(imageName);
		initBuffer();
		setGameMode(3);
		// A name value of 2 for R1 or R2 places that companion on the player's tile.
		if (getNameValue("R1") == 2) {
			this.addActor(1, 1, player.positionX / this.tileWidth, player.positionY / this.tileHeight, true, true, null, null, false);
		}
		if (getNameValue("R2") == 2) {
			this.addActor(2, 1, player.positionX / this.tileWidth, player.positionY / this.tileHeight, true, true, null, null, false);
		}
		// When blockedFlags[1] is set, the player switches to /rr0.png with 25x43 frames and a
		// step of 8 instead of 4.
		if (blockedFlags[1]) {
			player.mainImage = null;
			if (player.mainImage == null) {
				player.mainImage = imageLoader.getImage("/rr0.png");
			}

			player.frameWidth = 25;
			player.frameHeight = 43;
			player.moveStep = 8;
		}
		return true;
	}

	public static void initBuffer() {
        if (isFirstLaunch) {
			System.gc();
        	// The buffer gets one cell more than the screen covers, plus one for a remainder. A
        	// 176x208 screen gets 12x14 cells, which is 192x224 pixels.
        	bufferTilesX = 1 + (screenWidth >> 4);
        	bufferTilesY = 1 + (screenHeight >> 4);
	        if (screenWidth % 16 != 0)
	        	bufferTilesX++;
	        if (screenHeight % 16 != 0)
	        	bufferTilesY++;
	        // These sizes are in 16-pixel cells, while redrawBufferArea steps by tileWidth and
	        // tileHeight. The two match only for 16-pixel tiles.
	        bufferWidth = bufferTilesX << 4;
	        bufferHeight = bufferTilesY << 4;
			backgroundImage = Image.createImage(bufferWidth,bufferHeight);
	        backGraphics = backgroundImage.getGraphics();
	        needsRedraw = true;
        }
    }
	
    private void paintMapBuffered(Graphics graphics) {
		int screenW = screenWidth, screenH = screenHeight;
		int offX = -cameraX2, offY = -cameraY;
		graphics.setClip(offsetX2, offsetY2, screenW, screenH);
		// While frameIndex is positive, the view alternates between -2 and +2 pixels on odd and
		// even frames.
		if (frameIndex > 0 ) {//画面抖动
			shakeX = -2 + (frameIndex & 1) * 4;
			shakeY = -2 + (frameIndex & 1) * 4;
		}else {
			shakeX = 0;
			shakeY = 0;
		}
		if (isFirstLaunch && backgroundImage != null) {
			
			// The back buffer is a ring: map tile m always lands in buffer column m %
			// bufferTilesX, and rows work the same way. Scrolling therefore only needs the newly
			// exposed strips redrawn.
			int tileStartX = offX / tileWidth;// 计算起始和结束瓦片列
            int tileEndX = tileStartX + bufferTilesX - 1;
            int tileStartY = offY / tileHeight;// 计算起始和结束瓦片行
            int tileEndY = tileStartY + bufferTilesY - 1;

            if (needsRedraw) {
            	needsRedraw = false;
            	backGraphics.setColor(0);
            	backGraphics.fillRect(0, 0, bufferWidth,bufferHeight);
            	redrawBufferArea(tileStartX,tileStartY,tileEndX,tileEndY);
            	bufferStartX = tileStartX;
            	bufferEndX = tileEndX;
            	bufferStartY = tileStartY;
            	bufferEndY = tileEndY;
            }else {
            	int segStart, segEnd;
            	
            	// New columns are drawn over the old row range first, then new rows over the new
            	// column range, so the corner both strips share gets drawn. Clamping each segment
            	// to the new range means a jump wider than the buffer redraws the new range once.
            	// Scrolling right by one tile redraws only column tileEndX.
            	if (bufferStartX != tileStartX) {
            		if (tileStartX < bufferStartX) {
        				segStart = tileStartX;
        				segEnd = bufferStartX-1>tileEndX ? tileEndX : bufferStartX-1;
        			}else {
        				segStart = bufferEndX+1<tileStartX ? tileStartX : bufferEndX+1;
        				segEnd = tileEndX;
        			}
            		redrawBufferArea(segStart,bufferStartY,segEnd,bufferEndY);
            		bufferStartX = tileStartX;
            		bufferEndX = tileEndX;
				}
            	if (bufferStartY != tileStartY) {
        			if (tileStartY < bufferStartY) {
        				segStart = tileStartY;
        				segEnd = bufferStartY-1>tileEndY ? tileEndY : bufferStartY-1;
        			}else {
        				segStart = bufferEndY+1<tileStartY ? tileStartY : bufferEndY+1;
        				segEnd = tileEndY;
        			}
					redrawBufferArea(bufferStartX,segStart,bufferEndX,segEnd);
					bufferStartY = tileStartY;
					bufferEndY = tileEndY;
				}
            }
            int srcX, srcEndX, srcY, srcEndY;
			
            // Source offsets wrap at the buffer size, so a view crossing the buffer edge is drawn
            // in two or four clipped pieces. With bufferWidth 192, offX 150 and a screen 176 wide,
            // srcEndX is 134: 42 columns come from x 150 and the remaining 134 from x 0.
            srcX = offX % bufferWidth;
            srcEndX = (offX + screenW) % bufferWidth;
            srcY = offY % bufferHeight;
            srcEndY = (offY + screenH) % bufferHeight;
            if (srcEndX > srcX) {
                if (srcEndY > srcY)
                    graphics.drawImage(backgroundImage, -srcX + offsetX2 + shakeX,
                            -srcY + offsetY2 + shakeY, 0);
                else {
                    graphics.setClip(shakeX + offsetX2, shakeY + offsetY2, screenW, bufferHeight - srcY);
                    graphics.drawImage(backgroundImage, -srcX + offsetX2 + shakeX,
                            -srcY + offsetY2 + shakeY ,0);
                    graphics.setClip(shakeX + offsetX2, bufferHeight - srcY + offsetY2 + shakeY, screenW, srcEndY);
                    graphics.drawImage(backgroundImage, -srcX + offsetX2 + shakeX,
                    		bufferHeight - srcY + offsetY2 + shakeY, 0);
                }
            } else {
                if (srcEndY > srcY) {
                    graphics.setClip(shakeX + offsetX2, shakeY + offsetY2, bufferWidth - srcX,
                            screenH);
                    graphics.drawImage(backgroundImage, -srcX + offsetX2 + shakeX,
                            -srcY + offsetY2 + shakeY, 0);

                    graphics.setClip(bufferWidth - srcX + offsetX2 + shakeX, shakeY + offsetY2, srcEndX,
                            screenH);
                    graphics.drawImage(backgroundImage, bufferWidth - srcX + offsetX2 + shakeX,
                            -srcY + offsetY2 + shakeY , 0);
                }
                else {
                    graphics.setClip(shakeX + offsetX2, shakeY + offsetY2, bufferWidth - srcX,
                            bufferHeight - srcY);
                    graphics.drawImage(backgroundImage, -srcX + offsetX2 + shakeX,
                            -srcY + offsetY2 + shakeY , 0);

                    graphics.setClip(bufferWidth - srcX + offsetX2 + shakeX, shakeY + offsetY2, srcEndX,
                            bufferHeight - srcY);
                    graphics.drawImage(backgroundImage, bufferWidth - srcX + offsetX2 + shakeX, -srcY + offsetY2 + shakeY, 0);

                    graphics.setClip(shakeX + offsetX2, bufferHeight - srcY + offsetY2 + shakeY,
                            bufferWidth - srcX, srcEndY);
                    graphics.drawImage(backgroundImage, -srcX + offsetX2 + shakeX,
                            bufferHeight - srcY + offsetY2 + shakeY, 0);

                    graphics.setClip(bufferWidth - srcX + offsetX2 + shakeX, bufferHeight - srcY + offsetY2 + shakeY,
                            srcEndX, srcEndY);
                    graphics.drawImage(backgroundImage, bufferWidth - srcX + offsetX2 + shakeX,
                            bufferHeight - srcY + offsetY2 + shakeY, 0);
                }
            }
			graphics.setClip(0, 0, screenWidth, screenHeight);
		}
		else
			paintMap(graphics);
	}

	public int pixelToTileX(int pixel) {
		return pixel / tileWidth;
	}

	public int pixelToTileY(int pixel) {
		return pixel / tileHeight;
	}
	
	public void paintMap(Graphics graphics) {
		// This path draws without the buffer: the tile range is clamped to the map, and tiles are
		// offset by the camera and the shake.
		int startTileX = pixelToTileX(-cameraX2);
		int startTileY = pixelToTileY(-cameraY);

		if (startTileX < 0)
			startTileX = 0;
		if (startTileY < 0)
			startTileY = 0;
		int endTileX = Math.min(mapWidth, pixelToTileX((short) ((-cameraX2)+ screenWidth)) + 1);
		int endTileY = Math.min(mapHeight, pixelToTileY((short) ((-cameraY) +screenHeight)) + 1);
		this.drawTiles(graphics, startTileX, startTileY, endTileX, endTileY, -cameraX2+shakeX,-cameraY+shakeY);
	}
	
	public void redrawBufferArea(int ax1, int ay1, int ax2, int ay2) {
        int baseTile, overlayTile;
        backGraphics.setColor(0);
        for (int m = ax1; m <= ax2; m++) {
            if (m >= 0 && m < mapWidth) {
                int drawX = m % bufferTilesX * tileWidth;
                for (int n = ay1; n <= ay2; n++) {
                    if (n >= 0 && n < mapHeight) {
                        int drawY = n % bufferTilesY * tileHeight;
                        // Layer values are tile numbers plus one, and 0 means no tile; an empty
                        // base cell is filled black. Cells outside the map are skipped and keep
                        // whatever the buffer held.
                        baseTile = baseLayer[m][n] - 1;
                        if (baseTile >= 0) {
                            GraphicsUtil.drawImageCell(backGraphics, heroImage, baseTile,
                                    tileWidth, tileHeight, 0, drawX, drawY);
                        }
                        else{
                            backGraphics.setClip(drawX,drawY,tileWidth,tileHeight);
                        	backGraphics.fillRect(drawX , drawY, tileWidth, tileHeight);
                        }
                        overlayTile = overlayLayer[m][n] - 1;
                        if (overlayTile >= 0) {
                            GraphicsUtil.drawImageCell(backGraphics, heroImage, overlayTile,
                                    tileWidth, tileHeight, 0, drawX, drawY);
                        }
                    }
                }
            }
        }
    }
}
