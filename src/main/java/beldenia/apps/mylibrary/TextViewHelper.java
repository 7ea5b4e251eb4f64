package beldenia.apps.mylibrary;

import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.TextView;

/**
 * All helper functions to work with TextView
 */
public final class TextViewHelper {

    /**
     * TextView mainly displays text but also can turn on and off when needed for appearance purposes.
     *
     * @param tv          Pass any instance of TextView
     * @param str         String to add in TextView.
     * @param useHtml     Wheter to parse the string as HTML.
     * @param isVisible   Whether the TextView needs to be made visible.
     *                    Use any Boolean because can be null or else.
     *                    If null, Visibility not affected.
     */
    public static void setTextAndVisibility(TextView tv,
                                            String str,
                                            Boolean useHtml,
                                            Boolean isVisible) {

        // Quit if invalid TextView received.
        if (tv == null) return;

        // Set text
        if (useHtml) {
            // useHtml must not be null; unboxing it throws.
            tv.setText(Html.fromHtml(str));
            // The link movement method is what makes parsed HTML links clickable.
            tv.setMovementMethod(LinkMovementMethod.getInstance());
        } else {
            tv.setText(str);
        }

        // Set Visibility
        if (isVisible == null) return;
        if (isVisible) {
            tv.setVisibility(View.VISIBLE);
        } else if (!isVisible) {
            // GONE removes the view from layout, unlike INVISIBLE. A null isVisible leaves
            // visibility as it was.
            tv.setVisibility(View.GONE);
        }
    }
}
