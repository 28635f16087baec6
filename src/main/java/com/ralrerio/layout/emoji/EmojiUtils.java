/*
 * Converts text between raw emoji characters, "emoji_xxxx" names (the hex code point after the
 * underscore) and HTML img tags. It also renders that HTML into a styled CharSequence whose images
 * are drawables found by those same names. Every conversion loops over the fixed table from
 * getEmojiArr and uses getHexStr to take the hex part. convertToTag followed by
 * getEmojiCharSequence is the display path, while convertToEmojiCode and convertToUnicode reverse
 * the conversions. setContext must be called before getEmojiCharSequence renders any image,
 * because the static image getter resolves drawables through that shared Context.
 */
package com.ralrerio.layout.emoji;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Html;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 表情map<br/>
 */
public class EmojiUtils {
	/**
	 * Shared by all calls; emojiGetter reads it, so it must be set before any image is resolved.
	 */
	private static Context context;
	/**
	 * Built on the first getEmojiArr call and reused afterwards.
	 */
	private static String[] emojiArr;

	public static void setContext(Context cxt) {
		context = cxt;
	}

	/**
	 * Unicode to img html标签<br/>
	 * @param str
	 * @return String
	 */
	public static String convertToTag(String str) {
		// "<" is escaped first so the only markup left in the result is the generated img and br
		// tags; newlines become br because HTML rendering ignores raw line breaks.
		String html = str.replaceAll("<", "&lt;");
		html = html.replaceAll("\n", "<br/>");
		String[] arr = getEmojiArr();
		for (int i = 0; i < arr.length; i++) {
			String tmp = EmojiUtils.getHexStr(arr[i]);
			// \x{...} matches a code point above U+FFFF in Java's regex as in ICU's
			String range = "\\u" + tmp;
			if (tmp.length() == 5) {
				range = "\\x{" + tmp + "}";
			}
			// The img src is the drawable name that emojiGetter later looks up with getIdentifier.
			html = html.replaceAll(range, "<img src=\"emoji_" + tmp + "\"/>");
		}
		return html;
	}

	/**
	 * emoji_[unicode_xxxx] to Unicode<br/>
	 * @param str
	 * @return String
	 */
	public static String convertToUnicode(String str) {
		// Reverses the "<" escaping done by convertToTag before names are turned back into
		// characters.
		String html = str.replaceAll("&lt;", "<");
		String[] arr = getEmojiArr();
		for (int i = 0; i < arr.length; i++) {
			String tmp = EmojiUtils.getHexStr(arr[i]);
			// The name is used as a regex in replaceAll; it holds only letters, digits and an
			// underscore, so it matches literally.
			if (html.contains(arr[i])) {
				html = html.replaceAll(arr[i], getUnicodeChar(tmp));
			}
		}
		return html;
	}

	/**
	 * Unicode to R.drawable.emoji_[unicode_xxxx] <br/>
	 * @param str
	 * @return String
	 */
	public static String convertToEmojiTag(String str) {
		// Same escaping and code point matching as convertToTag, but each emoji becomes its bare
		// "emoji_xxxx" name instead of an img tag.
		String html = str.replaceAll("<", "&lt;");
		html = html.replaceAll("\n", "<br/>");
		String[] arr = getEmojiArr();
		for (int i = 0; i < arr.length; i++) {
			String tmp = EmojiUtils.getHexStr(arr[i]);
			// \x{...} matches a code point above U+FFFF in Java's regex as in ICU's
			String range = "\\u" + tmp;
			if (tmp.length() == 5) {
				range = "\\x{" + tmp + "}";
			}
			html = html.replaceAll(range, "emoji_" + tmp);
		}
		return html;
	}
	
	/**
	 * img html标签 转成 emoji_[unicode_xxxx]<br/>
	 * @param str
	 * @return String
	 */
	public static String convertToEmojiCode(String str) {
		// Undoes convertToTag's escaping; the pattern below must match the exact tag text
		// convertToTag writes, so the two must change together.
		String unicode = str.replaceAll("&lt;", "<");
		String[] arr = getEmojiArr();
		for (int i = 0; i < arr.length; i++) {
			String tmp = EmojiUtils.getHexStr(arr[i]);
			unicode = unicode.replaceAll("<img src=\\\"emoji_" + tmp + "\\\"/>", "emoji_" + tmp);
		}
		return unicode;
	}

	/**
	 * 根据code生成unicode字符<br/>
	 * @param code
	 * @return String
	 */
	private static String getUnicodeChar(String code) {
		// parseInt reads the hex; toChars gives one char up to 0xFFFF and a surrogate pair above
		// it, e.g. "263a" gives one char, "1f600" gives two.
		char[] chars = Character.toChars(Integer.parseInt(code, 16));
		return new String(chars);
	}

	private static String getHexStr(String fileStr) {
		// Returns the part after the first underscore, e.g. "emoji_1f60a" gives "1f60a"; a null,
		// empty or underscore-free string is returned unchanged.
		if (fileStr != null && fileStr.length() > 0 && fileStr.contains("_")) {
			return fileStr.split("_")[1];
		}
		return fileStr;
	}
	
	/**
	 * 将市场评论的emoji换成标签<br/>
	 * @param obj
	 * 		JSONArray或JSONObject
	 */
	public static void replaceEmojiMarket(Object obj) {
		// Accepts a JSONArray of objects or a single JSONObject and rewrites its "itemDesc" in
		// place through convertToTag; optString gives "" for a missing key, so such objects end up
		// with an empty "itemDesc". Array entries that are not objects are skipped, and an
		// exception stops processing silently, leaving entries already rewritten as they are.
		if(obj != null) {
			try {
				if(obj instanceof JSONArray) {
					for(int i = 0; i < ((JSONArray) obj).length(); i++) {
						JSONObject objs = ((JSONArray) obj).optJSONObject(i);
						if (objs != null) objs.put("itemDesc", EmojiUtils.convertToTag(objs.optString("itemDesc")));
					}
				}else if(obj instanceof JSONObject) {
					((JSONObject) obj).put("itemDesc", EmojiUtils.convertToTag(((JSONObject) obj).optString("itemDesc")));
				}
			} catch (Exception e) {
			}
		}
		
	}
	
	/**
	 * 将新鲜事内容的emoji换成标签<br/>
	 * @param obj
	 * 		JSONArray或JSONObject
	 */
	public static void replaceEmoji(Object obj) {
		// Same handling as replaceEmojiMarket, applied to the "content" field.
		if(obj != null) {
			try {
				if(obj instanceof JSONArray) {
					for(int i = 0; i < ((JSONArray) obj).length(); i++) {
						JSONObject objs = ((JSONArray) obj).optJSONObject(i);
						if (objs != null) objs.put("content", EmojiUtils.convertToTag(objs.optString("content")));
					}
				}else if(obj instanceof JSONObject) {
					((JSONObject) obj).put("content", EmojiUtils.convertToTag(((JSONObject) obj).optString("content")));
				}
			} catch (Exception e) {
			}
		}
	}
	
	/**
	 * 将新鲜事评论的emoji换成标签<br/>
	 * @param obj
	 * 		JSONArray或JSONObject
	 */
	public static void replaceEmojiComment(Object obj) {
		// Same handling as replaceEmojiMarket, applied to the "comment" field.
		if(obj != null) {
			try {
				if(obj instanceof JSONArray) {
					for(int i = 0; i < ((JSONArray) obj).length(); i++) {
						JSONObject objs = ((JSONArray) obj).optJSONObject(i);
						if (objs != null) objs.put("comment", EmojiUtils.convertToTag(objs.optString("comment")));
					}
				}else if(obj instanceof JSONObject) {
					((JSONObject) obj).put("comment", EmojiUtils.convertToTag(((JSONObject) obj).optString("comment")));
				}
			} catch (Exception e) {
			}
		}
	}
	
	/**
	 * 按名称加载emoji图片，缩放到0.8倍<br/>
	 */
	private static Html.ImageGetter emojiGetter = new Html.ImageGetter() {
		
		@Override
		public Drawable getDrawable(String source) {
			// source is the img src written by convertToTag, e.g. "emoji_1f600", looked up as a
			// drawable in the app's own package.
			int id = context.getResources().getIdentifier(source, "drawable", context.getPackageName());
			Drawable emoji = context.getResources().getDrawable(id);
			// Scales to 80% of intrinsic size, e.g. a 60x60 drawable gets bounds 0,0,48,48; bounds
			// must be set for the image span to take up space.
			int w = (int)(emoji.getIntrinsicWidth() * 0.8);
			int h = (int)(emoji.getIntrinsicHeight() * 0.8);
			emoji.setBounds(0, 0, w, h);
			
			return emoji;
		}
	};

	/**
	 * 生成emoji的charsequence<br/>
	 * @return CharSequence
	 */
	public static CharSequence getEmojiCharSequence(String str) {
		// Null or empty input is returned as is rather than parsed.
		if(str == null || str.length() == 0)
			return str;
		// Expects text already passed through convertToTag, so each img src names a drawable.
		return Html.fromHtml(str, emojiGetter, null);
	}


	/**
	 * Every converter loops over this table, so an emoji missing from it is neither converted nor
	 * rendered; each entry also needs a drawable of the same name for rendering.
	 */
	public static String[] getEmojiArr() {
		if (emojiArr == null) {
			emojiArr = new String[] { "emoji_1f600", "emoji_1f601", "emoji_1f602", "emoji_1f603",
									  "emoji_1f604", "emoji_1f605", "emoji_1f606", "emoji_1f607",
									  "emoji_1f608", "emoji_1f609", "emoji_1f610", "emoji_1f611",
									  "emoji_1f612", "emoji_1f613", "emoji_1f614", "emoji_1f615",
									  "emoji_1f616", "emoji_1f617", "emoji_1f618", "emoji_1f619",
									  "emoji_1f620", "emoji_1f621", "emoji_1f622", "emoji_1f623",
									  "emoji_1f624", "emoji_1f625", "emoji_1f626", "emoji_1f627",
									  "emoji_1f628", "emoji_1f629", "emoji_1f630", "emoji_1f631",
									  "emoji_1f632", "emoji_1f633", "emoji_1f634", "emoji_1f635",
									  "emoji_1f636", "emoji_1f637", "emoji_263a", "emoji_1f60a",
									  "emoji_1f60b", "emoji_1f60c", "emoji_1f60d", "emoji_1f60e",
									  "emoji_1f60f", "emoji_1f61a", "emoji_1f61b", "emoji_1f61c",
									  "emoji_1f61d", "emoji_1f61e", "emoji_1f61f", "emoji_1f62a",
									  "emoji_1f62b", "emoji_1f62c", "emoji_1f62d", "emoji_1f62e",
									  "emoji_1f62f", "emoji_1f47d", "emoji_1f47f", "emoji_1f4aa",
									  "emoji_1f44a", "emoji_1f44b", "emoji_1f44c", "emoji_1f44d",
									  "emoji_1f44e", "emoji_1f44f", "emoji_1f440", "emoji_1f442",
									  "emoji_1f443", "emoji_1f444", "emoji_1f445", "emoji_1f446",
									  "emoji_26c4", "emoji_26c5", "emoji_2600", "emoji_2601",
									  "emoji_2614", "emoji_2744", "emoji_2668", "emoji_2764" };
		}
		return emojiArr;
	}
}
