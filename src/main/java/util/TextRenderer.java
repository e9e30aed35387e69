/*
 * Draws a string onto an Android Canvas inside a rectangle, either as horizontal lines that wrap
 * downward or as vertical columns laid from right to left, with optional underline and
 * strikethrough. Setters store the style, and the ones that affect typeface, bold or slant rebuild
 * the shared Paint through updateParams, which resets it. Color, alpha, blend mode, size,
 * antialias and hinting are applied on every draw call. Both layouts walk the text one code point,
 * or one CR LF, at a time and read widths measured into an array that is resized whenever the text
 * changes. In vertical mode with forceVertical set, characters from the lists below are rotated,
 * mirrored or shifted to sit in the column.
 */
package util;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Typeface;
import android.graphics.Xfermode;

import jp.gr.java_conf.syou.raviolipaint2.Tool;
import jp.gr.java_conf.syou.raviolipaint2.Util;

public class TextRenderer {
	
	/**
	 * Filled by getFontMetrics on each draw; ascent is negative, so descent - ascent is the full
	 * glyph height used for decorations and rotation pivots.
	 */
	private final Paint.FontMetrics metrix = new Paint.FontMetrics();
	/**
	 * One Paint is reused by every draw, and updateParams resets it, so the draw methods set
	 * color, alpha, xfermode, alignment and hinting each time.
	 */
	private final Paint paint = new Paint();

	/**
	 * The blend modes are created once and one is picked per call from the blendMode argument.
	 */
	private final PorterDuffXfermode mode_src_over = new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER);
	private final PorterDuffXfermode mode_src_atop = new PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP);
	private final PorterDuffXfermode mode_dst_out = new PorterDuffXfermode(PorterDuff.Mode.DST_OUT);

	private boolean bold = false;
	private boolean italic = false;
	private boolean underline = false;
	private boolean strikethrough = false;
	private boolean antialias = true;
	private boolean hinting = false;
	private boolean vertical = false;
	private boolean forceVertical= true;
	private boolean forceItalic = false;

	private int size = 16;
	private int alpha = 255;
	/**
	 * Both are percentages of the scaled font size: line spacing separates lines or columns, and
	 * font spacing scales each glyph's advance; the setters clamp both to 50..500.
	 */
	private int lineSpacingParcent = 100;
	private int fontSpacingParcent = 100;
	/**
	 * 1 selects serif, 2 monospace and any other value sans serif; it is ignored when externalFont
	 * names a file that loads.
	 */
	private int family = 0;
	private String externalFont = null;
	/**
	 * Every path that sets the text substitutes "NULL" for null or empty, so the draw loops always
	 * have at least one character.
	 */
	private String text = "NULL";
	/**
	 * Advance widths per UTF-16 unit, sized to text.length() whenever the text is set and refilled
	 * by getTextWidths at draw time; the loops read the entry at the first unit of each character.
	 */
	private float[] widths;


	/**
	 * The lists below shape vertical layout only when forceVertical is set: toRB marks move lower
	 * right, translate marks upper right, rotate marks turn 90 degrees, vFlipRotate marks are
	 * mirrored and turned, and lower marks shift slightly up and right.
	 */
	private String[] toRBChars = {"\u309b", "\u309c"};
	private String[] translateChars = {"\u3001", "\u3002", "\ufe50", "\ufe51", "\ufe52", "\uff0c", "\uff0e"};
	private String[] rotateChars = {"\u2329", "\u232a", "\u3008", "\u3009", "\u300a", "\u300b", "\u300c", "\u300d", "\u300e", "\u300f", "\u3010", "\u3011", "\u3014", "\u3015", "\u3016", "\u3017", "\u3018", "\u3019", "\u301a", "\u301b", "\u30a0", "\ufe59", "\ufe5a", "\ufe5b", "\ufe5c", "\ufe5d", "\ufe5e", "\uff08", "\uff09", "\uff1a", "\uff1b", "\uff3b", "\uff3d", "\uff3f", "\uff5b", "\uff5c", "\uff5d", "\uff5f", "\uff60", "\uffe3"};
	private String[] vFlipRotateChars = {"\u301c", "\u3030", "\u30fc", "\uff5e"};
	private String[] lowerChars = {"\u3041", "\u3043", "\u3045", "\u3047", "\u3049", "\u3063", "\u3083", "\u3085", "\u3087", "\u308e", "\u3095", "\u3096", "\u30a1", "\u30a3", "\u30a5", "\u30a7", "\u30a9", "\u30c3", "\u30e3", "\u30e5", "\u30e7", "\u30ee", "\u30f5", "\u30f6", "\u31f0", "\u31f1", "\u31f2", "\u31f3", "\u31f4", "\u31f5", "\u31f6", "\u31f7", "\u31f8", "\u31f9", "\u31fa", "\u31fb", "\u31fc", "\u31fd", "\u31fe", "\u31ff"};


	/**
	 * True for CR, LF, CR LF and three further line or paragraph separators; each one ends the
	 * current line or column without drawing anything.
	 */
	private static boolean isSeparator(String c)
	{
		if (c == null) return false;
		if (c.equals("\n") || c.equals("\r") || c.equals("\r\n") || c.equals("\u0085") || c.equals("\u2028") || c.equals("\u2029")) return true;
		return false;
	}

	/**
	 * The character that starts at i: a surrogate pair is one character and CR LF one line break.
	 */
	private static String characterAt(String text, int i)
	{
		// offsetByCodePoints gives i + 2 for a surrogate pair and i + 1 otherwise, so the caller
		// can skip ahead by the returned length.
		return text.startsWith("\r\n", i) ? "\r\n" : text.substring(i, text.offsetByCodePoints(i, 1));
	}

	public TextRenderer()
	{
		if (text == null || text.isEmpty()) text = "NULL";
		// With the initial "NULL" text, widths gets 4 entries and the paint is built from the
		// default style fields.
		widths = new float[text.length()];
		updateParams();
	}


	public void setParams ( boolean bold, boolean italic, boolean underline, boolean strikethrough, boolean antialias,
		 boolean hinting, boolean vertical, boolean forceVertical, boolean forceItalic, int size, int alpha,
		  int lineSpacing, int fontSpacing, int family, String externalFont, String text )
	{
		this.bold = bold;
		this.italic = italic;
		this.underline = underline;
		this.strikethrough = strikethrough;
		this.antialias = antialias;
		this.hinting = hinting;
		this.vertical = vertical;
		this.forceVertical = forceVertical;
		this.forceItalic = forceItalic;

		// Size is kept at 1 or more, alpha is clamped to 1..255 and both spacings to 50..500, so a
		// line spacing of 20 becomes 50.
		this.size = Math.max(1, size);
		this.alpha = Util.limit(alpha, 1, 255);
		this.lineSpacingParcent = Util.limit(lineSpacing, 50, 500);
		this.fontSpacingParcent = Util.limit(fontSpacing, 50, 500);

		this.family = family;
		this.externalFont = externalFont;
		
		this.text = text;
		if (this.text == null || this.text.isEmpty()) this.text = "NULL";
		widths = new float[this.text.length()];
		// A single rebuild covers every style field set above.
		updateParams();
	}

	public boolean isBold()
	{
		return bold;
	}
	public void setBold( boolean bold )
	{
		this.bold = bold;
		updateParams();
	}

	public boolean isItalic()
	{
		return italic;
	}
	public void setItalic( boolean italic )
	{
		this.italic = italic;
		updateParams();
	}

	public boolean isUnderline()
	{
		return underline;
	}
	public void setUnderline( boolean underline )
	{
		// Underline, strikethrough, antialias, hinting and vertical are read only at draw time, so
		// these setters need no paint rebuild.
		this.underline = underline;
	}

	public boolean isStrikethrough()
	{
		return strikethrough;
	}
	public void setStrikethrough( boolean strikethrough )
	{
		this.strikethrough = strikethrough;
	}

	public boolean isAntialias()
	{
		return antialias;
	}
	public void setAntialias( boolean antialias )
	{
		this.antialias = antialias;
	}

	public boolean isHinting()
	{
		return hinting;
	}
	public void setHinting( boolean hinting )
	{
		this.hinting = hinting;
	}

	public boolean isVertical()
	{
		return vertical;
	}
	public void setVertical( boolean vertical )
	{
		this.vertical = vertical;
	}

	public boolean isForceVertical()
	{
		return forceVertical;
	}
	public void setForceVertical( boolean forceVertical )
	{
		this.forceVertical = forceVertical;
	}

	public boolean isForceItalic()
	{
		return forceItalic;
	}
	public void setForceItalic( boolean forceItalic )
	{
		this.forceItalic = forceItalic;
		updateParams();
	}

	public int getSize()
	{
		return size;
	}
	public void setSize( int size )
	{
		// Text size comes from size times scale at draw time, so no rebuild is needed.
		this.size = Math.max(1, size);
	}

	public int getAlpha()
	{
		return alpha;
	}
	public void setAlpha( int alpha )
	{
		// Stored as given and applied with paint.setAlpha on the next draw.
		this.alpha = alpha;
	}

	public int getLineSpacingParcent()
	{
		return lineSpacingParcent;
	}
	public void setLineSpacingParcent( int parcent )
	{
		lineSpacingParcent = Util.limit(parcent, 50, 500);
	}

	public int getFontSpacingParcent()
	{
		return fontSpacingParcent;
	}
	public void setFontSpacingParcent( int parcent )
	{
		fontSpacingParcent = Util.limit(parcent, 50, 500);
	}

	public int getFamily()
	{
		return family;
	}
	public void setFamily( int family )
	{
		this.family = family;
		updateParams();
	}

	public String getExternalFont()
	{
		return externalFont;
	}
	public void setExternalFont( String externalFont )
	{
		this.externalFont = externalFont;
		updateParams();
	}

	public String getText()
	{
		return text;
	}
	public void setText ( String text )
	{
		this.text = text;
		if (this.text == null || this.text.isEmpty()) this.text = "NULL";
		// The typeface does not depend on the text, so only the width array is resized.
		widths = new float[this.text.length()];
	}


	private void updateParams()
	{
		// reset drops everything set on the paint before, including the skew and fake bold of an
		// earlier style.
		paint.reset();
		Typeface typeface;
		int style;

		// With forceItalic the typeface is requested without italic, so the slant comes from the
		// skew below instead of the font's own italic face.
		if (forceItalic)
		{
			style = (bold)? Typeface.BOLD : Typeface.NORMAL;
		}
		else
		{
			if ( bold && italic ) {
				style = Typeface.BOLD_ITALIC;
			} else if ( bold ) {
				style = Typeface.BOLD;
			} else if ( italic ) {
				style = Typeface.ITALIC;
			} else {
				style = Typeface.NORMAL;
			}
		}

		if ( externalFont != null && !externalFont.isEmpty())
		{
			typeface = null;
			try
			{
				// The file's face is used as it is; style affects only the fallback and the fake
				// bold and skew below.
				typeface = Typeface.createFromFile(externalFont);
			}
			catch (Exception e)
			{
				// Clearing the path makes later rebuilds use the family typeface instead of trying
				// the file again.
				externalFont = null;
			}

			if (typeface == null) typeface = Typeface.create(Typeface.DEFAULT, style);
		}
		else
		{
			switch (family)
			{
				case 1:
					typeface = Typeface.create(Typeface.SERIF, style);
					break;
				case 2:
					typeface = Typeface.create(Typeface.MONOSPACE, style);
					break;
				case 0:
				default:
					typeface = Typeface.create(Typeface.SANS_SERIF, style);
					break;
			}
		}

		paint.setTypeface(typeface);
		paint.setSubpixelText(false);

		if (typeface != null)
		{
			// Fake bold is added only when the typeface is not already bold, so bold is not
			// doubled.
			if ( !typeface.isBold() && bold ) paint.setFakeBoldText(bold);
			// A negative skew leans glyphs to the right; it is applied when italic is on and
			// either forced or missing from the typeface.
			if ( italic && (forceItalic || !typeface.isItalic()) ) paint.setTextSkewX(-0.25f); //斜体
		}
	}


	public boolean drawText ( Canvas canvas, float left, float top, float right, float bottom, float scale, final int color, final int blendMode )
	{
		if ( vertical ) return drawVerticalText(canvas, left, top, right, bottom, scale, color, blendMode);

		paint.setColor(color);
		paint.setAlpha(alpha);
		final Xfermode xmode;

		// Lock alpha paints only over existing pixels, eraser erases the destination under the
		// glyphs, anything else draws normally.
		if (blendMode == Tool.BRENDMODE_LOCK_ALPHA) xmode = mode_src_atop;
		else if (blendMode == Tool.BRENDMODE_ERASER) xmode = mode_dst_out;
		else xmode = mode_src_over;
		paint.setXfermode(xmode);

		paint.setTextAlign(Paint.Align.LEFT);
		paint.setAntiAlias(antialias);
		if (hinting) paint.setHinting(Paint.HINTING_ON);
		else paint.setHinting(Paint.HINTING_OFF);

		if ( text == null || text.length() < 1 ) return false;
		final int len = text.length();

		// Example: size 16 at scale 2 gives 32 px text, a 1.6 px decoration stroke and, at 100
		// percent, 32 px between baselines.
		final float fontScaleSize = Math.max(1.0f, size * (scale));
		paint.setTextSize(fontScaleSize);
		paint.setStrokeWidth(0.05f * fontScaleSize);
		final float lineSpacing = lineSpacingParcent * fontScaleSize * 0.01f;

		// One font size stays free at the right edge and the first baseline sits one size below
		// top; if either leaves no room, nothing is drawn and false is returned.
		final float lineEndX = right - fontScaleSize;
		float lineStartY = top + fontScaleSize;//まずベースライン位置へ移動(最初の1行目の基準Y座標)
		if (lineEndX - left <= 0.0f || bottom - lineStartY <= 0.0f) return false;

		final float lineStartX = left;

		paint.getTextWidths(text, widths);
		paint.getFontMetrics(this.metrix);

		float endX = lineStartX;
		float cursorX = endX;
		for (int i = 0; i < len; i++)
		{
			// The loop steps over the rest of c at its end.
			String c = characterAt(text, i);

			// Stops once the baseline reaches bottom; the rest of the text is left undrawn and the
			// call still returns true.
			if (lineStartY >= bottom) break;

			boolean newLine;
			if (isSeparator(c))
			{
				newLine = true;
			}
			else
			{
				canvas.drawText(c, cursorX, lineStartY, paint);
				// endX uses the unscaled width so decorations end at the glyph, while the cursor
				// below advances by the scaled width.
				endX = widths[i] + cursorX;
				//横幅が足りなければ改行
				newLine = widths[i] * fontSpacingParcent * 0.01f + cursorX > lineEndX || i + c.length() >= len;
			}

			// Wrapping is decided after drawing, so a character that starts before lineEndX is
			// always drawn and only the next one moves down: lineEndX 268, cursor 250 and width 30
			// at 100 percent give 280 > 268. The last character also ends a line so that its
			// decorations get drawn.
			if (newLine)
			{
				//下線と取り消し線
				if (endX != lineStartX)
				{
					// A line with no drawn glyph, such as an empty line between two breaks, keeps
					// endX at lineStartX and gets no decoration; the underline sits half the
					// descent below the baseline.
					if ( underline ) canvas.drawLine(lineStartX, lineStartY + metrix.descent * 0.5f, endX, lineStartY + metrix.descent * 0.5f, paint);
					if ( strikethrough )
					{
						float offset = metrix.descent - metrix.ascent;//文字全体の上下の高さ
						float lineY = lineStartY - ( offset * 0.5f - metrix.descent);//中心位置へ
						canvas.drawLine(lineStartX, lineY, endX, lineY, paint);
					}
				}

				lineStartY += lineSpacing;
				cursorX = lineStartX;
				endX = cursorX;
			}
			else
			{
				cursorX += widths[i] * fontSpacingParcent * 0.01f;
			}
			// Skips the second unit of a surrogate pair or the LF of CR LF; the loop's i++ adds
			// the first.
			i += c.length() - 1;
		}

		return true;
	}


	/**
	 * Lays text in columns from right to left, each one centered on lineStartX and filled from top
	 * to bottom; the setup matches drawText apart from center alignment.
	 */
	private boolean drawVerticalText ( Canvas canvas, float left, float top, float right, float bottom, float scale, final int color, final int blendMode )
	{
		paint.setColor(color);
		paint.setAlpha(alpha);
		final Xfermode xmode;

		// Same blend-mode choice as in drawText.
		if (blendMode == Tool.BRENDMODE_LOCK_ALPHA) xmode = mode_src_atop;
		else if (blendMode == Tool.BRENDMODE_ERASER) xmode = mode_dst_out;
		else xmode = mode_src_over;
		paint.setXfermode(xmode);

		paint.setTextAlign(Paint.Align.CENTER);
		paint.setAntiAlias(antialias);
		if (hinting) paint.setHinting(Paint.HINTING_ON);
		else paint.setHinting(Paint.HINTING_OFF);

		if ( text == null || text.length() < 1 ) return false;
		final int len = text.length();

		final float fontScaleSize = Math.max(1.0f, size * (scale));
		paint.setTextSize(fontScaleSize);
		paint.setStrokeWidth(0.05f * fontScaleSize);
		final float lineSpacing = lineSpacingParcent * fontScaleSize * 0.01f;

		final float halfSize = fontScaleSize * 0.5f;
		// Column centers run from half a size inside right down to half a size inside left; left
		// 0, right 200 and size 32 give a first center of 184 and a limit of 16.
		final float lineLimitX = left + halfSize;
		float lineStartX = right - halfSize;
		final float lineStartY = top + fontScaleSize;//まずベースライン位置へ移動(最初の1行目の基準下端Y座標)
		if (lineStartX - lineLimitX <= 0.0f || bottom - lineStartY <= 0.0f) return false;

		paint.getFontMetrics(this.metrix);
		// Distance from the baseline up to the middle of the glyph box, so rotations pivot at the
		// glyph's center; ascent -30 and descent 8 give 11.
		final float yAxisXAdjust = (metrix.descent - metrix.ascent) * 0.5f - metrix.descent;//上下中心のx座標へ合わせる
		paint.getTextWidths(text, widths);

		float cursorY = lineStartY;
		float endY = cursorY;
		for (int i = 0; i < len; i++)
		{
			// The loop steps over the rest of c at its end.
			String c = characterAt(text, i);

			// Stops once the next column center passes the left limit.
			if (lineStartX < lineLimitX) break;

			// Separators keep newLine true and go straight to ending the column.
			boolean newLine = true;
			if (!isSeparator(c))
			{
				float advance = fontScaleSize;

				//上に90度回す系
				if ( forceVertical && isRotateChar(c) )
				{
					canvas.save();
					// The pivot is rounded to whole pixels, at the column center and the glyph's
					// middle height.
					float x = (int) (lineStartX + 0.5f);
					float y = (int) (cursorY - yAxisXAdjust + 0.5f);
					canvas.rotate(90.0f, x, y);
					// Shifted by half the gap between font size and glyph width so the turned
					// glyph stays centered; it then advances only by its own width.
					canvas.drawText(c, lineStartX - (fontScaleSize - widths[i]) * 0.5f, cursorY, paint);
					canvas.restore();
					advance = widths[i];
				}
				//句読点は右上へ
				else if ( forceVertical && containChar(translateChars , c) )
				{
					//左右
					float x = (fontScaleSize * 0.7f + lineStartX);
					//上下
					float y = (cursorY - fontScaleSize * 0.6f);
					// Example: at size 32 the mark lands 22.4 px right of the column center and
					// 19.2 px above the baseline.
					canvas.drawText(c, x, y, paint);
				}
				//小書き文字は少し右上へ
				else if ( forceVertical && containChar(lowerChars, c) )
				{
					// At size 32 this shifts the glyph 3.2 px right and up.
					float offset = fontScaleSize * 0.1f;
					canvas.drawText(c, lineStartX + offset, cursorY - offset, paint);
				}
				//濁点・半濁点は右下へ
				else if ( forceVertical && containChar(toRBChars, c) )
				{
					// Moves 0.7 of the size right and down, which is 22.4 px at size 32.
					float offset = fontScaleSize * 0.7f;
					canvas.drawText(c, lineStartX + offset, offset + cursorY, paint);
				}
				//左右反転上90度回す系
				else if ( forceVertical && containChar(vFlipRotateChars, c) )
				{
					canvas.save();
					float x = (int) (lineStartX + 0.5f);
					float y = (int) (cursorY - yAxisXAdjust + 0.5f);
					// Together with the rotation below, the glyph is turned 90 degrees and then
					// mirrored vertically about the same pivot; its advance stays one font size.
					canvas.scale(1.0f, -1.0f, x, y);
					canvas.rotate(90.0f, x, y);
					canvas.drawText(c, lineStartX, cursorY, paint);
					canvas.restore();
				}
				else
				{
					canvas.drawText(c, lineStartX, cursorY, paint);
				}

				// endY marks where the glyph ends for decorations, while the cursor moves by the
				// spaced advance.
				endY = advance + cursorY;
				cursorY += advance * fontSpacingParcent * 0.01f;
				//高さが足りなければ改行
				newLine = cursorY > bottom || i + c.length() >= len;
			}

			// A column ends when the next baseline would fall past bottom, or at the last
			// character so that its decorations get drawn.
			if (newLine)
			{
				//下線は行の右側、取り消し線は行の中心
				if (endY != lineStartY)
				{
					if ( underline )
					{
						float x = lineStartX + halfSize;
						// Both lines run from the column top (baseline minus one size) to the last
						// glyph's end minus one size: the underline on the right edge and the
						// strikethrough through the center.
						canvas.drawLine(x, lineStartY - fontScaleSize, x, endY - fontScaleSize, paint);
					}
					if ( strikethrough ) canvas.drawLine(lineStartX, lineStartY - fontScaleSize,  lineStartX, endY - fontScaleSize, paint);
				}

				// The next column moves left by the line spacing and starts again at the top.
				lineStartX -= lineSpacing;
				cursorY = lineStartY;
				endY = cursorY;
			}
			i += c.length() - 1;
		}

		return true;
	}

	private static boolean containChar(String[] chars, String s)
	{
		// Exact string match, so CR LF or a surrogate pair is compared as a whole.
		for (String e : chars) if (e.equals(s)) return true;
		return false;
	}
	private boolean isRotateChar(String s)
	{
		char c = s.charAt(0);
		if (c > '~' && c != '\u00a5' && c != '\u203e' && ( c < '\uff61' || c > '\uff9f') ) return containChar(rotateChars, s);
		return true;
	}
}
