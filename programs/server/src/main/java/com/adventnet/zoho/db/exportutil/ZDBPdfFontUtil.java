package com.adventnet.zoho.db.exportutil;

import com.lowagie.text.Font;
import com.lowagie.text.pdf.BaseFont;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Fonts of PDF exports. The LANGUAGE setting of an export is an index into LANGUAGES; a language
 * other than English is written with the font fonts/&lt;language&gt;.ttf (its bold face
 * &lt;language&gt;bold.ttf) under the server's home, which holds its glyphs.
 */
public class ZDBPdfFontUtil
{
	private static final Logger LOGGER = Logger.getLogger(ZDBPdfFontUtil.class.getName());

	static final String[] LANGUAGES = {"ENGLISH", "CHINESE", "JAPANESE", "KOREAN", "UNICODE"}; //No I18N

	private static final Map<String, BaseFont> FONTS = new ConcurrentHashMap<>();

	/** The language of an export's LANGUAGE index; English for an unknown index. */
	public static String getLanguage(int langIndex)
	{
		return langIndex >= 0 && langIndex < LANGUAGES.length ? LANGUAGES[langIndex] : LANGUAGES[0];
	}

	/** The base font of a language in the given style ("" or "bold"), loaded once. */
	public static BaseFont getBaseFontForLang(String language, String style)
	{
		String name = language.toLowerCase() + (style == null ? "" : style.toLowerCase());
		BaseFont font = FONTS.get(name);
		if(font == null)
		{
			try
			{
				font = ZDBExportUtil.getFontForPDF(name);
			}
			catch(Exception e)
			{
				throw new IllegalStateException("Font " + name + " cannot be loaded", e);
			}
			FONTS.put(name, font);
		}
		return font;
	}

	/** Loads the fonts of all the languages, so that the first export does not wait for them. */
	public static void initialize()
	{
		for(String language : LANGUAGES)
		{
			try
			{
				getBaseFontForLang(language, "");
				getBaseFontForLang(language, "bold");
			}
			catch(Exception e)
			{
				LOGGER.log(Level.WARNING, "PDF font of " + language + " not loaded", e);
			}
		}
	}

	/** The fonts of the parts of one export in one language. */
	public class ZDBPdfFontSelector
	{
		public String language;
		public Font headerFont;
		public Font dataFont;
		public Font boldFont;
		public Font tableNameFont;
		public Font lblFont;
		public Font crFont;
		public Font lblUFFont;
		public Font crUFFont;
		public Font tocFont;
		public Font chkFont;
		private final BaseFont baseFont;
		private final BaseFont boldBaseFont;

		public ZDBPdfFontSelector(String language)
		{
			this.language = language;
			baseFont = getBaseFontForLang(language, "");
			boldBaseFont = getBaseFontForLang(language, "bold");
			headerFont = new Font(boldBaseFont, 10, Font.BOLD);
			dataFont = new Font(baseFont, 10, Font.NORMAL);
			boldFont = new Font(boldBaseFont, 10, Font.BOLD);
			tableNameFont = new Font(boldBaseFont, 14, Font.BOLD);
			lblFont = new Font(boldBaseFont, 10, Font.BOLD);
			crFont = new Font(baseFont, 10, Font.NORMAL);
			lblUFFont = new Font(boldBaseFont, 9, Font.BOLD);
			crUFFont = new Font(baseFont, 9, Font.NORMAL);
			tocFont = new Font(boldBaseFont, 16, Font.BOLD);
			chkFont = new Font(baseFont, 11, Font.NORMAL);
		}

		public BaseFont getBaseFont()
		{
			return baseFont;
		}

		public BaseFont getBoldBaseFont()
		{
			return boldBaseFont;
		}
	}
}
