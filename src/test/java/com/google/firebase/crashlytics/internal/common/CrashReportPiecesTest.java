/*
 * Checks what a_2.a, b_2 and e_2 give back for given inputs: fields read from the package info, a
 * report paired with a session id, and a named byte payload.
 */
package com.google.firebase.crashlytics.internal.common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContextWrapper;
import android.content.pm.PackageManager;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPInputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CrashReportPiecesTest {
    @Test
    public void appDataComesFromThePackageInfo() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        j2.b_2 held = new j2.b_2();
        // A versionCode of 42 is expected back in field e as the string 42.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionCode = 42;

        // The test expects the supplier's value in c, the two strings in a and b in order, and
        // held kept as the same object in g.
        a_2 data = a_2.a(app, () -> "install-1", "key", "build", held);
        assertEquals("key", data.a);
        assertEquals("build", data.b);
        assertEquals("install-1", data.c);
        assertEquals(app.getPackageName(), data.d);
        assertEquals("42", data.e);
        assertEquals("a null version name", "0.0", data.f);
        assertSame(held, data.g);

        // Once versionName is set, field f takes it as it is instead of 0.0.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "2.5";
        assertEquals("2.5", a_2.a(app, () -> "", "", "", held).f);

        // A context naming a package the manager lacks makes a_2.a throw NameNotFoundException
        // instead of filling the fields.
        ContextWrapper unknown = new ContextWrapper(app) {
            @Override
            public String getPackageName() {
                return "no.such";
            }
        };
        assertThrows(PackageManager.NameNotFoundException.class, () -> a_2.a(unknown, () -> "", "", "", held));
    }

    @Test
    public void reportWithSessionNeedsBothAndEqualsAnyLikeIt() {
        a2.v_2 report = new a2.v_2();
        // Each null argument is rejected by the constructor with a message that names it.
        assertEquals("Null report", assertThrows(NullPointerException.class, () -> new b_2(null, "s")).getMessage());
        assertEquals("Null sessionId", assertThrows(NullPointerException.class, () -> new b_2(report, null)).getMessage());

        b_2 pair = new b_2(report, "s-1");
        // An anonymous o_2 answering the same report and session id counts as equal, so equality
        // goes by those two values rather than by class.
        o_2 alike = new o_2() {
            public a2.v_2 b() {
                return report;
            }

            public String c() {
                return "s-1";
            }
        };
        assertTrue(pair.equals(alike));
        assertEquals(pair, new b_2(report, "s-1"));
        // Equal pairs give equal hash codes, and a different session id or another v_2 instance
        // makes the pair unequal.
        assertEquals(pair.hashCode(), new b_2(report, "s-1").hashCode());
        assertNotEquals(pair, new b_2(report, "s-2"));
        assertNotEquals(pair, new b_2(new a2.v_2(), "s-1"));
    }

    @Test
    public void filePayloadGivesRawStreamAndGzippedEntry() throws Exception {
        byte[] payload = "crash log".getBytes(StandardCharsets.UTF_8);
        e_2 file = new e_2("logs.txt", "logs", payload);
        // a() hands back the payload bytes unchanged, while c() gives an entry whose b holds them
        // gzipped under the file name in c.
        assertArrayEquals(payload, file.a().readAllBytes());
        assertEquals("logs", file.b());
        a2.v_2.c_2.b_2 entry = file.c();
        assertEquals("logs.txt", entry.c);
        assertArrayEquals(payload, new GZIPInputStream(new ByteArrayInputStream(entry.b)).readAllBytes());

        // With an empty payload both a() and c() give null rather than an empty stream or entry.
        e_2 empty = new e_2("empty.txt", "empty", new byte[0]);
        assertNull(empty.a());
        assertNull(empty.c());
    }
}
