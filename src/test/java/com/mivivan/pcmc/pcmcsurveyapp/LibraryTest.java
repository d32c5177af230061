/*
 * Robolectric tests for the tree library against the test server. The first test points the static
 * `CommonFunctions.SERVER_IP` at a local socket that sends only half of the image archive. It then
 * restores the address and checks that a second dashboard start unpacks the pack, which the
 * species detail screen then shows. The second test drives the library search screen, where each
 * autocomplete choice narrows the next one, and checks the toasts and the detail screen it opens.
 * `items` and `pick` read and choose autocomplete entries for both tests.
 */
package com.mivivan.pcmc.pcmcsurveyapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.ListAdapter;

import com.mivivan.pcmc.pcmcsurveyapp.util.CommonFunctions;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

public class LibraryTest extends ServerTest {
    /**
     * Returns the adapter's entries in adapter order, so comparing the list's `toString` also
     * checks ordering.
     */
    private static List<String> items(AutoCompleteTextView v) {
        ListAdapter a = v.getAdapter();
        List<String> out = new ArrayList<>();
        for (int i = 0; i < a.getCount(); i++) out.add(a.getItem(i).toString());
        return out;
    }

    /** Opens the suggestion list and taps the entry. */
    private static void pick(AutoCompleteTextView v, String item) {
        v.showDropDown();
        // Idles the main looper so the dropdown's posted filtering and layout finish before an
        // entry is selected.
        shadowOf(Looper.getMainLooper()).idle();
        // If the item is absent, `indexOf` gives -1, and the final `assertEquals` reports the
        // mismatch.
        v.setListSelection(items(v).indexOf(item));
        shadowOf(Looper.getMainLooper()).idle();
        v.performCompletion();
        assertEquals(item, v.getText().toString());
    }

    @Test
    public void dashboardUnpacksImagePackThatTheDetailShows() throws Exception {
        Intent dashboard = login("census", "Pcmc@1234");
        File pcmc = new File(Environment.getExternalStorageDirectory(), "PCMC");
        File neem = new File(pcmc, "libimage/A/Azadirachta indica/1.png");
        // Precondition: the image must not exist yet, so its later appearance proves the dashboard
        // unpacked it.
        assertFalse(neem.exists());
        // first the pack breaks off halfway: the next start downloads it again
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        String local = CommonFunctions.SERVER_IP;
        // Fetches the real archive bytes so the fake server can serve a truncated copy of the same
        // file.
        byte[] zip = new URL("http://" + local + "/Data/libimage.zip").openStream().readAllBytes();
        // Port 0 lets the OS choose a free port.
        ServerSocket broken = new ServerSocket(0);
        new Thread(() -> {
            // Serves each connection until `close()` makes `accept` throw, which ends the thread
            // through the catch.
            while (true) try (Socket s = broken.accept()) {
                BufferedReader request = new BufferedReader(new InputStreamReader(s.getInputStream()));
                // Skips the request line and headers up to the blank line.
                while (!request.readLine().isEmpty()) { }
                // The header promises the full length while only half the body follows, so the
                // client sees the stream end early when the socket closes.
                s.getOutputStream().write(("HTTP/1.1 200 OK\r\nContent-Length: " + zip.length + "\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
                s.getOutputStream().write(zip, 0, zip.length / 2);
            } catch (IOException e) {
                return;
            }
        }).start();
        // The address is static and shared, so it is restored after the broken attempt so that
        // later requests reach the real server.
        CommonFunctions.SERVER_IP = "127.0.0.1:" + broken.getLocalPort();
        Robolectric.buildActivity(DashboardActivity.class, dashboard).setup();
        // Stops the fake server thread before the second dashboard start.
        broken.close();
        CommonFunctions.SERVER_IP = local;
        Robolectric.buildActivity(DashboardActivity.class, dashboard).setup();
        waitFor(neem::exists);
        // After unpacking, only the extracted tree remains on disk, not the archive.
        assertFalse(new File(pcmc, "libimage.zip").exists());

        TreeLibraryDetailed detail = Robolectric.buildActivity(TreeLibraryDetailed.class,
                new Intent().putExtra("sid", "1")).setup().get();
        assertEquals("Azadirachta indica", text(detail, R.id.TreeScientName));
        // Only the first image slot is expected to have a picture, and the second is hidden.
        assertNotNull(((ImageView) detail.findViewById(R.id.Treeimage1)).getDrawable());
        assertEquals(View.GONE, detail.findViewById(R.id.Treeimage2).getVisibility());
    }

    @Test
    public void libraryFiltersByClassAndFamilyAndOpensTheSpecies() throws Exception {
        // The returned intent is not needed here; signing in is all this test requires.
        login("census", "Pcmc@1234");
        TreeLibraryMain main = Robolectric.buildActivity(TreeLibraryMain.class).setup().get();
        AutoCompleteTextView treeClass = main.findViewById(R.id.TL_tree_class), family = main.findViewById(R.id.TL_tree_family),
                scient = main.findViewById(R.id.TL_scient_name), english = main.findViewById(R.id.TL_common_name_eng);
        assertEquals("[Dicotyledon, Gymnosperm, Monocotyledon]", items(treeClass).toString());
        // Family stays disabled until a class is chosen.
        assertFalse(family.isEnabled());
        main.findViewById(R.id.search_button).performClick();
        // Searching with no class selected shows the tree-class toast.
        assertEquals(main.getString(R.string.treeclass), ShadowToast.getTextOfLatestToast());

        pick(treeClass, "Dicotyledon");
        assertTrue(family.isEnabled());
        // Choosing a class enables the family field and limits it to that class's families.
        assertEquals("[Anacardiaceae, Annonaceae, Fabaceae, Meliaceae, Moraceae]", items(family).toString());
        pick(family, "Moraceae");
        assertEquals("[Ficus benghalensis, Ficus religiosa]", items(scient).toString());
        // Typed text skips completion, so the scientific name is not one of the offered species
        // and search rejects it.
        scient.setText("Ficus carica");
        main.findViewById(R.id.search_button).performClick();
        assertEquals(main.getString(R.string.treespecies), ShadowToast.getTextOfLatestToast());

        pick(english, "Peepal");
        // Picking an English common name fills in the matching scientific name.
        assertEquals("Ficus religiosa", scient.getText().toString());
        main.findViewById(R.id.search_button).performClick();
        Intent started = next(TreeLibraryDetailed.class);
        // The detail screen is opened with species id "3", the Ficus religiosa record.
        assertEquals("3", started.getStringExtra("sid"));
        TreeLibraryDetailed detail = Robolectric.buildActivity(TreeLibraryDetailed.class, started).setup().get();
        assertEquals("पिंपळ", text(detail, R.id.tvcommon_mar));
        assertEquals("Moraceae", text(detail, R.id.tvfamily));
    }
}
