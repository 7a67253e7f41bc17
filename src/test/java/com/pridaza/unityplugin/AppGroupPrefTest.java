package com.pridaza.unityplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.os.Bundle;

import com.pridaza.appgroup.AppGroupProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppGroupPrefTest {

    private static final String FIRST = "com.pridaza.first";
    private static final String SECOND = "com.pridaza.second";
    /**
     * MISSING gets no provider in start, so calls to its authority find nothing.
     */
    private static final String MISSING = "com.pridaza.missing";

    private ContentResolver resolver;

    @Before
    public void start() {
        // The authority is the package plus ".AppGroupProvider", the form the helpers also build.
        // Each registration is its own instance, so a value put into FIRST is not seen by SECOND.
        Robolectric.setupContentProvider(AppGroupProvider.class, FIRST + ".AppGroupProvider");
        Robolectric.setupContentProvider(AppGroupProvider.class, SECOND + ".AppGroupProvider");
        resolver = Robolectric.buildActivity(MainActivity.class).setup().get().getContentResolver();
    }

    private void putInSibling(String app, String value) {
        Bundle extras = new Bundle();
        extras.putString("VALUE", value);
        resolver.call(app + ".AppGroupProvider", "Put_string_preference", "tid", extras);
    }

    private String heldBySibling(String app) {
        // A key that was never put comes back as null here, because the stub's Get copies a
        // missing entry as null.
        return resolver.call(app + ".AppGroupProvider", "Get_string_preference", "tid", null).getString("tid");
    }

    @Test
    public void setWritesEverySibling() {
        assertTrue(MainActivity.SetAppGroupPref("tid", "abc123", new String[] {FIRST, SECOND}));
        assertEquals("abc123", heldBySibling(FIRST));
        assertEquals("abc123", heldBySibling(SECOND));
    }

    @Test
    public void getReadsTheValueThatASiblingHolds() {
        putInSibling(SECOND, "abc123");
        assertEquals("abc123", MainActivity.GetAppGroupPref("tid", new String[] {FIRST, SECOND}));
        // A key that no sibling holds yields "", not null.
        assertEquals("", MainActivity.GetAppGroupPref("never.set", new String[] {FIRST, SECOND}));
    }

    @Test
    public void siblingWithoutAProviderIsSkipped() {
        // A package without a provider first in the array does not make set fail or stop it from
        // writing FIRST.
        assertTrue(MainActivity.SetAppGroupPref("tid", "abc123", new String[] {MISSING, FIRST}));
        assertEquals("abc123", heldBySibling(FIRST));
        assertEquals("abc123", MainActivity.GetAppGroupPref("tid", new String[] {MISSING, FIRST}));
    }

    @Test
    public void getReturnsTheFirstNonEmptyValueInOrder() {
        // FIRST holding "" counts as unset, so the lookup falls through to SECOND. Once FIRST
        // holds "first", array order decides.
        putInSibling(FIRST, "");
        putInSibling(SECOND, "second");
        assertEquals("second", MainActivity.GetAppGroupPref("tid", new String[] {FIRST, SECOND}));
        putInSibling(FIRST, "first");
        assertEquals("first", MainActivity.GetAppGroupPref("tid", new String[] {FIRST, SECOND}));
    }
}
