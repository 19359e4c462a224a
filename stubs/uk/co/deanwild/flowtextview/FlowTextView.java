// Stand-in for uk.co.deanwild.flowtextview.FlowTextView (library not served here): a FrameLayout
// holding one TextView that shows the (HTML-formatted) text it is given. Children declared in a
// layout are laid over the text; nothing flows around them.
package uk.co.deanwild.flowtextview;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * Extends FrameLayout here, unlike the library's RelativeLayout, so relative layout rules on
 * declared children do not apply.
 */
public class FlowTextView extends FrameLayout {

    private final TextView textView;

    public FlowTextView(Context context) {
        this(context, null);
    }

    public FlowTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        textView = new TextView(context);
        addView(textView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    /** Spans (from Html.fromHtml) are kept, so the text shows as formatted. */
    public void setText(CharSequence text) {
        textView.setText(text);
    }

    public CharSequence getText() {
        return textView.getText();
    }

    /** The size is in pixels. */
    public void setTextSize(float pixels) {
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, pixels);
    }

    public void setColor(int color) {
        textView.setTextColor(color);
    }

    public void setTextColor(int color) {
        textView.setTextColor(color);
    }
}
