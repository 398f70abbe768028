/*
 * Lets fragment subclasses theme a background ImageView from style values read through
 * ReactStyleManagerModule. setupBackground first applies a top-to-bottom gradient as the view's
 * background. It then looks up the backgroundImage name as a drawable resource, and only if that
 * fails, downloads an image of that name from the custom theme URL and sets it as the view's
 * image. The gradient and drawable steps catch their own errors and return false, leaving in place
 * whatever an earlier step set.
 */
package com.lanravo.fragment;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.GradientDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.lanravo.fragment.base.BaseHomeFragment;
import com.lanravo.react.ReactStyleManagerModule;
import com.lanravo.react.LanravoModule;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;

public class ThemeableFragment extends BaseHomeFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * The container id must name an ImageView inside view. The order matters: the gradient is set
     * first, and a matching drawable resource then replaces it as the background, whereas a
     * downloaded image goes in as the image content and is drawn over the gradient.
     */
    protected void setupBackground(View view, int backgroundContainerId) {
        ImageView bgView;
        bgView = byId(view, backgroundContainerId);
        setupBackgroundByGradient(bgView);

        if (!setupBackgroundByImage(bgView)) {
            setupBackgroundByUrl(bgView);
        }
    }

    /**
     * Builds the image address from the custom theme URL and fetches the image off the main
     * thread. Returns false if the style has no backgroundImage name or the address cannot be
     * built. Returns true as soon as the download has started, before it is known whether the
     * download succeeds.
     */
    private boolean setupBackgroundByUrl(final ImageView view) {
        boolean result = false;
        //getting the image name of the background from the style object
        String imgResourceName;
        try {
            imgResourceName = ReactStyleManagerModule.getImageUrlByKey("backgroundImage", getContext());
            if(imgResourceName == null) return result;
        }
        catch (Exception e) {
            return result;
        }

        String customThemeUrl = LanravoModule.getCustomThemeURL(getContext());
        final URL finalImgUrl;
        try {
            final URL baseUrl = new URL(customThemeUrl);
            URI uri = baseUrl.toURI();
            // For example, a theme URL with path /t and the name bg.png give the path
            // /t/assets/theme_images/bg.png. Resolving that absolute path against the base keeps
            // the base's scheme and host and drops any query.
            String newPath = uri.getPath() + "/assets/theme_images/" + imgResourceName;
            URI completedURI = uri.resolve(newPath);
            finalImgUrl = completedURI.toURL();
        }
        catch (Exception e) {
            e.printStackTrace();
            return result;
        }

        // Network access must stay off the main thread on Android. doInBackground runs on a worker
        // thread, and onPostExecute runs back on the main thread, where the view may be touched.
        new AsyncTask<Void, Void, Bitmap>() {
            @Override
            protected Bitmap doInBackground(Void... params) {
                Bitmap bitmap;
                try {
                    HttpURLConnection connection = (HttpURLConnection) finalImgUrl.openConnection();
                    connection.setDoInput(true);
                    connection.connect();
                    InputStream input = connection.getInputStream();
                    // decodeStream returns null for data it cannot decode as an image. That null,
                    // like any exception here, leaves the view unchanged.
                    bitmap = BitmapFactory.decodeStream(input);
                    input.close();
                    connection.disconnect();
                }
                catch (Exception e) {
                    e.printStackTrace();
                    bitmap = null;
                }
                return bitmap;
            }

            @Override
            protected void onPostExecute(Bitmap result) {
                if(view != null && result != null) view.setImageBitmap(result);
            }

        }.execute();
        return true;
    }

    /**
     * Treats the backgroundImage value as the name of a drawable in this app's package.
     * getIdentifier returns 0 when no such drawable exists, which yields false and lets
     * setupBackground try the URL instead. A null or empty name also gives false.
     */
    private boolean setupBackgroundByImage(View view) {
        boolean result = false;
        Resources resources = getResources();
        //getting android resource name of the image from the style object
        try {
            String imgResourceName = ReactStyleManagerModule.getImageUrlByKey("backgroundImage", getContext());
            if(imgResourceName == null || imgResourceName.equals("")) return result;

            System.out.println("LOGGING: " + imgResourceName);
            int id = resources.getIdentifier(imgResourceName, "drawable", getContext().getPackageName());
            if (id != 0) {
                view.setBackground(resources.getDrawable(id));
                result = true;
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * The colors come from the backgroundViewGradient style entry and run from the top of the view
     * to the bottom. Any exception is printed and gives false, with the background left unchanged.
     */
    private boolean setupBackgroundByGradient(View view) {
        boolean result;
        try {
            int[] gradients = ReactStyleManagerModule.getGradientsByKey("backgroundViewGradient", getContext());
            GradientDrawable gradient = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, gradients);
            view.setBackgroundDrawable(gradient);
            System.out.println("Succesfully setup layout by gradient");
            result = true;
        }
        catch (Exception e) {
            e.printStackTrace();
            result = false;
        }
        return result;
    }
}
