/*
 * Holds one sprite's graphics and animation tables, loaded once from a binary stream and then read
 * by Actor for frames, timing, speeds and hit boxes, and by drawBoxes to render a frame. A frame
 * is a list of boxes, each naming a region of the image by index into boxCoords plus a mirror mask
 * and an offset; drawBoxes turns these into calls to SplashRenderer.drawImageRegion. Actions are
 * lists of (frame id, duration) steps with up to four optional speed values. frameIdOf and
 * frameDurationOf return -1 for any index outside the tables.
 */
package mbridge;

import java.io.DataInputStream;

/**************************************************************************************************
 *
 * 精灵数据类。
 * 包含模块坐标、帧的模块列表、碰撞盒和动作序列数据。
 *
 **************************************************************************************************/

public class SpriteData {

	public SpriteData(){
	}
	
	/**
	 * Passed to SplashRenderer.drawImageRegion to choose the image; -1 until load runs.
	 */
	byte imageId = -1; 				//图片编号		
	/***********************************************************************************************/
	short[] boxCoords;   		//模块坐标和尺寸				
	/**
	 * Eight bytes per frame: the first box and the collision box, each as x, y, width, height; a
	 * frame with no box for a slot keeps zeros there.
	 */
	byte[] boxData;       		//每帧的碰撞box数据				
	/**
	 * Per frame, 4 bytes per box: region index into boxCoords, mirror mask, x offset and y offset.
	 */
	byte[][] boxSets;      		//每帧的模块列表				
	/***********************************************************************************************/
	byte[][] actionSteps;     		//动作帧序列(帧id, 持续时间)	
	/**
	 * actionSteps[action] holds twice this many bytes as (frame id, duration) pairs.
	 */
	byte[] stepCounts;    		//每个动作的帧数				
	/**
	 * Bits 0 to 3 say which of dx, dy, ddx and ddy an action sets.
	 */
	byte[] speedFlags;     		//标志				
	/**
	 * Four values per action in the order dx, dy, ddx, ddy; unset ones stay 0.
	 */
	short[] actionSpeeds;  		//速度和加速度				

	
	
	
	/************************************************************************************************
	 * 从数据流加载精灵数据
	 * @param input
	 ***********************************************************************************************/
	public void load(DataInputStream input) throws Exception {
		//图片编号
		imageId = (byte) input.readUnsignedByte();
		//精灵盒子
		boxCoords = new short[(input.readUnsignedShort() * 4)];
		// Each image region is four unsigned 16-bit values: x and y in the image, then width and
		// height.
		for (int i = 0; i < boxCoords.length; i++) {
			boxCoords[i] = (short) input.readUnsignedShort();
		}

		// Per frame: a box count, a flag byte, the box list, then up to two 4-byte boxes chosen by
		// flag bits 0 and 1.
		int frameCount = input.readUnsignedShort();
		boxData = new byte[frameCount * 8];
		boxSets = new byte[frameCount][];

		for (int i = 0; i < frameCount; i++) {
			int boxCount = input.readUnsignedByte();
			int boxFlags = input.readUnsignedByte();

			boxSets[i] = new byte[boxCount * 4];

			input.readFully(boxSets[i], Constants.zero, boxCount * 4);

			if ((boxFlags & 1) != 0) {
				input.readFully(boxData, i * 8, 4);
			}

			if ((boxFlags & 2) != 0) {
				input.readFully(boxData, i * 8 + 4, 4);
			}
		}
		/***************************************************** */

		int actionCount = input.readUnsignedShort();

		stepCounts = new byte[actionCount];
		actionSteps = new byte[actionCount][];
		speedFlags = new byte[actionCount];
		actionSpeeds = new short[(actionCount * 4)];

		// Per action: a step count, two bytes per step, a flag byte, then one 16-bit value for
		// each set flag bit.
		for (int i = 0; i < actionCount; i++) {
			int stepCount = input.readUnsignedByte();

			stepCounts[i] = (byte) stepCount;

			actionSteps[i] = new byte[(stepCount * 2)];

			input.readFully(actionSteps[i], Constants.zero, stepCount * 2);

			speedFlags[i] = (byte) input.readUnsignedByte();

			if ((speedFlags[i] & 1) != 0) {
				// Read unsigned and narrowed to short, so 0xFF00 becomes -256, a speed of one
				// pixel per update to the left or up.
				actionSpeeds[i * 4] = (short) input.readUnsignedShort();
			}

			if ((speedFlags[i] & 2) != 0) {
				actionSpeeds[i * 4 + 1] = (short) input.readUnsignedShort();
			}

			if ((speedFlags[i] & 4) != 0) {
				actionSpeeds[i * 4 + 2] = (short) input.readUnsignedShort();
			}

			if ((speedFlags[i] & 8) != 0) {
				actionSpeeds[i * 4 + 3] = (short) input.readUnsignedShort();
			}
		}

	}
	/************************************************************************************************
	 * 重设imageId（取值不变）
	 ***********************************************************************************************/
	public void resetImageId() {
		// Each case assigns the value imageId already has, and other values fall through
		// untouched, so imageId is never changed.
		switch (imageId) {
			case 0:imageId = 0;break;
			case 1:imageId = 1;break;
			case 2:	imageId = 2;break;
			case 3: imageId = 3;break;
			case 4:imageId = 4;break;
			case 5:imageId = 5;break;
			case 6:imageId = 6;break;
		}
	}
	/************************************************************************************************
	 * 取得动作序列中该帧的持续时间
	 * @param action
	 * @param seqIndex
	 * @return 持续时间，索引无效时为-1
	 ***********************************************************************************************/
	public int frameDurationOf(int action, int seqIndex) {
		if (action >= 0 && action < stepCounts.length) {
			if (seqIndex < 0 || seqIndex >= stepCounts[action]) {
				return -1;
			}
			// Durations are signed bytes counted in draw calls.
			return actionSteps[action][seqIndex * 2 + 1];
		}
		return -1;
	}
	
	/************************************************************************************************
	 * 通过动作和序列索引获取帧ID
	 * @param action 动作索引
	 * @param seqIndex 序列索引
	 * @return 帧id，索引无效时为-1
	 ***********************************************************************************************/
	public int frameIdOf(int action, int seqIndex) {
		if (action >= 0 && action < stepCounts.length) {
			if (seqIndex < 0 || seqIndex >= stepCounts[action]) {
				return -1;
			}
			// Masked so frame ids run 0 to 255 instead of going negative.
			return actionSteps[action][seqIndex * 2] & 0xff;
		}
		return -1;
	}
	
	
	/***********************************************************************************************
	 * 像素框绘制
	 * @param x 窗口左上角的x
	 * @param y 窗口左上角的y
	 * @param flipX 
	 * @param flipY
	 * @param frameIdx
	 * */
	public void drawBoxes(int x, int y, boolean flipX,
			boolean flipY, int frameIdx) {
		byte[] bytes = null;
		int blockIndex = 0;
		int startX = 0;
		int startY = 0;
		int sizeX = 0;
		int sizeY = 0;
		byte mirrorMask = 0;
		int transform = 0;
		// frameIdx must be a valid frame index; the unpaused call from Actor.draw is inside a try
		// block.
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
			// Example: boxes at dx 0 width 10 and dx 10 width 6 give left 0, right 16, spanX 16,
			// so they move to 16 - 0 - 10 = 6 and 16 - 10 - 6 = 0.
			spanX = left + right;
		}
		for (int k = 0; k < bytes.length; k += 4) {
			blockIndex = (bytes[k + 0] & 0xff) * 4;
			mirrorMask = bytes[k + 1];
			startX = boxCoords[blockIndex + 0] & 0xffff;
			startY = boxCoords[blockIndex + 1] & 0xffff;
			sizeX = boxCoords[blockIndex + 2] & 0xffff;
			sizeY = boxCoords[blockIndex + 3] & 0xffff;
			int posX = x, posY = y;
			// With flipX the box is mirrored within spanX and mirror bit 0 is toggled.
			if (flipX) {
				posX += spanX - bytes[k + 2] - sizeX;
				// Toggling rather than setting means a box stored mirrored is drawn unmirrored
				// when the whole frame is flipped.
				mirrorMask ^= 0x1;
			} else {
				posX += bytes[k + 2];
			}
			if (flipY) {
				// Vertical flipping mirrors about y itself, not a span: dy 4 and height 8 put the
				// box top at y - 12.
				posY -= (bytes[k + 3] + sizeY);
				mirrorMask ^= 0x2;
			} else {
				posY += bytes[k + 3];
			}

			// Mask values 1 to 7 are mapped to SplashRenderer transform codes; 0 and any other
			// value, including negative bytes, draw with transform 0.
			switch (mirrorMask) {				
				case 1:transform = 2;
					break;
				case 2:transform = 1;
					break;
				case 3:transform = 3;
					break;
				case 4:transform = 5;
					break;
				case 5:transform = 4;
					break;
				case 6:transform = 7;
					break;
				case 7:transform = 6;
					break;
				default:
					transform = 0;
			}
			SplashRenderer.drawImageRegion(posX, posY, startX, startY, sizeX,
					sizeY, transform, imageId);
		}
	}
}
