package com.lanravo.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

/**
 * View lookups and small view helpers shared by activities, fragments and rows.
 */
public class ViewUtils {

    public static <T extends View> T byId(Activity activity, int res) {
        return activity.findViewById(res);
    }

    public static <T extends View> T byId(View view, int res) {
        return view.findViewById(res);
    }

    public static <T extends View> T byIdWithClick(View view, int res, View.OnClickListener listener) {
        T result = byId(view, res);
        result.setOnClickListener(listener);
        return result;
    }

    public static void placeholderToast(Context context, String aToast) {
        Toast.makeText(context, aToast, Toast.LENGTH_SHORT).show();
    }

    /**
     * VISIBLE when shown, GONE otherwise. A null view is ignored.
     */
    public static void show(View view, boolean show) {
        if (view != null) {
            view.setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Sets HTML text; an {@code <img src="123">} shows the drawable resource with that id at its
     * own size. A source that is not a resource id shows nothing.
     */
    @SuppressWarnings("deprecation")
    public static void fromHtml(final TextView textView, String html, int gravity) {
        Html.ImageGetter imageGetter = new Html.ImageGetter() {
            @Override
            public Drawable getDrawable(String source) {
                try {
                    Drawable drawable = textView.getResources().getDrawable(Integer.parseInt(source.trim()));
                    drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
                    return drawable;
                } catch (RuntimeException e) {
                    ContraUtils.log(ViewUtils.class.getSimpleName(), "e", e, "No drawable for " + source);
                    return null;
                }
            }
        };
        textView.setText(Html.fromHtml(html, imageGetter, null));
        textView.setGravity(gravity);
    }
}
