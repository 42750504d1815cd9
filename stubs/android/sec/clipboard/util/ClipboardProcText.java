/*
 * Stand-in for the device's clipboard framework: reading the first image out of an HTML fragment.
 */
package android.sec.clipboard.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ClipboardProcText {
	private static final Pattern IMG_SRC = Pattern.compile(
			"<img\\b[^>]*?\\bsrc\\s*=\\s*(?:\"([^\"]*)\"|'([^']*)'|([^\\s>]+))",
			Pattern.CASE_INSENSITIVE);

	/** The src of the first img tag in the HTML, "" when there is none. */
	public static String getImgFileNameFormHtml(String html) {
		Matcher m = IMG_SRC.matcher(html);
		if (!m.find()) {
			return "";
		}
		for (int group = 1; group <= 3; group++) {
			if (m.group(group) != null) {
				return m.group(group);
			}
		}
		return "";
	}
}
