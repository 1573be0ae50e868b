package com.garrenix;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.pm.Signature;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

/** What Android gives an installed app and the tests must give it here, and the waiting that the app's threads need. */
public final class AppTestSupport {
    private AppTestSupport() {
    }

    /** An installed app has a signing certificate; under Robolectric the package has none until it is given one. */
    public static void signApp() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                new Signature[]{new Signature("308201a2308201")};
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until the condition holds, while AsyncTasks and threads work on their own; at most 20 s. */
    public static void waitUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The favourites and category 99 of the English catalogue hold only statuses of more than 140 characters. */
    public static void onlyStatusesOver140Characters() {
        Application app = RuntimeEnvironment.getApplication();
        ExternalDbOpenHelper my = new ExternalDbOpenHelper(app, "mystatuses");
        ExternalDbOpenHelper.addFVR(app, my.openDataBase(), "y".repeat(150), 0);
        my.close();
        ExternalDbOpenHelper cat = new ExternalDbOpenHelper(app, "statuses_en");
        ContentValues row = new ContentValues();
        row.put("category", 99);
        row.put("statustext", "z".repeat(141));
        cat.openDataBase().insert("statuses", null, row);
        cat.close();
    }

    /** Runs the work on a thread of its own, so that work that never ends fails the test instead of hanging it. */
    public static void endsWithin30Seconds(String what, Runnable work) throws InterruptedException {
        Thread thread = new Thread(work);
        thread.setDaemon(true);
        thread.start();
        thread.join(30000);
        if (thread.isAlive()) throw new AssertionError("no end for " + what);
    }
}
