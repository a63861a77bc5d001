/*
 * Turns bracketed emoticon codes such as [smile] in chat text into inline images, and hands out
 * the code and drawable lists to callers. A single lazily created instance pairs the 42 codes in
 * smileyTexts with the 42 drawable IDs in resList by index, builds a code-to-ID map and one regex
 * alternation from them, and fixes the image size at 20dp converted to pixels. addSmileySpans then
 * scans text with that regex and lays an ImageSpan over each match. A second, shorter pair of
 * lists (28 codes and 28 IDs) is only handed out through getters.
 */
package com.belralio.mechatlibrary.utils;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ImageSpan;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ChatSmileyParser {

    /**
     * Alternation of every code in smileyTexts, compiled once in the constructor.
     */
    private final Pattern pattern;
    /**
     * The context from the first getInstance call, used to load drawables on every later call.
     */
    private final Context context;

    /**
     * Maps each code to its drawable ID, e.g. "[smile]" to the ID found for emoji_1f604.
     */
    private final HashMap<String, Integer> smileyMap;

    /**
     * Side of the square image in pixels, derived from 20dp.
     */
    private int SMILEY_SIZE;


    private List<Integer> resList;
    /**
     * Static, so these arrays are reassigned whenever initEmojiUtils runs.
     */
    private static String [] smileyTexts;
    /**
     * Parallel to tmpResList by index: 28 entries each, in the same order.
     */
    private static String [] tmpSmileyTexts;
    private List<Integer> tmpResList;
    private static ChatSmileyParser instance;

    /**
     * The first context supplied is kept; contexts passed later are ignored once the instance
     * exists.
     */
    public static ChatSmileyParser getInstance(Context context) {
        if (instance == null) {
            instance = new ChatSmileyParser(context);
        }
        return instance;
    }

    private ChatSmileyParser(Context context) {
        // Order matters: both text arrays and both ID lists must be filled before buildSmileyToRes
        // and buildPattern read them, or those would see null.
        initEmojiUtils(context);
        initRes(context);
        this.context = context;
        smileyMap = buildSmileyToRes();
        pattern = buildPattern();
        SMILEY_SIZE = dip2px(context, 20);
    }

    /**
     * 根据手机的分辨率从 dp 的单位 转成为 px(像素)
     */
    public static int dip2px(Context context, float dpValue) {
        // density is pixels per dp, e.g. 2.0; 20dp gives 20 * 2.0 + 0.5 = 40.5, cast to 40, so the
        // +0.5 rounds positive values to nearest before truncation.
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }

    /**
     * 根据手机的分辨率从 sp 的单位 转成为 px
     */
    public static int sp2px(Context context, float spValue) {
        // scaledDensity also folds in the user's font-size setting, so the result grows with that
        // preference, e.g. 14sp at 3.0 gives 42.5, cast to 42.
        final float fontScale = context.getResources().getDisplayMetrics().scaledDensity;
        return (int) (spValue * fontScale + 0.5f);
    }

    private void initRes(Context context) {
        // Entry i is the drawable for smileyTexts[i]; adding or removing one without the other
        // trips the length check in buildSmileyToRes.
        resList = new ArrayList<Integer>();
        resList.add(MResource.getIdByName(context, "drawable", "emoji_1f631"));
        resList.add(MResource.getIdByName(context, "drawable", "emoji_1f60e"));
        resList.add(MResource.getIdByName(context, "drawable", "emoji_1f604"));
        resList.add(MResource.getIdByName(context, "drawable", "emoji_1f603"));
        resList.add(MResource.getIdByName(context, "drawable", "emoji_1f606"));
        resList.add(MResource.getIdByName(context, "drawable", "emoji_1f60a"));
        resList.add(MResource.getIdByName(context, "drawable", "emoji_1f60d"));
        resList.add(MResource.getIdByName(context, "drawable", "emoji_1f60f"));
        resList.add(MResource.getIdByName(context, "drawable", "emoji_1f633"));
        // Same drawable as the [laughing] entry, so [laughing] and [satisfied] render identically.
        resList.add(MResource.getIdByName(context, "drawable", "emoji_1f606"));
        resList.add(MResource.getIdByName(context, "drawable", "emoji_1f601"));
        resList.add(MResource.getIdByName(context, "drawable", "emoji_1f609"));
        resList.add(MResource.getIdByName(context, "drawable", "emoji_1f61c"));
        resList.add(MResource.getIdByName(context, "drawable", "emoji_1f61b"));
        resList.add(MResource.getIdByName(context, "drawable", "emoji_1f634"));
        resList.add(MResource.getIdByName(context, "drawable", "emoji_1f61f"));
        resList.add(MResource.getIdByName(context, "drawable", "emoji_1f611"));
        resList.add(MResource.getIdByName(context, "drawable", "emoji_1f605"));
        resList.add(MResource.getIdByName(context, "drawable", "emoji_1f630"));
        resList.add(MResource.getIdByName(context, "drawable", "emoji_1f602"));
        resList.add(MResource.getIdByName(context, "drawable", "emoji_1f62d"));
        resList.add(MResource.getIdByName(context, "drawable", "emoji_1f620"));
        resList.add(MResource.getIdByName(context, "drawable", "emoji_1f637"));

        resList.add(MResource.getIdByName(context, "drawable", "emoji_1f48b"));
        resList.add(MResource.getIdByName(context, "drawable", "emoji_1f645"));
        resList.add(MResource.getIdByName(context, "drawable", "emoji_2764"));
        resList.add(MResource.getIdByName(context, "drawable", "emoji_1f494"));
        resList.add(MResource.getIdByName(context, "drawable", "emoji_2b50"));
        resList.add(MResource.getIdByName(context, "drawable", "emoji_1f4a2"));
        resList.add(MResource.getIdByName(context, "drawable", "emoji_2757"));
        resList.add(MResource.getIdByName(context, "drawable", "emoji_2753"));
        resList.add(MResource.getIdByName(context, "drawable", "emoji_1f4a4"));

        resList.add(MResource.getIdByName(context, "drawable", "emoji_1f44d"));
        resList.add(MResource.getIdByName(context, "drawable", "emoji_1f44e"));
        resList.add(MResource.getIdByName(context, "drawable", "emoji_1f44c"));
        resList.add(MResource.getIdByName(context, "drawable", "emoji_1f44a"));
        resList.add(MResource.getIdByName(context, "drawable", "emoji_270c"));
        resList.add(MResource.getIdByName(context, "drawable", "emoji_1f44f"));
        resList.add(MResource.getIdByName(context, "drawable", "emoji_1f4aa"));
        resList.add(MResource.getIdByName(context, "drawable", "emoji_1f64f"));

        resList.add(MResource.getIdByName(context, "drawable", "emoji_1f47d"));
        resList.add(MResource.getIdByName(context, "drawable", "emoji_1f61d_bz"));

        // A 28-entry subset in its own order, aligned by index with tmpSmileyTexts; it feeds
        // neither the map nor the pattern.
        tmpResList = new ArrayList<Integer>();
        tmpResList.add(MResource.getIdByName(context, "drawable", "emoji_1f604"));
        tmpResList.add(MResource.getIdByName(context, "drawable", "emoji_1f603"));
        tmpResList.add(MResource.getIdByName(context, "drawable", "emoji_1f606"));
        tmpResList.add(MResource.getIdByName(context, "drawable", "emoji_1f60a"));
        tmpResList.add(MResource.getIdByName(context, "drawable", "emoji_1f60d"));
        tmpResList.add(MResource.getIdByName(context, "drawable", "emoji_1f60f"));
        tmpResList.add(MResource.getIdByName(context, "drawable", "emoji_1f633"));
        tmpResList.add(MResource.getIdByName(context, "drawable", "emoji_1f61c"));
        tmpResList.add(MResource.getIdByName(context, "drawable", "emoji_1f601"));
        tmpResList.add(MResource.getIdByName(context, "drawable", "emoji_1f634"));
        tmpResList.add(MResource.getIdByName(context, "drawable", "emoji_1f61f"));
        tmpResList.add(MResource.getIdByName(context, "drawable", "emoji_1f611"));
        tmpResList.add(MResource.getIdByName(context, "drawable", "emoji_1f605"));
        tmpResList.add(MResource.getIdByName(context, "drawable", "emoji_1f630"));
        tmpResList.add(MResource.getIdByName(context, "drawable", "emoji_1f62d"));
        tmpResList.add(MResource.getIdByName(context, "drawable", "emoji_1f637"));


        tmpResList.add(MResource.getIdByName(context, "drawable", "emoji_1f631"));
        tmpResList.add(MResource.getIdByName(context, "drawable", "emoji_1f60e"));
        tmpResList.add(MResource.getIdByName(context, "drawable", "emoji_2764"));
        tmpResList.add(MResource.getIdByName(context, "drawable", "emoji_2757"));
        tmpResList.add(MResource.getIdByName(context, "drawable", "emoji_2753"));

        tmpResList.add(MResource.getIdByName(context, "drawable", "emoji_1f44d"));
        tmpResList.add(MResource.getIdByName(context, "drawable", "emoji_1f44c"));
        tmpResList.add(MResource.getIdByName(context, "drawable", "emoji_270c"));
        tmpResList.add(MResource.getIdByName(context, "drawable", "emoji_1f44f"));
        tmpResList.add(MResource.getIdByName(context, "drawable", "emoji_1f4aa"));
        tmpResList.add(MResource.getIdByName(context, "drawable", "emoji_1f64f"));

        tmpResList.add(MResource.getIdByName(context, "drawable", "emoji_1f61d_bz"));
    }

    public static void initEmojiUtils(Context ctx) {
        // 42 codes, each enclosed in square brackets; the brackets are part of the matched text.
        smileyTexts = new String[]{"[scream]",
                "[sunglasses]",
                "[smile]",
                "[smiley]",
                "[laughing]",
                "[blush]",
                "[heart_eyes]",
                "[smirk]",
                "[flushed]",
                "[satisfied]",
                "[grin]",
                "[wink]",
                "[stuck_out_tongue_winking_eye]",
                "[stuck_out_tongue]",
                "[sleeping]",
                "[worried]",
                "[expressionless]",
                "[sweat_smile]",
                "[cold_sweat]",
                "[joy]",
                "[sob]",
                "[angry]",
                "[mask]",
                "[kiss]",
                "[no_good]",
                "[heart]",
                "[broken_heart]",
                "[star]",
                "[anger]",
                "[exclamation]",
                "[question]",
                "[zzz]",
                "[thumbsup]",
                "[thumbsdown]",
                "[ok_hand]",
                "[punch]",
                "[v]",
                "[clap]",
                "[muscle]",
                "[pray]",
                "[skull]",
                "[trollface]"
        };
        tmpSmileyTexts = new String[]{"[smile]",
                "[smiley]",
                "[laughing]",
                "[blush]",
                "[heart_eyes]",
                "[smirk]",
                "[flushed]",
                "[stuck_out_tongue_winking_eye]",
                "[grin]",
                "[sleeping]",
                "[worried]",
                "[expressionless]",
                "[sweat_smile]",
                "[cold_sweat]",
                "[sob]",
                "[mask]",
                "[scream]",
                "[sunglasses]",
                "[heart]",
                "[exclamation]",
                "[question]",
                "[thumbsup]",
                "[ok_hand]",
                "[v]",
                "[clap]",
                "[muscle]",
                "[pray]",
                "[trollface]"
        };
    }

    /**
     * Returns the live array, not a copy; caller edits would show through later getters but not in
     * the already built map or pattern.
     */
    public String[] getSmileyTexts() {
        return smileyTexts;
    }

    public List<Integer> getSmileyIds() {
        return resList;
    }

    public String[] getTmpSmileyTexts() {
        return tmpSmileyTexts;
    }

    public List<Integer> getTmpSmileyIds() {
        return tmpResList;
    }

    private HashMap<String, Integer> buildSmileyToRes() {
        // Both sizes are 42 here; any mismatch fails construction with IllegalStateException.
        if (resList.size() != smileyTexts.length) {
            // Throw an exception if someone updated resList
            // but did not update smileyTexts.
            throw new IllegalStateException("Smiley resource ID/text mismatch");
        }

        HashMap<String, Integer> smileyToRes = new HashMap<String, Integer>();
        for (int i = 0; i < smileyTexts.length; i++) {
            // A repeated code would overwrite its earlier entry, keeping the later ID.
            smileyToRes.put(smileyTexts[i], resList.get(i));
        }

        return smileyToRes;
    }

    /**
     * Builds the regular expression we use to find smileys in {@link #addSmileySpans}.
     */
    private Pattern buildPattern() {

        //正则表达式
        // Build a regex that looks like ([smile]|[smiley]|...), but escaping the smilies
        // properly so they will be interpreted literally by the regex matcher.
        StringBuilder patternString = new StringBuilder(smileyTexts.length * 3);
        // Output looks like (\Q[scream]\E|\Q[sunglasses]\E|...).
        patternString.append('(');
        for (int i = 0; i < smileyTexts.length; i++) {
            String s = smileyTexts[i];
            // Pattern.quote wraps the code in \Q...\E so '[' and ']' are literal instead of
            // opening a character class.
            patternString.append(Pattern.quote(s));
            patternString.append('|');
        }
        // Replace the extra '|' with a ')'
        patternString.replace(patternString.length() - 1, patternString.length(), ")");

        // Because every code ends in ']', no code is a prefix of another, so the order of
        // alternatives never changes which one matches.
        return Pattern.compile(patternString.toString());
    }

    /**
     * Adds ImageSpans to a CharSequence that replace textual emoticons such
     * as [smile] with a graphical version.
     *
     * @param text A CharSequence possibly containing emoticons
     * @return A CharSequence annotated with ImageSpans covering any
     * recognized emoticons.
     */
    public CharSequence addSmileySpans(CharSequence text) {
        // The builder copies the text; the original CharSequence is left unchanged and the
        // characters stay in place under the spans.
        SpannableStringBuilder builder = new SpannableStringBuilder(text);
        // Matching runs on the original text, whose indexes are identical to the builder's, so
        // start and end carry over directly.
        Matcher matcher = pattern.matcher(text);
        while (matcher.find()) {
            // Every match is one of the map's keys, since pattern and map come from the same
            // array, so get never returns null here.
            int resId = smileyMap.get(matcher.group());
            // If MResource returned 0 for a missing drawable, getDrawable throws
            // Resources.NotFoundException.
            Drawable mDrawable = context.getResources().getDrawable(resId);
            // ImageSpan sizes itself from the drawable's bounds, which start empty, so this sets a
            // square of SMILEY_SIZE pixels.
            mDrawable.setBounds(0, 0, SMILEY_SIZE, SMILEY_SIZE);
            ImageSpan span = new ImageSpan(mDrawable, ImageSpan.ALIGN_BOTTOM);
            // Example: in "hi [smile]" the match spans 3 to 10, so the image covers those seven
            // characters; EXCLUSIVE_EXCLUSIVE keeps the span from growing when text is inserted at
            // either edge.
            builder.setSpan(span, matcher.start(), matcher.end(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        return builder;
    }
}
