package cn.sybedor.android.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Bundle;

import org.robolectric.RuntimeEnvironment;

import cn.sybedor.android.service.aidl.BakInfo;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * An account's backup settings are kept as a Bundle of BakInfos in its preferences
 * (BakConfigManager): what putBundle stores, getBundle gives back, in another PrefsUtils too.
 */
@RunWith(RobolectricTestRunner.class)
public class PrefsBundleTest {

    @Test
    public void bundleOfBakInfosSurvivesThePreferences() {
        Context ctx = RuntimeEnvironment.getApplication();
        BakInfo bak = new BakInfo();
        bak.path = "/sdcard/DCIM";
        bak.name = "Camera";
        bak.isAuto = true;
        bak.selected = true;
        bak.remotePath = "/photos";
        ArrayList<BakInfo> baks = new ArrayList<BakInfo>();
        baks.add(bak);
        Bundle b = new Bundle();
        b.putString("extra_account", "ann");
        b.putParcelableArrayList("extra_baks", baks);

        PrefsEditor editor = (PrefsEditor) PrefsUtils.getPreferences(ctx, "ann").edit();
        assertTrue(editor.putBundle("config_user_bak", b).commit());

        PrefsUtils prefs = PrefsUtils.getPrefs(ctx, "ann");
        assertTrue(prefs.contains("config_user_bak"));
        Bundle back = prefs.getBundle("config_user_bak", null);
        back.setClassLoader(BakInfo.class.getClassLoader());
        assertEquals("ann", back.getString("extra_account"));
        ArrayList<BakInfo> got = back.getParcelableArrayList("extra_baks");
        assertEquals(1, got.size());
        assertTrue(bak.equalsContent(got.get(0)));

        // another account's preferences hold nothing
        assertNull(PrefsUtils.getPreferences(ctx, "bob").getBundle("config_user_bak", null));
    }
}
