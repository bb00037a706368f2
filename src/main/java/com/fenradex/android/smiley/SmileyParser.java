package com.fenradex.android.smiley;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ImageSpan;

import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Draws the smiley texts of R.array.default_smiley_texts as their images. Text i of the array
 * belongs to icon i of SMILEY_RES_IDS.
 */
public class SmileyParser {

	private static SmileyParser sInstance;

	/** The icons in the order of the smiley texts. */
	static final int[] SMILEY_RES_IDS = { R.drawable.emo_im_happy, R.drawable.emo_im_sad,
			R.drawable.emo_im_winking, R.drawable.emo_im_tongue_sticking_out,
			R.drawable.emo_im_surprised, R.drawable.emo_im_kissing, R.drawable.emo_im_yelling,
			R.drawable.emo_im_cool, R.drawable.emo_im_money_mouth, R.drawable.emo_im_foot_in_mouth,
			R.drawable.emo_im_embarrassed, R.drawable.emo_im_angel, R.drawable.emo_im_undecided,
			R.drawable.emo_im_crying, R.drawable.emo_im_lips_are_sealed,
			R.drawable.emo_im_laughing, R.drawable.emo_im_wtf, R.drawable.love,
			R.drawable.love_over, R.drawable.laughing };

	private final Context mContext;
	private final HashMap<String, Integer> mSmileyToRes = new HashMap<String, Integer>();
	private final Pattern mPattern;

	public static void init(Context context) {
		sInstance = new SmileyParser(context);
	}

	public static SmileyParser getInstance() {
		return sInstance;
	}

	private SmileyParser(Context context) {
		mContext = context;
		String[] texts = context.getResources().getStringArray(R.array.default_smiley_texts);
		for (int i = 0; i < texts.length; i++) {
			mSmileyToRes.put(texts[i], SMILEY_RES_IDS[i]);
		}
		// Longer texts first, so "O:-)" is one smiley and not "O" and ":-)".
		Arrays.sort(texts, new Comparator<String>() {
			@Override
			public int compare(String a, String b) {
				return b.length() - a.length();
			}
		});
		StringBuilder patternString = new StringBuilder();
		for (String text : texts) {
			if (patternString.length() != 0) {
				patternString.append('|');
			}
			patternString.append(Pattern.quote(text));
		}
		mPattern = Pattern.compile(patternString.toString());
	}

	/**
	 * Returns the text with an ImageSpan over every smiley text in it.
	 */
	public CharSequence addSmileySpans(CharSequence text) {
		SpannableStringBuilder builder = new SpannableStringBuilder(text);
		Matcher matcher = mPattern.matcher(text);
		while (matcher.find()) {
			builder.setSpan(new ImageSpan(mContext, mSmileyToRes.get(matcher.group())),
					matcher.start(), matcher.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		return builder;
	}
}
