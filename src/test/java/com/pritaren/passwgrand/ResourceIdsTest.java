/*
 * Checks the generated R classes by reflection for consistent resource ids. App ids must sit in
 * package 0x7f, with exactly one distinct type byte per resource type and no id reused. Each
 * listed library's R class must mirror the app's R field for field. Every styleable index, in the
 * app and in the libraries, must pick out its own attribute's id from its table. All three checks
 * load nested R classes through the type helper.
 */
package com.pritaren.passwgrand;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import org.junit.Test;

public class ResourceIdsTest {

    /**
     * Library packages whose R classes are compared against the app's; each nested type here must
     * also exist under the same name in the app's R.
     */
    private static final String[] LIBRARIES = {"androidx.browser", "androidx.coordinatorlayout", "androidx.core",
            "androidx.drawerlayout", "androidx.swiperefreshlayout", "com.google.android.gms.ads",
            "com.google.android.gms.ads.impl"};

    private static Class<?> type(String pkg, String name) throws ClassNotFoundException {
        // Nested classes use '$' in their binary name, so the attr class of a package is loaded as
        // pkg + ".R$attr".
        return Class.forName(pkg + ".R$" + name);
    }

    @Test
    public void appIdsCarryPackageAndOneTypeByteEachAndAreUnique() throws Exception {
        Map<Integer, String> owners = new HashMap<>();
        Set<Integer> typeBytes = new HashSet<>();
        for (Class<?> type : R.class.getDeclaredClasses()) {
            // styleable holds int[] tables and index fields rather than ids, so getInt on its
            // arrays would throw.
            if (type == R.styleable.class) {
                continue;
            }
            Set<Integer> bytes = new HashSet<>();
            for (Field field : type.getDeclaredFields()) {
                int id = field.getInt(null);
                String name = type.getSimpleName() + "." + field.getName();
                // The top byte is the package: 0x7f040012 >>> 24 gives 0x7f.
                assertEquals(name, 0x7f, id >>> 24);
                // The middle byte is the type: (0x7f040012 >> 16) & 0xff gives 0x04.
                bytes.add((id >> 16) & 0xff);
                // put returns the earlier owner, so a non-null result means two fields share one
                // id.
                assertNull(name + " shares its id", owners.put(id, name));
            }
            assertEquals(type.getSimpleName() + " type bytes " + bytes, 1, bytes.size());
            // addAll returns false when this type's byte was already claimed by an earlier type.
            assertTrue(type.getSimpleName() + " shares its type byte", typeBytes.addAll(bytes));
        }
    }

    @Test
    public void everyLibraryIdEqualsTheAppId() throws Exception {
        for (String library : LIBRARIES) {
            for (Class<?> type : Class.forName(library + ".R").getDeclaredClasses()) {
                Class<?> appType = type(R.class.getPackageName(), type.getSimpleName());
                // Equal counts, plus the by-name lookup below, mean both classes carry the same
                // field names; a library field absent from the app makes getDeclaredField throw.
                assertEquals(library + ".R." + type.getSimpleName() + " field count",
                        appType.getDeclaredFields().length, type.getDeclaredFields().length);
                for (Field field : type.getDeclaredFields()) {
                    String name = library + ".R." + type.getSimpleName() + "." + field.getName();
                    Object app = appType.getDeclaredField(field.getName()).get(null);
                    // Styleable tables are arrays and need element-wise comparison rather than
                    // equals.
                    if (app instanceof int[]) {
                        assertArrayEquals(name, (int[]) app, (int[]) field.get(null));
                    } else {
                        assertEquals(name, app, field.get(null));
                    }
                }
            }
        }
    }

    @Test
    public void everyStyleableIndexPointsAtItsAttribute() throws Exception {
        for (String pkg : LIBRARIES) {
            checkStyleables(pkg);
        }
        checkStyleables(R.class.getPackageName());
    }

    private static void checkStyleables(String pkg) throws Exception {
        Class<?> styleable = type(pkg, "styleable");
        Map<String, int[]> tables = new HashMap<>();
        for (Field field : styleable.getDeclaredFields()) {
            // Tables are collected first so index fields match them regardless of declaration
            // order.
            if (field.getType() == int[].class) {
                tables.put(field.getName(), (int[]) field.get(null));
            }
        }
        for (Field field : styleable.getDeclaredFields()) {
            if (field.getType() != int.class) {
                continue;
            }
            String name = pkg + ".R.styleable." + field.getName();
            String table = null;
            // The longest matching prefix wins: for Foo_Bar_baz with tables Foo and Foo_Bar,
            // Foo_Bar is chosen, leaving attribute baz.
            for (String candidate : tables.keySet()) {
                if (field.getName().startsWith(candidate + "_")
                        && (table == null || candidate.length() > table.length())) {
                    table = candidate;
                }
            }
            assertNotNull(name + " has no table", table);
            String attr = field.getName().substring(table.length() + 1);
            // Framework attributes appear as android_name and resolve against android.R.attr; the
            // rest resolve against the package's own attr class.
            int expected = attr.startsWith("android_")
                    ? android.R.attr.class.getField(attr.substring("android_".length())).getInt(null)
                    : type(pkg, "attr").getField(attr).getInt(null);
            int index = field.getInt(null);
            // The range check runs first so a bad index fails with its name instead of an array
            // exception.
            assertTrue(name + " out of range", index < tables.get(table).length);
            assertEquals(name, expected, tables.get(table)[index]);
        }
    }
}
