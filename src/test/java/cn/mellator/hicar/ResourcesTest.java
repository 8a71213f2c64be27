/*
 * Robolectric test that inflates the app's layouts and checks that views looked up by id exist
 * with the expected types. It also pins several numeric resource ids to fixed values, and checks
 * that those raw numbers still resolve to a layout, a view and a string.
 */
package cn.mellator.hicar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {

    @Test
    public void layoutsInflateWithTheViewsTheCodeLooksUpAndPinnedIdsResolve() {
        Context context = RuntimeEnvironment.getApplication();
        LayoutInflater inflater = LayoutInflater.from(context);

        // Inflating with a null parent needs no container, so each layout is checked on its own.
        View hicar = inflater.inflate(R.layout.activity_hicar, null);
        assertTrue(hicar.findViewById(R.id.surface) instanceof SurfaceView);
        View loading = hicar.findViewById(R.id.rl_loading);
        assertTrue(loading instanceof RelativeLayout);
        assertTrue(loading.findViewById(R.id.tv_phone_name) instanceof TextView);
        // The loading view's background must be a frame animation, not just any drawable.
        assertTrue(hicar.findViewById(R.id.loading).getBackground() instanceof AnimationDrawable);

        View manage = inflater.inflate(R.layout.activity_manage, null);
        assertTrue(manage.findViewById(R.id.rv_devicelist) instanceof ListView);
        assertTrue(manage.findViewById(R.id.tb_auto_connect) instanceof ToggleButton);

        // the numbers com.quamedex.bases.upgrade.impl.universal.R and common.R hold
        assertEquals(2131296299, R.layout.upgrade_app_layout);
        // Fails whenever the generated ids change, so the fixed numbers used below stay in step
        // with R.
        assertEquals(2131623936, R.xml.provider_paths);
        // Inflates by the raw number rather than the R field, proving the number itself reaches
        // the layout.
        View upgrade = inflater.inflate(2131296299, null);
        assertTrue(upgrade.findViewById(2131165229) instanceof TextView);
        // The id must resolve to this exact format string with one %s placeholder.
        assertEquals("当前版本：%s", context.getString(2131427385));
    }
}
