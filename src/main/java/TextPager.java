/*
 * Splits a string into pixel-width lines and draws them a page at a time at a fixed origin and
 * color, using the small plain system font. Call loadFont (through init or reset) before paginate,
 * because paginate divides by lineHeight and charWidth. Then set the layout and the text, and run
 * paginate to fill three parallel arrays of line bounds. The draw and paging methods read those
 * arrays through firstLine and, in mode 1, through a cursor that reveals the text one character at
 * a time. Mode 0 shows whole pages, and the other methods treat any other mode as a no-op.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class TextPager {
	private int originX;
	private int originY;
	private int width;
	private int height;
	private int colorR;
	private int colorG;
	private int colorB;
	private int maxLines;
	private int lineCount;
	/**
	 * Index of the line shown in the top row of the current page.
	 */
	private int firstLine;
	private int charWidth;
	private int lineHeight;
	private int linesPerPage;
	private Font font;
	/**
	 * lineStart, lineLength and lineEnd are parallel and are indexed by line number. Each line
	 * covers text.substring(lineStart, lineEnd).
	 */
	private int[] lineStart;
	private int[] lineLength;
	private int[] lineEnd;
	private int charsPerLine;
	private int mode;
	private String text;
	private int filledLines;
	private boolean fontLoaded;
	/**
	 * In mode 1, cursorLine is the line being revealed and cursorChar is how many of its
	 * characters are already shown.
	 */
	private int cursorLine;
	private int cursorChar;
	/**
	 * Entries are chosen by position through setTextIndex, and every '&' inside an entry forces a
	 * line break in paginate.
	 */
	public static String[] textTable = {

	"游戏简介：&美丽的公主丢掉了一只她心爱的水晶鞋，整日茶不思饭不想，面容日渐憔悴，国王很是着急。于是布告天下，谁有能力重新制作一只水晶鞋将获得巨大的封赏，并有可能获得公主的芳心，一时间，英雄四起......"
        ,"操作说明：&数字键2、4、6、8键或导航键控制人物上、左、右、下，5键或确认键放置炸弹,3键使用体力药水,右软键系统菜单"
	,"星辰工作室为公主的勇士寻宝猎人游戏的软件著作权人。星辰工作室在中国大陆从事本游戏的商业运营。星辰工作室同时负责处理本游戏运营的相关客户服务及技术支持&&[客服电话]&0000-00000000&[客服邮箱]&support@mail.example"
	,"胜利条件：&收集地图中的所有水晶并放置到宝箱中。&&小贴士：&用尽量短的时间收集水晶会得到好的星级评价，5星评价有机会进入密境地图"
	,"村长：小虎子，你真要去收集水晶啊"
	,"小虎：村长爷爷，我年纪已经不小，作为职业采晶人，国王的这次征集令，我认为正是我施展拳脚的机会"
	,"小虎：而且，我总有种感觉，这是命运的安排"
	,"村长（心里话）：#@#@#132%....，啥子个命运的安排啊，还不是觉得人家公主，年轻漂亮..."
	,"村长（语重心长）：小虎啊，既然你已经决定了，爷爷也就不阻止了，在你进山之前，我再给你简单介绍一下基本要领吧"
	,"村长：方向键或2、4、6、8键可以控制人物行动，5键可以释放炸弹。你采集到水晶后，还要放置到宝箱中，才算收集成功。"
	,"小虎：村长爷爷，我走了，您多保重"
	,	"村长：小虎...别走那么快啊，最后一句，3键使用体力药水，当然前提是你有体力药水才行。"
	,	"系统：经过不懈的努力小虎终于采到了足够多的水晶" 
	,	"小虎：看来这片矿区是没有水晶了，该去上缴收获了"
	,	"村长：小虎，你回来了啊，看来收获不小啊" 
	,	"小虎：是的，村长爷爷，这下我们要发财了，我这就去上缴水晶....."
	,	"多日之后....." 
			, "卫兵：谁是王小虎。"
			,	"小虎：大人，在下便是"
			,	"卫兵：王小虎，本次征集令，你表现突出，国王陛下赐你黄金千两，并加封采晶专家。小伙子，有前途啊"
			,	"王小虎喜极而泣，一时间内牛满面....."
			 ,"小虎：感谢兵大哥，感谢村长，感谢全村老少的支持，也感谢您购买正版游戏，谢谢大家了。" 
				,"从此，在小虎的带领下，村子的生活开始蒸蒸日上，大家都过上了幸福的生活。（本剧终）" 
				,"系统：经过不懈的努力小虎终于采到了巨量的水晶，就在这时" 
				,"小虎，小虎，真的是你吗？一个清脆的声音从远方传来....." 
				,"片刻之后,一个美丽的少女出现在小虎面前"
				,"小虎：小铃铛，你不是回城了吗，怎么又回来了"
				,"卫兵：大胆，这是公主殿下，不得无礼"
				,"公主：傻小虎，上次我被人追杀，要不是你，我就没命了。可是，我再回来寻找你，就说什么也找不到你了"
				,"公主：呜呜呜...幸亏我记得你是个神奇的采晶师...这才求父王发布了采晶征集令，果然就找到你了"
				,"小虎：嘿嘿，我可是职业采晶人......"
				,"公主：小虎......"
				,"小虎：铃铛......"
				,"......，小虎作为公主的救命恩人，受到了国王的召见，最终国王同意了两人的婚事，小虎与公主开始了幸福的新生活（本剧终）"
				,"未知物品"
	
	,"水晶，这就是水晶，我要收集的目标"
	,"这是国王陛下设置的宝箱，收集完水晶还要送回到这里"
	,"单行通道，按箭头方向单行"
	,"军方遗留的炸弹束，可以拾取后使用"
	,"强横的森林怪物，据说会喷火，还是快闪的好"
	,"加速药水，传说中的宝物啊，可以提高我的速度"
	,"减速药水，炼金失败品，我是离远点好"
	,"嗨，我们打个赌吧，这里肯定有机关，输的请吃饭"
	,"爆裂阳花，一种珍贵植物，可惜的是会爆炸"
	,"封闭的入口，只要拿到合适的钥匙就能通过"
	,"一颗遗失的炸弹，乖乖，太好了，正好我的弹药快没了"
	,"那是什么，我没看错吧，珍贵的大血包，我的健康，全靠你了"
	,"钥匙不要太多，合适才行。看来这就是打开封闭大门的钥匙"
	,"古代遗留的阻路机关，真没想到现在还能碰到这种东东"
	,"这些就是打开阻路机关的开关了"
	,"密道，可以通行"
	,"危险的物品，离远一些才行，据说会引起山体滑坡"
	,"应该不能碰吧，万一爆炸了可怎么办"
	,"啊，有炸弹，太恐怖了（炸弹在发生剧烈碰撞后会爆炸）"
	,"天啊，我看到了什么，金币啊，真是太美好了"
	,"我是炸弹超人，我要炸碎这些可恶的障碍"
	,"呵呵，发财了，竟然是大肚子蘑菇，带回去换钱吧"
	,"闪闪发光的钻石，又是一大笔收入"
	};
	

	/**
	 * Font must be loaded before lineHeight is read from it. The two extra pixels give the spacing
	 * between rows.
	 */
	public final void init() {
		loadFont(true);
		lineHeight = font.getHeight() + 2;
		colorB = 255;
		colorG = 255;
		colorR = 255;
		mode = 0;
	}

	public final void reset() {
		setColor(255, 255, 255);
		loadFont(true);
		mode = 0;
	}

	public final void setLayout(int originX, int originY, int width, int height, int maxLines) {
		this.originX = originX;
		this.originY = originY;
		this.width = width;
		this.height = height;
		this.maxLines = maxLines;
	}

	public final void clearText() {
		lineStart = null;
		lineLength = null;
		lineEnd = null;
		text = null;
	}

	/**
	 * The width of one CJK glyph is taken as the cell width, since the text is mostly full-width
	 * characters.
	 */
	public final void loadFont(boolean load) {
		fontLoaded = true;
		font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		charWidth = font.stringWidth("测");
		lineHeight = font.getHeight() + 2;
	}

	/**
	 * The index is not range-checked, so it must lie within textTable.
	 */
	public final void setTextIndex(int index) {
		text = null;
		text = textTable[index];
	}
	
	public final void setText(String text) {
		this.text = null;
		this.text = text;
	}

	public final void setColor(int red, int green, int blue) {
		colorR = red;
		colorG = green;
		colorB = blue;
	}

	public final void setMode(int mode) {
		this.mode = mode;
	}

	/**
	 * A mode other than 0 or 1 sets the font and color but draws nothing.
	 */
	public final void draw(Graphics graphics) {
		graphics.setFont(font);
		graphics.setColor(colorR, colorG, colorB);
		switch (mode) {
			case 0:
			{
				for (int row = 0; row < linesPerPage; row++) {
					// Stops at the last line, so the final page may use fewer rows than
					// linesPerPage.
					if (firstLine + row > lineCount - 1) {
						return;
					}
					// A zero-length line, such as one from "&&", is skipped but still takes up its
					// row.
					if (lineLength[firstLine + row] > 0 && fontLoaded) {
						graphics.drawString(text.substring(lineStart[firstLine + row], lineEnd[firstLine + row]), originX, originY + row * lineHeight, 0);
					}
				}
				return;
			}
			case 1:
			{
				// Lines above the cursor are drawn in full, and the loop breaks on the cursor's
				// row so that index holds that row.
				int index = 0;
				for (int rowIndex = 0; rowIndex < linesPerPage && firstLine + rowIndex <= lineCount - 1; rowIndex++) {
					index = rowIndex;
					if (firstLine + rowIndex == cursorLine) {
						break;
					}
					if (lineLength[firstLine + rowIndex] > 0) {
						graphics.drawString(text.substring(lineStart[firstLine + rowIndex], lineEnd[firstLine + rowIndex]), originX, originY + rowIndex * lineHeight, 0);
					}
				}
				if (lineLength[cursorLine] > 0) {
					// Only the first cursorChar characters of the cursor line are drawn, which
					// produces the typewriter effect.
					graphics.drawString(text.substring(lineStart[cursorLine], lineStart[cursorLine] + cursorChar), originX, originY + index * lineHeight, 0);
				}
				break;
			}
		}
	}

	public final boolean hasNextChar() {
		switch (mode) {
			case 0:
			{
				return false;
			}
			case 1:
			{
				if (lineStart[cursorLine] + cursorChar < lineEnd[cursorLine]) {
					return true;
				}
				// Moving to the next line is allowed only while that line is still on the current
				// page, so the reveal pauses at the page's last row.
				if (cursorLine < lineCount - 1 && cursorLine - firstLine < linesPerPage - 1) {
					return true;
				}
				break;
			}
		}
		return false;
	}

	public final boolean hasNextPage() {
		if (firstLine + linesPerPage < lineCount) {
			return true;
		}
		return false;
	}

	public final boolean hasPrevPage() {
		switch (mode) {
			case 0:
			{
				if (firstLine > 0) {
					return true;
				}
				break;
			}
		}
		return false;
	}

	public final void advanceChar() {
		switch (mode) {
			case 0:
			{
				return;
			}
			case 1:
			{
				if (lineStart[cursorLine] + cursorChar < lineEnd[cursorLine]) {
					cursorChar++;
					return;
				}
				// The current line is finished, so the cursor moves to the start of the next line,
				// provided hasNextChar confirms that line is on this page.
				if (hasNextChar()) {
					cursorLine++;
					cursorChar = 0;
				}
				break;
			}
		}
	}

	public final void nextPage() {
		switch (mode) {
			case 0:
			{
				if (hasNextPage()) {
					firstLine += linesPerPage;
					return;
				}
				break;
			}
			case 1:
			{
				if (hasNextPage()) {
					// The cursor jumps to the first line of the new page, so the reveal starts
					// over there.
					cursorLine = firstLine + linesPerPage;
					firstLine += linesPerPage;
					cursorChar = 0;
				}
				break;
			}
		}
	}

	public final void prevPage() {
		switch (mode) {
			case 0:
			{
				if (firstLine > 0) {
					// Can go below zero when firstLine is not a multiple of linesPerPage, and the
					// check below clamps it to 0.
					firstLine -= linesPerPage;
				}
				if (firstLine < 0) {
					firstLine = 0;
				}
				break;
			}
		}
	}

	public final void paginate() {
		lineCount = 0;
		firstLine = 0;
		// For example, height 100 and lineHeight 14 give 7 rows per page.
		linesPerPage = height / lineHeight;
		charsPerLine = width / charWidth;
		// Gives a deliberately low starting guess for wrapLine. With width 176 and charWidth 12
		// this is 14 - 2 = 12 characters.
		charsPerLine -= 2;
		if (charsPerLine < 0) {
			charsPerLine = 0;
		}
		int pos = 0;
		cursorLine = 0;
		cursorChar = 0;
		lineStart = null;
		// maxLines must be at least 1, because addLine writes slot 0 before it checks whether to
		// grow.
		lineStart = new int[maxLines];
		lineLength = null;
		lineLength = new int[maxLines];
		lineEnd = null;
		lineEnd = new int[maxLines];
		filledLines = 0;
		while (pos < text.length()) {
			int amp;
			if ((amp = text.indexOf("&", pos)) == -1) {
				pos = wrapLine(pos, text.length());
				continue;
			}
			// The line's end position is not used here. Scanning resumes just past the '&'.
			wrapLine(pos, amp);
			pos = amp + 1;
		}
	}

	/**
	 * Grows breakAt one character at a time from the guess until the substring's width reaches
	 * width, then steps back one. For example, with 12-pixel glyphs and width 176, breakAt goes
	 * 12, 13, 14, 15 (180 pixels), then falls back to 14. The remainder is wrapped recursively,
	 * and the method returns the position where wrapping stopped.
	 */
	private int wrapLine(int start, int end) {
		if (start == end) {
			// An empty segment becomes a blank line. Returning start + 1 steps over the '&' that
			// closed it.
			addLine(start, 0, start);
			return start + 1;
		}
		int breakAt;
		if ((breakAt = start + charsPerLine) > end) {
			breakAt = end;
		}
		while (true) {
			// Widths are measured only when fontLoaded is set. Otherwise every width counts as
			// zero, and each segment becomes a single line.
			if ((fontLoaded ? font.stringWidth(text.substring(start, breakAt)) : 0) >= width) {
				breakAt--;
				// Keeps at least one character per line so the recursion always moves forward.
				if (breakAt < start + 1) {
					breakAt = start + 1;
				}
				addLine(start, breakAt - start, breakAt);
				if (breakAt < end) {
					breakAt = wrapLine(breakAt, end);
				}
				return breakAt;
			}
			if (breakAt >= end) {
				addLine(start, breakAt - start, breakAt);
				return breakAt;
			}
			breakAt++;
		}
	}

	private void addLine(int start, int length, int end) {
		lineStart[filledLines] = start;
		lineLength[filledLines] = length;
		lineEnd[filledLines] = end;
		filledLines++;
		lineCount++;
		// Grows all three arrays by 10 as soon as the last slot is used, so the next call always
		// has room.
		if (filledLines >= lineLength.length) {
			int[] lengths = new int[lineLength.length + 10];
			int[] starts = new int[lineLength.length + 10];
			int[] ends = new int[lineLength.length + 10];
			System.arraycopy(lineLength, 0, lengths, 0, lineLength.length);
			System.arraycopy(lineStart, 0, starts, 0, lineLength.length);
			System.arraycopy(lineEnd, 0, ends, 0, lineLength.length);
			lineLength = lengths;
			lineStart = starts;
			lineEnd = ends;
		}
	}
}
