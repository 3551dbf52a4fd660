/*
 * Fixed values shared across the game, grouped by use: origin, directions, actor states, key
 * codes, screen and panel sizes, frame, channel, sprite and grid indices, colours and an arc
 * table. Many groups overlap in value, such as directionRight..directionDown against dirA..dirD,
 * and noValue, noTarget, noneInt and gridNone all being -1, so a value alone does not tell which
 * group it came from. The mode group is not a sequence: modeZero, modeOne, modeThree and modeFive
 * are all 0, and modeTwo, modeFour and modeSix are 1, 2 and 3. arcHeights holds nine values from 0
 * to 254 whose steps shrink (48, 47, 43, 39, 31, 24, 16, 6), so a curve indexed 0..8 rises fast
 * and then flattens.
 */
package mbridge;

/************************************************************************************************
 * 游戏常量
 ***********************************************************************************************/
public class Constants 
{
	
	
	/**********************************************************************************************/
	/** 原点坐标X */
	public static final short originX = 128;
	/** 原点坐标Y */
	public static final short originY = 128;	
	/*********************************************************************************************/
	/** 方向：右 */
	public static final byte directionRight = 1;
	/** 方向：左 */
	public static final byte directionLeft = 2;
	/** 方向：上 */
	public static final byte directionUp = 3;
	/** 方向：下*/
	public static final byte directionDown = 4;	


	/************************************************************************************************
	 * 角色相关常量定义
	 ***********************************************************************************************/
	/********************************************************************************************* */
	/** 动作：待机*/
	public static final byte stateIdle = 5;
	/** 动作：走*/
	public static final byte stateWalk = 6;
	/** 动作：跑*/
	public static final byte stateRun = 7;
	/** 动作：跳*/
	public static final byte stateJump = 8;
	/** 环境：伤害 */
	public static final byte stateHurt = 10;
	/********************************************************************************************* */
	/** 事件：上*/
	public static final byte keyUp = 19;
	/** 事件：下*/
	public static final byte keyDown = 20;
	/** 事件：左*/
	public static final byte keyLeft = 21;
	/** 事件：右*/
	public static final byte keyRight = 22;	
	/** 事件：开火*/
	public static final byte keyFire = 23;
	/** 事件：选择*/
	public static final byte keyStart = 25;			

	
	/************************************************************************************************
	 * 游戏常量参数
	 ***********************************************************************************************/
	/** 屏幕限制*/
	public static final int screenLimit = 80;
	/*********************************************************************************************/
	/** 帧标识符_0*/
	public static final byte frameFirst = 0;
	/** 帧标识符_2*/
	public static final byte frameThird = 2;
	/** 帧标识符_1*/
	public static final byte frameSecond = 1;
	/** 帧标识符_3*/
	public static final byte frameFourth  = 3;
	/** 帧标识符_5*/
	public static final byte frameSixth = 5 ;
	/** 帧标识符_4*/
	public static final byte frameFifth = 4;
	/** 帧标识符_7*/
	public static final byte frameEighth = 7;
	/** 帧标识符_6*/
	public static final byte frameSeventh = 6;
	/*********************************************************************************************/	
	/** 面板高度 */
	public static final int panelHeight = 20;
	/** 面板宽度 */
	public static final int panelWidth = 24;
	/** 菜单选项*/
	public static final int menuItemCount = 17;
	/** 声道数量 */
	public static final int soundChannels = 6;	
	
	/********************************************************************************************* */
	/** 最大生命值*/
	public static final int maxLives = 10;
	/** 计时上限*/
	public static final int timerLimit = 36;	
	/** 积分步进*/
	public static final int scoreStep = 40;

	
	/********************************************************************************************* */
	/** 奖励积分*/
	public static final int bonusScore = 33;	
	/** byte NONE */
	public static final byte noValue = -1;		
	/** byte 0 */
	public static final byte zero = 0;
	/** byte 1 */
	public static final byte one = 1;	
	/** byte 2 */
	public static final byte two = 2;
	/** byte NOTARGET */
	public static final byte noTarget = -1;
	
	/********************************************************************************************* */
	/** byte 0 */
	public static final byte zeroIndex = 0;
	/** byte 1 */
	public static final byte oneIndex = 1;
	/** byte 2 */
	public static final byte twoIndex = 2;
	/** byte 3 */
	public static final byte threeIndex = 3;
	/** byte 4 */
	public static final byte fourIndex = 4;
	/** byte 5 */
	public static final byte fiveIndex = 5;
	/** byte 6 */
	public static final byte sixIndex = 6;
	/** byte 7 */
	public static final byte sevenIndex = 7;
	/** byte 8 */
	public static final byte eightIndex = 8;
	/** byte 9 */
	public static final byte nineIndex = 9;
	/** byte 10 */
	public static final byte tenIndex = 10;
	/** byte 11 */
	public static final byte elevenIndex = 11;
	/** byte 12 */
	public static final byte twelveIndex = 12;
	/** byte 13 */
	public static final byte thirteenIndex = 13;
	/** byte 14 */
	public static final byte fourteenIndex = 14;
	
	
	/********************************************************************************************* */
	/** int NONE */
	public static final int noneInt = -1;	
	/** int -2 */
	public static final int minusTwo = -2;
	/** int -3 */
	public static final int minusThree = -3;	
	/** int -4 */
	public static final int minusFour = -4;	
	/** int -5 */
	public static final int minusFive = -5;
	/** int -6 */
	public static final int minusSix = -6;	
	/** int -7 */
	public static final int minusSeven = -7;
	/** int -10 */
	public static final int minusTen = -10;
	/** int -11 */
	public static final int minusEleven = -11;

	

	/************************************************************************************************
	 * 方向常量
	 ***********************************************************************************************/	
	public static final byte dirNone = 0;
	/**
	 * dirA to dirG run 1 to 7 after dirNone 0; values 1 to 4 are the same as directionRight to
	 * directionDown.
	 */
	public static final byte dirA = 1;
	public static final byte dirB = 2;
	public static final byte dirC = 3;
	public static final byte dirD = 4;
	public static final byte dirE = 5;
	public static final byte dirF = 6;
	public static final byte dirG = 7;
	
	
	/********************************************************************************************* */
	/** 分组模式零*/
	public static final byte modeZero = 0;
	/** 分组模式一*/
	public static final byte modeOne = 0;
	/** 分组模式二*/
	public static final byte modeTwo = 1;
	/** 分组模式三*/
	public static final byte modeThree = 0;
	/** 分组模式四*/
	public static final byte modeFour = 2;	
	/** 分组模式五*/
	public static final byte modeFive = 0;	
	/** 分组模式六*/
	public static final byte modeSix = 3;
	
	/********************************************************************************************* */
	/** 偏移索引零*/
	public static final byte slotZero = 0;
	/** 偏移索引一*/
	public static final byte slotOne = 1;	
	/** 偏移索引二*/
	public static final byte slotTwo = 2;
	/** 偏移索引三*/
	public static final byte slotThree = 3;
	/** 偏移索引四*/
	public static final byte slotFour = 4;
	
	/********************************************************************************************* */
	/** 模块标识零*/
	public static final byte layerZero = 0;
	/** 模块标识一*/
	public static final byte layerOne = 1;	
	/** 模块标识二*/
	public static final byte layerTwo = 2;	
	/** 模块标识五*/
	public static final byte layerFive = 5;	
	
	/********************************************************************************************* */
	/** 频道零*/
	public static final byte channelZero = 0;
	/** 频道一*/
	public static final byte channelOne = 1;	
	/** 频道二*/
	public static final byte channelTwo = 2;
	/** 频道三*/
	public static final byte channelThree = 3;
	/** 频道四*/
	public static final byte channelFour = 4;
	/** 频道六*/
	public static final byte channelSix = 6;
	
	/********************************************************************************************* */
	/** 精灵零*/
	public static final byte spriteZero = 0;
	/** 精灵一*/
	public static final byte spriteOne = 1;
	
	/************************************************************************************************
	 * 颜色常量
	 ***********************************************************************************************/
	public static final int colorWhite = 0xffffff;
	/**
	 * Colours are 24-bit 0xRRGGBB values with no alpha byte.
	 */
	public static final int colorYellow = 0xffff00;
	public static final int colorBlack = 0x0;
	public static final int colorGrey = 0xc3c3c3;
	
	/************************************************************************************************
	 * 其他常量
	 ***********************************************************************************************/
	/** 9*/
	public static final int nineSize = 9;
	/** 19*/
	public static final int nineteenSize = 19;
	/**5*/
	public static final int fiveSize = 5;
	
	/**
	 * Same -1 that Actor.refreshTileGrid writes into cleared cells.
	 */
	public static final byte gridNone = -1;
	/** 格子编号*/
	public static final byte 
			gridZero = 0
			,gridOne = 1
			,gridTwo = 2
			,gridThree = 3
			,gridFour = 4
			,gridFive = 5
			,gridSix = 6
			,gridSeven = 7;
	/** 格子索引*/
	public static final byte 
			tileZero = 0
			,tileOne = 1
			,tileTwo = 2
			,tileThree = 3
			,tileFour = 4
			,tileFive = 5
			,tileSix = 6
			,tileSeven = 7
			,tileEight = 8;
	
	/********************************************************************************************* */
	/** 面板宽度*/
	public static final short panelWide = 130;
	
	/** 弧线高度*/
	public static final int[] arcHeights = { 0, 48, 95, 138, 177, 208, 232, 248, 254 };

/************************************************************************************************/
}
