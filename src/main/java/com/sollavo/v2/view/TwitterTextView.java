/*
 * Rebuilds the displayed text on every setText call: it copies the input into a SpannableString,
 * adds link spans in three Linkify passes and installs LinkMovementMethod so taps reach them. The
 * suppress flag is only read inside setText, so changing it does not restyle text that is already
 * shown.
 */
package com.sollavo.v2.view;

import android.content.Context;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.util.AttributeSet;
import android.widget.TextView;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A TextView that turns links, @mentions and #hashtags into links, unless formatting is suppressed,
 * in which case it shows the plain text.
 */
public class TwitterTextView extends TextView {

    private static final Pattern MENTION = Pattern.compile("@(\\w+)");
    private static final Pattern HASHTAG = Pattern.compile("#(\\w+)");
    /**
     * Linkify prefixes the returned value with the scheme, so using capture group 1 drops the @ or
     * # sign; "#news" links to the hashtag base followed by "news".
     */
    private static final Linkify.TransformFilter WITHOUT_SIGN = new Linkify.TransformFilter() {
        @Override
        public String transformUrl(Matcher match, String url) {
            return match.group(1);
        }
    };

    private boolean suppressFormatting;

    public TwitterTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setSuppressFormatting(boolean suppressFormatting) {
        this.suppressFormatting = suppressFormatting;
    }

    @Override
    public void setText(CharSequence text, BufferType type) {
        if (suppressFormatting || text == null || text.length() == 0) {
            // Converting to String strips any spans the caller passed in, so suppressed text
            // appears with no links or styling.
            super.setText(text == null ? null : text.toString(), type);
            return;
        }
        SpannableString spannable = new SpannableString(text);
        // The mask form of addLinks removes URLSpans already in the text, so it has to run before
        // the pattern passes or it would erase the mention and hashtag links.
        Linkify.addLinks(spannable, Linkify.WEB_URLS);
        Linkify.addLinks(spannable, MENTION, "https://twitter.com/", null, WITHOUT_SIGN);
        Linkify.addLinks(spannable, HASHTAG, "https://twitter.com/hashtag/", null, WITHOUT_SIGN);
        super.setText(spannable, BufferType.SPANNABLE);
        // Without this movement method the spans would be drawn but taps would not open them.
        setMovementMethod(LinkMovementMethod.getInstance());
    }
}
