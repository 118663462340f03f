/*
 * Checks QuestActivity under Robolectric from the outside. Each test starts it through the Quest
 * helper, which first stores the server and name in the activity's shared preferences and then
 * runs setup. The tests then read its window flags, its content view, its private fields (by
 * reflection) and the latest alert dialog. Asynchronous results are waited for with Quest.await,
 * which idles the main looper and polls for up to ten seconds.
 */
package com.telbetec.quest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import java.util.concurrent.ExecutorService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** Jobs 1, 16 and 19: start and lifecycle, terrain, failure. */
@RunWith(RobolectricTestRunner.class)
public class LifecycleTest {
    private static String content(QuestActivity activity) {
        // Assumes the first child of the content frame is a TextView; both the start message and
        // the failure text are read from it.
        return ((TextView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0)).getText().toString();
    }

    @Test
    public void startRestoresTheFormAndDestroyStopsBothWorkers() {
        ActivityController<QuestActivity> controller = Quest.launch("http://127.0.0.1:9", "goku");
        QuestActivity activity = controller.get();
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        assertTrue(content(activity).contains("OpenXR"));
        String screen = Quest.screen(activity);
        assertTrue(screen, screen.contains("Servidor   http://127.0.0.1:9") && screen.contains("Nome   goku"));
        // Runs a full pause, resume, pause, stop, destroy cycle. Only after destroy must the
        // executors held in the fields net and art report shutdown.
        controller.pause().resume().pause().stop().destroy();
        assertTrue(((ExecutorService) Quest.get(activity, "net")).isShutdown());
        assertTrue(((ExecutorService) Quest.get(activity, "art")).isShutdown());
    }

    @Test
    public void terrainHandsOverTheThreeHalfSizeLayersOnce() {
        QuestActivity activity = Quest.start("", "");
        // The first call comes before any waiting and gives null. The layers come out once, and
        // the final call gives null again.
        assertNull(activity.terrain(4));
        Bitmap[][] layers = new Bitmap[1][];
        Quest.await(() -> (layers[0] = activity.terrain(4)) != null);
        assertEquals(3, layers[0].length);
        for (Bitmap layer : layers[0]) assertEquals(8, layer.getWidth());
        assertNull(activity.terrain(4));
    }

    @Test
    public void failureShowsTheMessageAndFechaFinishes() {
        QuestActivity activity = Quest.start("", "");
        activity.failure("OpenXR indisponível");
        Quest.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertTrue(content(activity).endsWith("OpenXR indisponível"));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Fechar", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        // Clicking the positive button must lead to finishing, which await sees by idling the
        // looper.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Quest.await(activity::isFinishing);
    }
}
