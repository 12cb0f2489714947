/*
 * Replaces twenty lowercase Cyrillic letters with Latin letters of similar sound, one character at
 * a time, and keeps every other character as it is; for example, "мир" becomes "mir".
 */
package com.zaltatro.utils;

import com.zaltatro.app.Helper;

import java.util.HashMap;

public abstract class TranslitTransformer {
	public static String transform(String input)
	{
		try{
		HashMap<Character, Character> tr=new HashMap<Character, Character>(25);
		tr.put('е', 'e');
		tr.put('р', 'r');
		tr.put('т', 't');
		tr.put('у', 'u');
		tr.put('и', 'i');
		tr.put('о', 'o');
		tr.put('п', 'p');
		tr.put('а', 'a');
		tr.put('с', 's');
		tr.put('д', 'd');
		tr.put('ф', 'f');
		tr.put('г', 'g');
		tr.put('х', 'h');
		tr.put('к', 'k');
		tr.put('л', 'l');
		tr.put('з', 'z');
		tr.put('в', 'v');
		tr.put('б', 'b');
		tr.put('н', 'n');
		tr.put('м', 'm');

		StringBuilder sb = new StringBuilder(input.length());

		for(int i = 0; i < input.length(); ++i){
			char lc = input.charAt(i);
			Character uc = tr.get(lc);
			if(uc != null)
				sb.append(uc);
			else
				sb.append(lc);
		}

		return sb.toString();
		}catch (Throwable ex){
			ex.printStackTrace();
			Helper.reportError(ex);
			// A null input fails at length() and ends here, so null is returned; any other failure
			// returns the text unchanged after it is reported.
			return input;
		}
	}
}
