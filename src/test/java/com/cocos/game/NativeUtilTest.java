package com.cocos.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NativeUtilTest {
    private AppActivity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(AppActivity.class).setup().get();
    }

    @Test
    public void appStartHandsTheActivityToTheBridge() {
        assertSame(activity, NativeUtil.appAct);
        assertEquals("1.0.0", NativeUtil.getPackageVersionName());
        assertEquals(1, NativeUtil.getPackageVersionCode());
    }
}
