/*
 * Checks that a game activity in capture mode keeps its view across a stop. The test sets its own
 * TextView as content, fires the surface callbacks on the SurfaceView the activity places under
 * android.R.id.content, and waits until the game view is attached. It then stops and restarts the
 * activity and expects the same view instance back, still attached.
 */
package com.lanravo;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class LanravoActivityTest {
    @Rule
    public TestHost host = new TestHost();

    /** Capture mode: the game view is shown through the virtual display, and comes back after a stop. */
    @Test
    public void aStoppedGameRestartsWithItsView() {
        ActivityController<TestHost.TestGameActivity> controller = Robolectric.buildActivity(TestHost.TestGameActivity.class).setup();
        TestHost.TestGameActivity game = controller.get();
        TextView gameView = new TextView(game);
        gameView.setId(View.generateViewId());
        game.setContentView(gameView);

        // The system hands the activity's surface view its surface.
        ViewGroup content = (ViewGroup) game.findViewByIdInternal(android.R.id.content);
        // The surface view is taken as the first child of the content's first child, and the casts
        // fail if that layout changes.
        SurfaceView surfaceView = (SurfaceView) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
        for (SurfaceHolder.Callback callback : shadowOf(surfaceView).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(surfaceView.getHolder());
            // Each callback receives creation and then a size of 320 by 470, with format 0.
            callback.surfaceChanged(surfaceView.getHolder(), 0, 320, 470);
        }
        TestHost.waitFor(gameView::isAttachedToWindow);

        controller.pause().stop().restart().start().resume();
        // After a full stop and restart, the same id must find the very same instance.
        assertSame(gameView, game.findViewById(gameView.getId()));
        assertTrue(gameView.isAttachedToWindow());
        controller.pause().stop().destroy();
    }
}
