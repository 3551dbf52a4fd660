/*
 * Drives one on-screen character: a position that moves by speed and acceleration, an animation
 * that steps through the frames of the current action, and hit boxes read from the per-frame box
 * data of a SpriteData looked up by actorId. setAction picks an action, sets the frame and
 * optionally loads its speeds; update applies physics and the per-id action rules; draw renders
 * the current frame and then moves the animation on. Position, speed and acceleration share the
 * same fixed-point scale, and flags[0] (flipX) is applied wherever a horizontal value is read, so
 * speeds, boxes and drawing all mirror together. Collision tests compare this actor's world box
 * with another actor's world or collision box in pixel space.
 */
package mbridge;

/**************************************************************************************************
 *
 *   游戏角色实体类。
 *   角色由actorId区分，角色数据保存在SpriteData中。
 *
 **************************************************************************************************/
public class Actor {

	/**
	 * Shared with every Actor of the same id, since it is looked up from
	 * BridgeCanvas.spriteSets by actorId.
	 */
	SpriteData spriteData;//精灵数据类
	
	/**
	 * Example: posX 2688 (0x0A80) is pixel 10.5; draw shifts it right by 8 to get pixel 10.
	 */
	int posX;//x pos
	int posY;//y pos
	int speedX;//X speed
	int speedY;//Y speed
	int accelX;//x加速度
	int accelY;//y加速度
	//坐标、速度和加速度都是左移8位的定点数。
	
	
	int actorId;				//标识ID。
	/*flags[0] flipX    flags[1] flipY    flags[2] paused    flags[3] hidden*/
	boolean[] flags = new boolean[4];				//标识
	/**
	 * Index of the frame being shown, used for the 8-byte record in SpriteData.boxData and for
	 * SpriteData.boxSets; -1 means no frame, which stops update, hit boxes and animation.
	 */
	int frameIndex;						
	/**
	 * Index into the SpriteData action tables, or -1 for none.
	 */
	int action;
	/**
	 * Position within the current action's list of (frame id, duration) steps.
	 */
	int seqIndex;			
	/**
	 * Counts draw calls since the frame last changed; compared with the step's duration in
	 * advanceFrame.
	 */
	byte frameTick;				//帧计数
	boolean finished;				//完成标识
	/**
	 * Set by applyGuard when certain actions finish; nothing shown here clears it after
	 * construction.
	 */
	boolean stopped;
			
	/**
	 * Copy of the frame's first box (x, y, width, height); x and width are stored negated while
	 * flipped.
	 */
	byte[] hitBox = new byte[4];			//碰撞box
	/**
	 * Nine cells that refreshTileGrid resets to -1.
	 */
	byte[] tileGrid = new byte[9];				//格子索引缓存
	/**
	 * Both this and currentAction are set to action at the start of every apply method.
	 */
	int lastAction;				//前一个动作
	int currentAction;				//当前动作
	
	short reserved;



	/**
	 * spriteData stays null here, so it must be set before setAction, update or draw are used.
	 */
	public Actor() {
	}
		
	/************************************************************************************************
	 * 构造函数
	 * @para id 实体id
	 ************************************************************************************************/
	public Actor(int id) {
		actorId = id;		
		// actorId must be a valid index into BridgeCanvas.spriteSets.
		spriteData = BridgeCanvas.spriteSets[actorId];
		stopped = false;
	}

	/************************************************************************************************
	 * 设置当前动作
	 * @para _action 动作参数
	 * @para recalc 更新参数
	 ***********************************************************************************************/
	void setAction(int _action,boolean recalc) {
		finished = false;
		action = _action;
		// Action -1 clears the frame; refreshHitBox then skips its copy, so hitBox keeps the
		// previous frame's values.
		if (action == -1) {			
			frameIndex = -1;
			seqIndex = -1;
			refreshHitBox();
		} else {
			// Every new action restarts at its first step with a fresh tick count.
			seqIndex = 0;
			frameTick = 0;
			frameIndex = spriteData.frameIdOf(action, seqIndex);
			refreshHitBox();
			// With recalc false the current speeds and accelerations are kept, which the apply
			// methods use to replay a finished action.
			if (recalc) {
				// Each low bit loads one of the four values for this action; e.g. flag 5 (bits 0
				// and 2) loads dx and ddx and leaves speedY and accelY as they were.
				byte flag = spriteData.speedFlags[action];
				if ((flag & 1) != 0) {
					speedX = spriteData.actionSpeeds[action * 4 + 0]; //dx
					// Table values are for the unflipped facing; a dx of 512 becomes -512, 2
					// pixels per update to the left, when flipped.
					if (flags[0]) {
						speedX = -speedX;
					}
				}
				if ((flag & 2) != 0) {
					speedY = spriteData.actionSpeeds[action * 4 + 1]; //dy
					if (flags[1]) {
						speedY = -speedY;
					}
				}
				if ((flag & 4) != 0) {
					accelX = spriteData.actionSpeeds[action * 4 + 2]; //ddx
					if (flags[0]) {
						accelX = -accelX;
					}
				}
				if ((flag & 8) != 0) {
					accelY = spriteData.actionSpeeds[action * 4 + 3]; //ddy
					if (flags[1]) {
						accelY = -accelY;
					}
				}
			}
		}
	}
		
	/************************************************************************************************
	 * 刷新碰撞box
	 * 刷新角色的碰撞盒
	 ***********************************************************************************************/
	void refreshHitBox() {
		byte[] hitBoxData = spriteData.boxData;
		if (frameIndex != -1 && hitBoxData != null) {			
			hitBox[1] = hitBoxData[frameIndex * 8 + 1];
			hitBox[3] = hitBoxData[frameIndex * 8 + 3];
			// Negating x and width lets getWorldBox and draw mirror the box around the actor's
			// origin.
			if (flags[0]) {								
				hitBox[0] = (byte) -hitBoxData[frameIndex * 8 + 0];
				hitBox[2] = (byte) -hitBoxData[frameIndex * 8 + 2];
			} else {		
				hitBox[0] = hitBoxData[frameIndex * 8 + 0];
				hitBox[2] = hitBoxData[frameIndex * 8 + 2];
			}

		}
	}
	
	/************************************************************************************************
	 * 绘制角色
	 * @param drawX
	 * @param drawY
	 ***********************************************************************************************/
	public void draw(int drawX,int drawY) {
		if (flags[3]) {
			return;
		}
		// World-to-screen: with posX 2688 and drawX 4, x is 10 - 4 = 6.
		int x = (posX >> 8) - drawX;
		int y = (posY >> 8) - drawY;

		// A paused actor always shows the first frame of its action and the animation is not
		// advanced.
		if (flags[2]) {
			spriteData.drawBoxes(x, y, flags[0], flags[1], spriteData.frameIdOf(action, 0));
		} else {
			try{
			spriteData.drawBoxes(x, y, flags[0], flags[1], frameIndex);
			}catch(Exception e){
				System.out.println("error drawactor actorid = "+actorId);
				e.printStackTrace();
			}
			// Animation advances once per draw, so frame durations are counted in draw calls, not
			// updates.
			advanceFrame(0);
		}
	}

	/************************************************************************************************
	 * 动画帧前进
	 * @param _steps 为0时按计时推进，否则前进指定帧数
	 * @return 当前帧索引，无效时为-1
	 ***********************************************************************************************/
	int advanceFrame(int _steps) {
		// No frame means nothing to animate.
		if (frameIndex < 0) {
			return -1;
		}
		if (_steps == 0) {
			if (frameTick < 0) {
				return -1;
			}
			frameTick++;
			// With a duration of 3 the tick goes 1, 2 holding the frame and reaches 3 on the third
			// draw, which moves one step on.
			if (frameTick < spriteData.frameDurationOf(action, seqIndex)) {
				return frameIndex;
			} else {
				_steps = 1;
			}
		}
		seqIndex += _steps;
		// Running past the last step holds the last frame and sets finished, which the apply
		// methods test to replay or stop.
		if (seqIndex >= spriteData.stepCounts[action]) {
			seqIndex--;
			finished = true;
		}
		frameIndex = spriteData.frameIdOf(action, seqIndex);
		frameTick = 0;
		// The new frame may have a different box, so hitBox is refreshed here.
		refreshHitBox();
		return frameIndex;
	}

	/************************************************************************************************
	 * 设置fx镜像 
	 * @param _flipX 为true时水平翻转
	 ***********************************************************************************************/
	void setFlippedX(boolean _flipX) {
		// Returning early keeps a repeated call from negating the speeds twice.
		if (flags[0] == _flipX) {
			return;
		}
		flags[0] = _flipX;
		// Speed and acceleration change sign with the facing, so speedX 256 becomes -256 and the
		// actor now travels the other way.
		speedX = -speedX;
		accelX = -accelX;		
		refreshHitBox();
	}

	/************************************************************************************************
	 * 刷新角色状态数据
	 * 更新速度、格子、动作和坐标
	 ***********************************************************************************************/
	public void update() {
		/**********************
		 * 暂停时不更新
		 **********************/
		if (flags[2]) {
			return;
		}		
		// An actor with no frame is not moved.
		if (frameIndex == -1) {
			return;			
		}
		/**********************
		 * 刷新角色状态数据
		 **********************/
		speedX += accelX;
		speedY += accelY;										
		// Only downward speed is capped: 16 * 256 = 4096 is 16 pixels per update; speedX and
		// upward speedY are not limited.
		if (speedY > 16 * 256) { 								// maxspeed=16.0
			speedY = 16 * 256;
		}
		// Reads position plus speed, so it sees where the actor will be after this update.
		refreshTileGrid(false);	
		/**********************
		 * 按角色id更新动作
		 **********************/
		switch (actorId) {
		case 0:
			applyIdle();
			break;
		case 1:
			applyWalk();
			break;
		case 2:
			applyJump();
			break;
		case 3:
			applyTurn();
			break;
		case 4:
			applyAttack();
			break;
		case 5:
			applyGuard();
			break;
		case 6:
			applyFall();
			break;		
		}
		/**********************
		 * 更新坐标
		 **********************/
		posX += speedX;								// 8位定点累加
		posY += speedY;								
	
	}

	/************************************************************************************************
	 * 获取世界Box
	 ***********************************************************************************************/     
	byte[] getWorldBox() {
		if (hitBox == null) {
			refreshHitBox();
		}
		// A new array on each call, so callers may keep or change it; e.g. box x 2, width 10 gives
		// left 2 and right 12 unflipped, and left -12, right -2 when flipped.
		byte[] worldBox = new byte[4];
		worldBox[1] = hitBox[1];
		worldBox[3] = (byte) (hitBox[3] + hitBox[1]);
		if (flags[0]) {
			worldBox[0] = (byte) (hitBox[0] + hitBox[2]);
			worldBox[2] = hitBox[0];
		} else {
			worldBox[0] = hitBox[0];
			worldBox[2] = (byte) (hitBox[0] + hitBox[2]);
		}
		return worldBox;
	}

	/************************************************************************************************
	 * 获取碰撞Box
	 ***********************************************************************************************/
	byte[] getCollisionBox() {
		byte[] bytes = spriteData.boxData;
		byte[] collisionBox = new byte[4];
		// With no frame or no box data all four values stay 0, and overlaps returns false for that
		// zero-width box.
		if (frameIndex != -1 && bytes != null) {
			// Each frame record is 8 bytes; the +4 selects its second box, used as the collision
			// box.
			collisionBox[1] = bytes[frameIndex * 8 + 4 + 1];
			collisionBox[3] = (byte) (bytes[frameIndex * 8 + 4 + 1] + bytes[frameIndex * 8 + 4 + 3]);
			if (flags[0]) {				
				collisionBox[0] = (byte) -(bytes[frameIndex * 8 + 4 + 0] + bytes[frameIndex * 8 + 4 + 2]);  
				collisionBox[2] = (byte) -bytes[frameIndex * 8 + 4 + 0];//这里+4是跳过了每帧的第一个box。
			} else {				
				collisionBox[0] = bytes[frameIndex * 8 + 4 + 0]; 
				collisionBox[2] = (byte) (bytes[frameIndex * 8 + 4 + 0] + bytes[frameIndex * 8 + 4 + 2]);
			}
		}
		return collisionBox;
	}

	/************************************************************************************************
	 * 	 图片彼此碰撞检测
	 * @param _actor
	 ***********************************************************************************************/
	boolean intersectsFrameBox(Actor _actor) {
		// Tests the other actor's collision box against this actor's world box.
		return overlaps(_actor.posX, _actor.posY, _actor.getCollisionBox());
	}

	/************************************************************************************************
	 * 	图片相交
	 * @param actor
	 ***********************************************************************************************/
	boolean intersects(Actor actor) {
		return overlaps(actor.posX, actor.posY,actor.getWorldBox());
	}

	/************************************************************************************************
	 * 图片逻辑重叠
	 * @param _x
	 * @param _y
	 * @param bytes
	 ***********************************************************************************************/
	boolean overlaps(int _x, int _y, byte[] bytes) {
		// Left equal to right means zero width, as for a collision box with no frame, and never
		// overlaps.
		if (bytes[0] == bytes[2]) //左宽为0
		{
			return false;
		}
		byte[] worldBox = getWorldBox();
		// Offset of the other actor in pixels relative to this one; e.g. 8 pixels to the right
		// gives x = 8.
		int x = (_x - posX) >> 8;
		int y = (_y - posY) >> 8;		
		// Edges are inclusive, so touching boxes count: with x = 8, other box -3..3 and own box
		// -5..5, 8 - 3 = 5 <= 5 and 8 + 3 = 11 >= -5, so the result is true.
		if (x + bytes[0] <= worldBox[2] && y + bytes[1] <= worldBox[3]) {
			if (x + bytes[2] >= worldBox[0] && y + bytes[3] >= worldBox[1]) {
				return true;
			}
		}
		return false;
	}

	/************************************************************************************************
	 * 设置一个位置XY
	 * @param _x
	 * @param _y
	 ***********************************************************************************************/
	public void setPosition(int _x,int _y) {
		// Takes whole pixels; the fractional part of the position is reset to 0.
		posX = _x << 8;
		posY = _y << 8;
	}



	/************************************************************************************************
	 * 刷新地图格局
	 * @param _force 为true时强制刷新
	 ***********************************************************************************************/
	public void refreshTileGrid(boolean _force) {
		// The cells are cleared only while the actor moves or when _force is set; otherwise the
		// last contents are kept.
		if (speedX != 0 || speedY != 0 || _force) {
			for (int i = 0; i < tileGrid.length; i++) {
				tileGrid[i] = -1;
			}
			int x = 0;
			int y = 0;
			x = (posX + speedX) >> 8;
			y = (posY + speedY) >> 8;

			if (x > 0) {
				x = x / 9 + 1;
			}
			y = y / 9;

		
		}
	}
	
	//角色是否有效，目前总是返回true
	public boolean isActive()
	{
		
		switch(actorId)
		{		
			default:
		}
		return true;
	}


	
	/********************************************************************************************
	 * 待机动作
	 * *****************************************************************************************/
	private void applyIdle() {
		// Since both fields were just set to action, they are equal here, so only the finished
		// branch can fire: a finished action replays from its first step with its speeds left as
		// they are.
		currentAction = lastAction = action;
		switch (lastAction) {					
			default:
				if (lastAction != currentAction) {
					setAction(currentAction, true);
				} else if (finished) {
					setAction(currentAction, false);
				}				
				return;
		}
	}
	
	/********************************************************************************************
	 * 行走动作更新
	 * *****************************************************************************************/
	private void applyWalk() {
		// Same replay rule as applyIdle.
		currentAction = lastAction = action;
		switch (lastAction) {					
			default:
				if (lastAction != currentAction) {
					setAction(currentAction, true);
				} else if (finished) {
					setAction(currentAction, false);
				}				
				return;
		}
	}

	/********************************************************************************************
	 * 跳跃动作更新
	 * *****************************************************************************************/
	private void applyJump() {
		currentAction = lastAction = action;
		switch (lastAction) {					
			default:
				if (lastAction != currentAction) {
					setAction(currentAction, true);
				} else if (finished) {
					setAction(currentAction, false);
				}				
				return;
		}
	}
	
	/********************************************************************************************
	 * 转向动作更新
	 * *****************************************************************************************/
	private void applyTurn() {
		currentAction = lastAction = action;
		// State 20 places the actor on niulang's or zhinv's cell and turns it to face the
		// other one.
		if(BridgeCanvas.state  == 20){
			// In state 20 action 0 puts the actor on niulang's cell and action 2 on zhinv's, both
			// facing the other one.
			switch (lastAction) 	{
				case 0:
					setPosition( BridgeCanvas.niulangX, BridgeCanvas.niulangY);
					// The actor faces left when niulang stands right of zhinv.
					if ( BridgeCanvas.niulangX  >  BridgeCanvas.zhinvX ){
						setFlippedX(true);
					}else{
						setFlippedX(false);
					}
					break;
				case 2:
					setPosition( BridgeCanvas.zhinvX, BridgeCanvas.zhinvY);
					if ( BridgeCanvas.niulangX  >  BridgeCanvas.zhinvX ){
						setFlippedX(true);
					}else{
						setFlippedX(false);
					}
					break;
			}
		}else{
			// Outside state 20 action 1 moves to niulang's cell and action 3 to zhinv's, with the
			// facing unchanged.
			switch (lastAction) {					
				case 1:
					setPosition( BridgeCanvas.niulangX, BridgeCanvas.niulangY);
				break;
				case 3:
					setPosition( BridgeCanvas.zhinvX, BridgeCanvas.zhinvY);
				break;
			}	
		}
		// setPosition runs every update, so the actor follows the two cells, which overwrites any
		// movement from speeds.
		if (lastAction != currentAction) {
			setAction(currentAction, true);
		} else if (finished) {
			setAction(currentAction, false);
		}
	}

	/********************************************************************************************
	 * 攻击动作
	 * *****************************************************************************************/
	private void applyAttack() {
		currentAction = lastAction = action;
		switch (lastAction) {					
			default:
				if (lastAction != currentAction) {
					setAction(currentAction, true);
				} else if (finished) {
					setAction(currentAction, false);
				}				
				return;
		}
	}
	
	/**
	 * Guard actions either end and hold or loop: 0, 1, 2 and 4 set stopped when finished and stay
	 * on their last frame, while 3 replays.
	 */
	private void applyGuard() {
		currentAction = lastAction = action;
		if (lastAction != currentAction) {
			setAction(currentAction, true);
		} 
		// Other action numbers get no handling and stay on their last frame once finished.
		switch (lastAction) {
			case 0:
			case 1:
			case 2:
			case 4:
				if (finished) {
					stopped = true;
				}
				break;			
			case 3:
				if (finished) {
					setAction(currentAction, false);
				}
				break;
		}
	}
	
	
	/********************************************************************************************
	 * 掉落动作
	 * *****************************************************************************************/
	private void applyFall() {
		// Same replay rule as applyIdle.
		currentAction = lastAction = action;
		switch (lastAction) {					
			default:
				if (lastAction != currentAction) {
					setAction(currentAction, true);
				} else if (finished) {
					setAction(currentAction, false);
				}				
				return;
		}
	}
}
