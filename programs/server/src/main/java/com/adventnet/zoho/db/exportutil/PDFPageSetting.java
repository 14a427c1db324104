package com.adventnet.zoho.db.exportutil;

import com.adventnet.zoho.db.common.ZDBRequest;
import com.lowagie.text.Document;
import com.lowagie.text.Element;
import com.lowagie.text.Font;
import com.lowagie.text.Phrase;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.ColumnText;
import com.lowagie.text.pdf.PdfPageEventHelper;
import com.lowagie.text.pdf.PdfWriter;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Page settings of a PDF export and the page event that writes its header and footer. Each of the
 * three places of the header (ZDBHEADLEFT, ZDBHEADCENTER, ZDBHEADRIGHT) and of the footer
 * (ZDBFOOT...) shows: 0 nothing, 1 the title, 2 the date, 3 the page number, else its text (the
 * setting's TXT). Pages of the table of contents are numbered in roman numerals. Entries of the
 * table of contents (list, and map from their tag to {title chunk, place, page}) get their place
 * when their tag is written.
 */
public class PDFPageSetting extends PdfPageEventHelper
{
	private static final String[] PLACES = {"LEFT", "CENTER", "RIGHT"}; //No I18N
	private static final int[] ALIGNS = {Element.ALIGN_LEFT, Element.ALIGN_CENTER, Element.ALIGN_RIGHT};

	public float topMargin;
	public float bottomMargin;
	public float leftMargin;
	public float rightMargin;
	public float paperWidth;
	public String title;
	public String language;
	public boolean isShowHeader = true;
	public boolean isShowFooter = true;
	/** Added to the page number shown; set so that the table of contents counts from 1. */
	public int pageOffset;
	/** Pages are numbered in roman numerals (the table of contents). */
	public boolean roman;
	public int tocPages;
	public List<String> list = new ArrayList<>();
	public Map<String, Object[]> map = new HashMap<>();

	private final HashMap<String, Object> conf;
	private final Font font = new Font(Font.HELVETICA, 8, Font.NORMAL);

	public PDFPageSetting(ZDBRequest request, HashMap<String, Object> conf, Rectangle paperSize)
	{
		this.conf = conf;
		// margins are given in inches; PDF measures in points, 72 to the inch
		topMargin = toPoints(conf.get("TOPMARGIN"));
		bottomMargin = toPoints(conf.get("BOTTOMMARGIN"));
		leftMargin = toPoints(conf.get("LEFTMARGIN"));
		rightMargin = toPoints(conf.get("RIGHTMARGIN"));
		paperWidth = paperSize.getWidth();
		language = conf.get("LANGUAGE") == null ? "0" : conf.get("LANGUAGE").toString();
	}

	private static float toPoints(Object inches)
	{
		return inches == null ? 36f : Float.parseFloat(inches.toString()) * 72f;
	}

	@Override
	public void onGenericTag(PdfWriter writer, Document document, Rectangle rect, String text)
	{
		Object[] entry = map.get(text);
		if(entry != null)
		{
			entry[1] = new Rectangle(rect.getLeft(), rect.getBottom(), rect.getRight(), rect.getTop());
			entry[2] = String.valueOf(writer.getPageNumber());
		}
	}

	@Override
	public void onEndPage(PdfWriter writer, Document document)
	{
		Rectangle page = document.getPageSize();
		if(isShowHeader)
		{
			writeLine(writer, "ZDBHEAD", page.getTop() - topMargin / 2); //No I18N
		}
		if(isShowFooter)
		{
			writeLine(writer, "ZDBFOOT", page.getBottom() + bottomMargin / 2); //No I18N
		}
	}

	private void writeLine(PdfWriter writer, String prefix, float y)
	{
		float left = leftMargin;
		float right = paperWidth - rightMargin;
		float[] xs = {left, (left + right) / 2, right};
		for(int i = 0; i < PLACES.length; i++)
		{
			String text = getText(writer, prefix + PLACES[i]);
			if(text != null && text.length() > 0)
			{
				ColumnText.showTextAligned(writer.getDirectContent(), ALIGNS[i], new Phrase(text, font), xs[i], y, 0);
			}
		}
	}

	private String getText(PdfWriter writer, String key)
	{
		Object val = conf.get(key);
		int type = val == null ? 0 : Integer.parseInt(val.toString());
		switch(type)
		{
			case 0:
				return null;
			case 1:
				return title;
			case 2:
				return DateFormat.getDateInstance(DateFormat.MEDIUM).format(new Date());
			case 3:
				int number = writer.getPageNumber() + pageOffset;
				return roman ? toRoman(number) : String.valueOf(number);
			default:
				Object txt = conf.get(key + "TXT");
				return txt == null ? null : txt.toString();
		}
	}

	private static String toRoman(int number)
	{
		int[] values = {1000, 900, 500, 400, 100, 90, 50, 40, 10, 9, 5, 4, 1};
		String[] digits = {"m", "cm", "d", "cd", "c", "xc", "l", "xl", "x", "ix", "v", "iv", "i"}; //No I18N
		StringBuilder sb = new StringBuilder();
		for(int i = 0; i < values.length && number > 0; i++)
		{
			while(number >= values[i])
			{
				sb.append(digits[i]);
				number -= values[i];
			}
		}
		return sb.toString();
	}
}
