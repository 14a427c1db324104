// Stand-in for a commercial spreadsheet library.
package com.aspose.cells;

import org.apache.poi.common.usermodel.HyperlinkType;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.poifs.crypt.EncryptionInfo;
import org.apache.poi.poifs.crypt.EncryptionMode;
import org.apache.poi.poifs.crypt.Encryptor;
import org.apache.poi.poifs.filesystem.POIFSFileSystem;
import org.apache.poi.ss.usermodel.ClientAnchor;
import org.apache.poi.ss.usermodel.CreationHelper;
import org.apache.poi.ss.usermodel.Drawing;
import org.apache.poi.ss.usermodel.Hyperlink;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.util.CellReference;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * A workbook of sheets, held in memory. It loads CSV text and saves through Apache POI: format 6 as
 * .xlsx (encrypted with the settings' password when one is set), else as .xls.
 */
public class Workbook
{
	private final WorkbookSettings settings = new WorkbookSettings();
	private final WorksheetCollection worksheets = new WorksheetCollection();

	public Workbook()
	{
		worksheets.add();
	}

	/** Reads the CSV file into the first sheet; each column's parser, if any, turns its texts into values. */
	public Workbook(String path, TxtLoadOptions options) throws IOException
	{
		this();
		Cells cells = worksheets.get(0).getCells();
		try (BufferedReader in = Files.newBufferedReader(Paths.get(path), options.encoding.getCharset()))
		{
			int row = 0;
			List<String> values;
			while ((values = readRecord(in, options.separator)) != null)
			{
				for (int c = 0; c < values.size(); c++)
				{
					ICustomParser parser = c < options.parsers.length ? options.parsers[c] : null;
					String text = values.get(c);
					cells.get(row, c).value = text.isEmpty() ? null : parser == null ? text : parser.parseObject(text);
				}
				row++;
			}
		}
	}

	private static List<String> readRecord(BufferedReader in, char separator) throws IOException
	{
		String line = in.readLine();
		if (line == null)
		{
			return null;
		}
		List<String> values = new ArrayList<>();
		StringBuilder value = new StringBuilder();
		boolean quoted = false;
		while (true)
		{
			for (int i = 0; i < line.length(); i++)
			{
				char ch = line.charAt(i);
				if (quoted)
				{
					if (ch == '"' && i + 1 < line.length() && line.charAt(i + 1) == '"')
					{
						value.append('"');
						i++;
					}
					else if (ch == '"')
					{
						quoted = false;
					}
					else
					{
						value.append(ch);
					}
				}
				else if (ch == '"')
				{
					quoted = true;
				}
				else if (ch == separator)
				{
					values.add(value.toString());
					value.setLength(0);
				}
				else
				{
					value.append(ch);
				}
			}
			if (!quoted)
			{
				break;
			}
			line = in.readLine();
			if (line == null)
			{
				break;
			}
			value.append('\n');
		}
		values.add(value.toString());
		return values;
	}

	public WorkbookSettings getSettings()
	{
		return settings;
	}

	public WorksheetCollection getWorksheets()
	{
		return worksheets;
	}

	/** The file is encrypted with the settings' password when saved; the type and key size need no choice here. */
	public void setEncryptionOptions(int encryptionType, int keyLength)
	{
	}

	/** Protects the workbook with the password (as the settings' password). */
	public void protect(int protectionType, String password)
	{
		// Unlike the library, where protect guards the workbook's structure, this stub ignores
		// protectionType and keeps the password as the file password, so save encrypts .xlsx
		// output with it.
		settings.password = password;
	}

	public void save(OutputStream out, OoxmlSaveOptions options) throws Exception
	{
		// Any format code but 6 is written as .xls here, where the library writes the format asked
		// for.
		boolean xlsx = options.saveFormat == 6;
		try (org.apache.poi.ss.usermodel.Workbook book = xlsx ? new XSSFWorkbook() : new HSSFWorkbook())
		{
			CreationHelper helper = book.getCreationHelper();
			org.apache.poi.ss.usermodel.CellStyle dateStyle = book.createCellStyle();
			dateStyle.setDataFormat(helper.createDataFormat().getFormat("yyyy-mm-dd hh:mm:ss"));
			for (int s = 0; s < worksheets.getCount(); s++)
			{
				Worksheet ws = worksheets.get(s);
				Sheet sheet = book.createSheet("Sheet" + (s + 1));
				int maxColumn = 0;
				for (int r = 0; r < ws.cells.rows.size(); r++)
				{
					List<Cell> row = ws.cells.rows.get(r);
					org.apache.poi.ss.usermodel.Row poiRow = sheet.createRow(r);
					maxColumn = Math.max(maxColumn, row.size());
					for (int c = 0; c < row.size(); c++)
					{
						Object value = row.get(c).value;
						if (value == null)
						{
							continue;
						}
						org.apache.poi.ss.usermodel.Cell cell = poiRow.createCell(c);
						if (value instanceof Number)
						{
							cell.setCellValue(((Number) value).doubleValue());
						}
						else if (value instanceof Date)
						{
							cell.setCellValue((Date) value);
							cell.setCellStyle(dateStyle);
						}
						else
						{
							cell.setCellValue(value.toString());
						}
					}
				}
				Drawing<?> drawing = sheet.createDrawingPatriarch();
				for (Comment comment : ws.comments.comments)
				{
					CellReference ref = new CellReference(comment.cellName);
					ClientAnchor anchor = helper.createClientAnchor();
					anchor.setRow1(ref.getRow());
					anchor.setCol1(ref.getCol());
					anchor.setRow2(ref.getRow() + 3);
					anchor.setCol2(ref.getCol() + 2);
					org.apache.poi.ss.usermodel.Comment note = drawing.createCellComment(anchor);
					note.setString(helper.createRichTextString(comment.note == null ? "" : comment.note));
					cellAt(sheet, ref).setCellComment(note);
				}
				for (String[] link : ws.hyperlinks.links)
				{
					Hyperlink hyperlink = helper.createHyperlink(HyperlinkType.URL);
					hyperlink.setAddress(link[1]);
					cellAt(sheet, new CellReference(link[0])).setHyperlink(hyperlink);
				}
				if (ws.autoFit)
				{
					for (int c = 0; c < maxColumn; c++)
					{
						sheet.autoSizeColumn(c);
					}
				}
			}
			// Only .xlsx output is encrypted here; the library also encrypts .xls files that have
			// a password.
			if (xlsx && settings.password != null)
			{
				try (POIFSFileSystem fs = new POIFSFileSystem())
				{
					// Always agile encryption, whatever setEncryptionOptions was given; in the
					// library that call picks the encryption type and key length.
					Encryptor encryptor = new EncryptionInfo(EncryptionMode.agile).getEncryptor();
					encryptor.confirmPassword(settings.password);
					try (OutputStream encrypted = encryptor.getDataStream(fs))
					{
						book.write(encrypted);
					}
					fs.writeFilesystem(out);
				}
			}
			else
			{
				book.write(out);
			}
		}
	}

	private static org.apache.poi.ss.usermodel.Cell cellAt(Sheet sheet, CellReference ref)
	{
		org.apache.poi.ss.usermodel.Row row = sheet.getRow(ref.getRow());
		row = row == null ? sheet.createRow(ref.getRow()) : row;
		org.apache.poi.ss.usermodel.Cell cell = row.getCell(ref.getCol());
		return cell == null ? row.createCell(ref.getCol()) : cell;
	}
}
