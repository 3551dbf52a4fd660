package mbridge;

import java.io.DataInputStream;

/**************************************************************************************************
 *
 * 精灵数据类。
 * 包含模块坐标、帧的模块列表、碰撞盒和动作序列数据。
 *
 **************************************************************************************************/

public class SpriteData {

	/**
	 * Every array stays null until load() runs.
	 */
	public SpriteData(){
	}
	
	/**
	 * Stays -1 until load() and is passed on as is to SplashRenderer.drawImageRegion.
	 */
	byte clampMode = -1; 				//箝位模式		
	/***********************************************************************************************/
	short[] boxCoords;   		//模块坐标和尺寸				
	/**
	 * Eight bytes per frame; a box whose flag bit is clear keeps zeros.
	 */
	byte[] boxData;       		//每帧的碰撞box数据				
	/**
	 * Four bytes per entry: box index, mirror mask, x offset, y offset.
	 */
	byte[][] boxSets;      		//每帧的模块列表				
	/***********************************************************************************************/
	byte[][] tileData;     		//动作帧序列(帧id, 持续时间)	
	/**
	 * tileData[action] holds twice this many bytes as (frame id, duration) pairs.
	 */
	byte[] tileCounts;    		//每个动作的帧数				
	/**
	 * Bits 1, 2, 4 and 8 say whether dx, dy, ddx and ddy follow in the stream.
	 */
	byte[] tileFlags;     		//标志				
	/**
	 * Four per action. The unsigned read cast to short is signed 16-bit: 0xFF00 becomes -256, so
	 * -1.0 in 8.8.
	 */
	short[] tileOffsets;  		//速度和加速度				

	
	
	
	/************************************************************************************************
	 * 从数据流加载精灵数据
	 * @param input
	 ***********************************************************************************************/
	public void load(DataInputStream input) throws Exception {
		//箝位模式
		clampMode = (byte) input.readUnsignedByte();
		//精灵盒子和箝位设置
		boxCoords = new short[(input.readUnsignedShort() * 4)];
		for (int i = 0; i < boxCoords.length; i++) {
			boxCoords[i] = (short) input.readUnsignedShort();
		}

		int boxCount = input.readUnsignedShort();
		boxData = new byte[boxCount * 8];
		boxSets = new byte[boxCount][];

		for (int i = 0; i < boxCount; i++) {
			int dataCount = input.readUnsignedByte();
			int frameData = input.readUnsignedByte();

			boxSets[i] = new byte[dataCount * 4];

			input.readFully(boxSets[i], Constants.zero, dataCount * 4);

			// Bit 1 carries the first box, bit 2 the collision box.
			if ((frameData & 1) != 0) {
				input.readFully(boxData, i * 8, 4);
			}

			if ((frameData & 2) != 0) {
				input.readFully(boxData, i * 8 + 4, 4);
			}
		}
		/***************************************************** */

		int entryCount = input.readUnsignedShort();

		tileCounts = new byte[entryCount];
		tileData = new byte[entryCount][];
		tileFlags = new byte[entryCount];
		tileOffsets = new short[(entryCount * 4)];

		for (int i = 0; i < entryCount; i++) {
			int tileNum = input.readUnsignedByte();

			tileCounts[i] = (byte) tileNum;

			tileData[i] = new byte[(tileNum * 2)];

			input.readFully(tileData[i], Constants.zero, tileNum * 2);

			tileFlags[i] = (byte) input.readUnsignedByte();

			if ((tileFlags[i] & 1) != 0) {
				tileOffsets[i * 4] = (short) input.readUnsignedShort();
			}

			if ((tileFlags[i] & 2) != 0) {
				tileOffsets[i * 4 + 1] = (short) input.readUnsignedShort();
			}

			if ((tileFlags[i] & 4) != 0) {
				tileOffsets[i * 4 + 2] = (short) input.readUnsignedShort();
			}

			if ((tileFlags[i] & 8) != 0) {
				tileOffsets[i * 4 + 3] = (short) input.readUnsignedShort();
			}
		}

	}
	/************************************************************************************************
	 * 按当前模式重设clampMode（取值不变）
	 ***********************************************************************************************/
	public void clampMode() {
		// Every value, in range or not, ends as it started.
		switch (clampMode) {
			case 0:clampMode = 0;break;
			case 1:clampMode = 1;break;
			case 2:	clampMode = 2;break;
			case 3: clampMode = 3;break;
			case 4:clampMode = 4;break;
			case 5:clampMode = 5;break;
			case 6:clampMode = 6;break;
		}
	}
	/************************************************************************************************
	 * 取得动作序列中该帧的持续时间
	 * @param action
	 * @param seqIndex
	 * @return 持续时间，索引无效时为-1
	 ***********************************************************************************************/
	public int tileFrameOf(int action, int seqIndex) {
		// Any out-of-range action or step returns -1, which advanceFrame treats as a one-call
		// frame.
		if (action >= 0 && action < tileCounts.length) {
			if (seqIndex < 0 || seqIndex >= tileCounts[action]) {
				return -1;
			}
			return tileData[action][seqIndex * 2 + 1];
		}
		return -1;
	}
	
	/************************************************************************************************
	 * 通过动作和序列索引获取Tile ID
	 * @param action 动作索引
	 * @param seqIndex 序列索引
	 * @return 帧id，索引无效时为-1
	 ***********************************************************************************************/
	public int tileIdOf(int action, int seqIndex) {
		if (action >= 0 && action < tileCounts.length) {
			if (seqIndex < 0 || seqIndex >= tileCounts[action]) {
				return -1;
			}
			return tileData[action][seqIndex * 2] & 0xff;
		}
		return -1;
	}
	
	
	/***********************************************************************************************
	 * 像素框绘制
	 * @param x 窗口左上角的x
	 * @param y 窗口左上角的y
	 * @param flipX 
	 * @param fipY
	 * @param frameIdx
	 * */
	public void drawBoxes(int x, int y, boolean flipX,
			boolean fipY, int frameIdx) {
		byte[] bytes = null;
		int blockIndex = 0;
		int startX = 0;
		int startY = 0;
		int sizeX = 0;
		int sizeY = 0;
		byte clampMask = 0;
		int clampSet = 0;
		// frameIdx must index boxSets; -1 throws here, which Actor.draw catches.
		bytes = boxSets[frameIdx];
		// With flipX a box is mirrored within the span of the frame's boxes, so the frame keeps its
		// place: a box at dx with width w moves to left + right - dx - w.
		int spanX = 0;
		if (flipX) {
			int left = Integer.MAX_VALUE;
			int right = Integer.MIN_VALUE;
			for (int k = 0; k < bytes.length; k += 4) {
				left = Math.min(left, bytes[k + 2]);
				right = Math.max(right, bytes[k + 2] + (boxCoords[(bytes[k + 0] & 0xff) * 4 + 2] & 0xffff));
			}
			spanX = left + right;
		}
		for (int k = 0; k < bytes.length; k += 4) {
			// Masked to 0–255, then times 4 to reach that box's x, y, w, h.
			blockIndex = (bytes[k + 0] & 0xff) * 4;
			clampMask = bytes[k + 1];
			startX = boxCoords[blockIndex + 0] & 0xffff;
			startY = boxCoords[blockIndex + 1] & 0xffff;
			sizeX = boxCoords[blockIndex + 2] & 0xffff;
			sizeY = boxCoords[blockIndex + 3] & 0xffff;
			int posX = x, posY = y;
			// With flipX the box is mirrored within spanX and mirror bit 0 is toggled.
			if (flipX) {
				posX += spanX - bytes[k + 2] - sizeX;
				clampMask ^= 0x1;
			} else {
				posX += bytes[k + 2];
			}
			if (fipY) {
				// With flipY the box is placed at -(dy + height); dy 2 and height 10 put it 12
				// pixels above y.
				posY -= (bytes[k + 3] + sizeY);
				clampMask ^= 0x2;
			} else {
				posY += bytes[k + 3];
			}

			// Swaps masks 1 and 2, 4 and 5, and 6 and 7; 3 stays 3 and all others become 0.
			switch (clampMask) {				
				case 1:clampSet = 2;
					break;
				case 2:clampSet = 1;
					break;
				case 3:clampSet = 3;
					break;
				case 4:clampSet = 5;
					break;
				case 5:clampSet = 4;
					break;
				case 6:clampSet = 7;
					break;
				case 7:clampSet = 6;
					break;
				default:
					clampSet = 0;
			}
			SplashRenderer.drawImageRegion(posX, posY, startX, startY, sizeX,
					sizeY, clampSet, clampMode);
		}
	}
}
