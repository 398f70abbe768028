/*
 * Walks the example host game's first run as a Robolectric test. It copies the example manifest's
 * meta-data into the host, starts the activity named by lanravo_game_activity, and follows each
 * started Intent to the next screen. It drives the welcome flow by tapping visible texts,
 * answering the picture chooser with an image file and typing a name. Every screen passes through
 * show, which idles the main looper, draws the window and any showing dialog into a numbered PNG,
 * and prints its visible texts. find and click use the same visibleTexts walk, so only texts that
 * are actually on screen can be tapped.
 */
package com.lanravo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.JsonArray;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * The start as a new player meets it: the example host game (example/) under Robolectric against
 * the server stand-in. Prints each screen the SDK opens (activity, visible texts) and draws it to a
 * PNG under target/tour/. Run by `mvn -q -B -Pexample test` (the example profile), not by the tests.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ExampleTour {
    /**
     * The rule's app, server and setMetaData are used at every step below.
     */
    @Rule
    public TestHost host = new TestHost();

    /**
     * Counts the screens shown. It is incremented before use, so PNG names start at 1 and sort in
     * tour order.
     */
    private int screens;

    @Test
    public void firstRun() throws Exception {
        // The host's settings from its manifest; TestHost set lanravo_server_url to the stand-in's.
        NodeList metaData = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new File("example/AndroidManifest.xml")).getElementsByTagName("meta-data");
        // Every meta-data element is copied before the next line reads lanravo_game_activity back
        // from the app's metaData. Without the copy, that read would find nothing.
        for (int i = 0; i < metaData.getLength(); i++) {
            Element e = (Element) metaData.item(i);
            host.setMetaData(e.getAttribute("android:name"), e.getAttribute("android:value"));
        }
        String gameActivity = host.app.getApplicationInfo().metaData.getString("lanravo_game_activity");
        // setup() takes the game through create, start and resume. The Intent the game starts
        // along the way is then collected by next.
        Activity game = Robolectric.buildActivity(Class.forName(gameActivity).asSubclass(Activity.class)).setup().get();
        System.out.println("Game: " + gameActivity + " calls Lanravo.launch");
        Activity welcome = open(next(game));
        click(welcome, "Get Started");
        // Tapping Get Started changes the screen through posted work. Waiting for a visible Back
        // text ensures the new screen is up before it is drawn.
        TestHost.waitFor(() -> find(welcome, "Back") != null);
        show(welcome);
        // The slides last intro.video.length seconds (a server setting), then the avatar screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        show(welcome);
        // The player chooses a picture: the system's chooser answers with an image file.
        File picture = new File(welcome.getCacheDir(), "picture.png");
        // A 192 by 192 bitmap with an orange circle of radius 90 at its centre gives the avatar
        // visible content. The quality of 100 does not matter for the lossless PNG format.
        Bitmap image = Bitmap.createBitmap(192, 192, Bitmap.Config.ARGB_8888);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.rgb(255, 152, 0));
        new Canvas(image).drawCircle(96, 96, 90, paint);
        try (FileOutputStream out = new FileOutputStream(picture)) {
            image.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        click(welcome, "Choose Picture");
        System.out.println("  picks " + picture.getName());
        // The Intent that Choose Picture started is answered with RESULT_OK and the file's Uri,
        // the way a chooser returns a picked file.
        shadowOf(welcome).receiveResult(shadowOf(welcome).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(picture)));
        // Picasso loads it; its dispatcher's delays run on the looper clock, so that clock moves on.
        TestHost.waitFor(() -> {
            // Each poll moves the main looper clock on by 200 ms so that delayed loading work can
            // run. Polling ends once the avatar ImageView holds a drawable.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            return ((ImageView) welcome.findViewById(R.id.skz_avatar)).getDrawable() != null;
        });
        for (TextView v : visibleTexts(welcome.getWindow().getDecorView(), new ArrayList<>())) {
            // The screen is searched by kind, not by id, so every visible EditText receives the
            // name.
            if (v instanceof EditText) {
                v.setText("Ace");
            }
        }
        System.out.println("  types Ace");
        show(welcome);
        click(welcome, "Next");
        // Next starts another activity, which is opened and shown as the tour's last screen.
        open(next(welcome));
        // The last entry of the server state's users array is taken to be the player just created.
        JsonArray users = host.server.state().getAsJsonArray("users");
        System.out.println("Server: the new player " + users.get(users.size() - 1));
    }

    private Activity open(Intent intent) throws Exception {
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        show(activity);
        return activity;
    }

    private static Intent next(Activity from) {
        // A one-element array lets the lambda store the Intent it finds, because locals captured
        // by a lambda must be effectively final.
        Intent[] intent = new Intent[1];
        // getNextStartedActivity consumes the Intent it returns, so each call to next yields a
        // started screen only once.
        TestHost.waitFor(() -> (intent[0] = shadowOf(from).getNextStartedActivity()) != null);
        System.out.println("  opens " + intent[0].getComponent().getShortClassName()
                + (intent[0].getExtras() == null ? "" : " with " + intent[0].getExtras()));
        return intent[0];
    }

    /** Prints the screen (its activity, visible texts, dialog on top) and writes its PNG. */
    private void show(Activity activity) throws Exception {
        // Pending main-thread work runs first, so the drawing shows the latest state.
        shadowOf(Looper.getMainLooper()).idle();
        View screen = activity.getWindow().getDecorView();
        // createBitmap throws on a zero width or height, so the window must already be laid out.
        Bitmap png = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(png);
        screen.draw(canvas);
        List<TextView> texts = visibleTexts(screen, new ArrayList<>());
        // Only the most recent dialog is drawn, and only while it is showing.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            View top = dialog.getWindow().getDecorView();
            // The dialog is centred on the screen image. For example, on a 1080 wide screen an 800
            // wide dialog is shifted right by 140.
            canvas.translate((png.getWidth() - top.getWidth()) / 2f, (png.getHeight() - top.getHeight()) / 2f);
            top.draw(canvas);
            // The dialog's texts are appended after the activity's texts in the same list.
            visibleTexts(top, texts);
        }
        // Files are named from the counter and the activity's simple name, for example
        // 3-HomeActivity.png. The path is relative to the working directory.
        File file = new File("target/tour", ++screens + "-" + activity.getClass().getSimpleName() + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            png.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        StringBuilder line = new StringBuilder();
        for (TextView v : texts) {
            // Texts are joined with " | ". An empty text prints its hint in brackets, so an empty
            // field with hint Name appears as [Name].
            line.append(line.length() == 0 ? "" : " | ").append(v.getText().length() > 0 ? v.getText() : "[" + v.getHint() + "]");
        }
        System.out.println("Screen " + screens + ": " + activity.getClass().getName() + "\n  texts: " + line + "\n  png: " + file);
    }

    private static List<TextView> visibleTexts(View view, List<TextView> found) {
        // A view counts only if it is shown, is not fully transparent and has some part inside the
        // window. A parent that fails any of these checks hides all of its children from the walk.
        if (view.isShown() && view.getAlpha() > 0 && view.getGlobalVisibleRect(new Rect())) {
            // A TextView counts when it has text or a non-null hint. Buttons are TextViews, and
            // empty EditTexts with a hint are included too.
            if (view instanceof TextView && (((TextView) view).getText().length() > 0 || ((TextView) view).getHint() != null)) {
                found.add((TextView) view);
            }
            // The instanceof test sits in the loop condition, so the loop ends at once for views
            // that are not groups.
            for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
                visibleTexts(((ViewGroup) view).getChildAt(i), found);
            }
        }
        return found;
    }

    private static TextView find(Activity activity, String text) {
        for (TextView v : visibleTexts(activity.getWindow().getDecorView(), new ArrayList<>())) {
            // The whole text must match exactly. The first match in tree order is returned, or
            // null if no visible text matches.
            if (text.contentEquals(v.getText())) {
                return v;
            }
        }
        return null;
    }

    private static void click(Activity activity, String text) {
        System.out.println("  taps " + text);
        // If no visible text matches, find returns null and this call throws, which fails the tour
        // at the step that expected that text.
        find(activity, text).performClick();
        // Idling lets the work posted by the click run before the next step.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
