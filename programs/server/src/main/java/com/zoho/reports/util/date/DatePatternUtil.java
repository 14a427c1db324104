package com.zoho.reports.util.date;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

/** Date-time patterns (SimpleDateFormat) cut down to their date fields. */
public class DatePatternUtil
{
	private static final String DATE_LETTERS = "GyYMLwWDdFEu";
	private static final String TIME_LETTERS = "aHkKhmsSzZX";

	/**
	 * The pattern without its time of day: the time fields go, with the separators around them; a
	 * run of them between two date fields leaves one space. Null when the pattern has no date
	 * field or is not a valid pattern. "dd/MM/yyyy HH:mm:ss" gives "dd/MM/yyyy".
	 */
	public static String compileForDate(String pattern)
	{
		List<String> tokens = tokenize(pattern);
		int first = -1;
		int last = -1;
		for (int i = 0; i < tokens.size(); i++)
		{
			if (kind(tokens.get(i)) == 'D')
			{
				first = first < 0 ? i : first;
				last = i;
			}
		}
		if (first < 0)
		{
			return null;
		}
		StringBuilder result = new StringBuilder();
		for (String token : tokens.subList(0, first))
		{
			result.append(token);
		}
		int i = first;
		while (i <= last)
		{
			if (kind(tokens.get(i)) == 'D')
			{
				result.append(tokens.get(i++));
				continue;
			}
			int end = i;
			boolean hasTime = false;
			StringBuilder run = new StringBuilder();
			while (end <= last && kind(tokens.get(end)) != 'D')
			{
				hasTime |= kind(tokens.get(end)) == 'T';
				run.append(tokens.get(end++));
			}
			result.append(hasTime ? " " : run);
			i = end;
		}
		boolean afterTime = false;
		for (String token : tokens.subList(last + 1, tokens.size()))
		{
			afterTime |= kind(token) == 'T';
			if (!afterTime)
			{
				result.append(token);
			}
		}
		try
		{
			new SimpleDateFormat(result.toString().trim());
			return result.toString().trim();
		}
		catch (IllegalArgumentException e)
		{
			return null;
		}
	}

	/** D for a date field, T for a time field, L for a literal. */
	private static char kind(String token)
	{
		char c = token.charAt(0);
		if (DATE_LETTERS.indexOf(c) >= 0)
		{
			return 'D';
		}
		return TIME_LETTERS.indexOf(c) >= 0 ? 'T' : 'L';
	}

	/** Runs of one pattern letter, quoted text and single other characters. */
	private static List<String> tokenize(String pattern)
	{
		List<String> tokens = new ArrayList<>();
		int i = 0;
		while (i < pattern.length())
		{
			char c = pattern.charAt(i);
			int end = i + 1;
			if (c == '\'')
			{
				while (end < pattern.length() && pattern.charAt(end) != '\'')
				{
					end++;
				}
				end = Math.min(end + 1, pattern.length());
			}
			else if (Character.isLetter(c))
			{
				while (end < pattern.length() && pattern.charAt(end) == c)
				{
					end++;
				}
			}
			tokens.add(pattern.substring(i, end));
			i = end;
		}
		return tokens;
	}
}
