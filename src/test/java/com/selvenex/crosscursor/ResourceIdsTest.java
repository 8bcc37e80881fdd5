/*
 * Checks, under Robolectric with a plain Application, that every int constant in each nested class
 * of R resolves through the loaded Resources to a resource whose type and entry name match that
 * class and field.
 */
package com.selvenex.crosscursor;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.res.Resources;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Every id of the given R.java names the resource of the same type and name in the built APK. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ResourceIdsTest {

    @Test
    public void everyRJavaIdNamesItsResource() throws Exception {
        Resources res = RuntimeEnvironment.getApplication().getResources();
        List<String> wrong = new ArrayList<>();
        int checked = 0;
        for (Class<?> type : R.class.getDeclaredClasses()) {
            for (Field f : type.getDeclaredFields()) {
                // Only plain ids are checked; int[] fields, such as styleable arrays, are skipped.
                if (f.getType() != int.class) continue;
                int id = f.getInt(null);
                String want = type.getSimpleName() + "/" + f.getName();
                String got;
                try {
                    // Dots in entry names become underscores because R field names cannot hold
                    // dots, so a style named A.B is compared as A_B.
                    got = res.getResourceTypeName(id) + "/" + res.getResourceEntryName(id).replace('.', '_');
                } catch (Resources.NotFoundException e) {
                    // An id the resources do not know is listed as a mismatch instead of ending
                    // the loop.
                    got = "none";
                }
                if (!want.equals(got)) wrong.add(want + " -> " + got);
                checked++;
            }
        }
        assertEquals("R.java entries naming another resource: " + wrong, 0, wrong.size());
        // The count pins how many int fields were checked, so adding or removing a resource means
        // changing this number.
        assertEquals(1450, checked);
    }
}
